/*
 * A view built on SkipFirstViewAnimator that keeps the attachment it shows and the callback it
 * reports to. Both are supplied from outside through setters, and the view also serves as its own
 * click listener.
 */
package com.elvotra.siju;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AttachmentView2 extends SkipFirstViewAnimator implements View.OnClickListener
{
	private AttachmentCallback callback;
	private AttachmentViewInfo attachment;

	public AttachmentView2(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public AttachmentView2(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}




	@Override
	public void onClick(View v){
		switch (v.getId()){

		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// In the layout editor's preview the method returns here, before any runtime setup.
		if (isInEditMode()) {
			return;
		}

	}

	public void setAttachment(AttachmentViewInfo attachment){
		this.attachment = attachment;
	}

	public void setCallback(AttachmentCallback callback){
		this.callback=callback;
	}

}
