/*
 * Copies plain text to the system clipboard under a label, and can be built only through create.
 */
package com.elvotra.siju;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

	private Context context;

	private ClipboardHelper(Context context) {
		this.context = context;
	}

	public static ClipboardHelper create(Context context) {
		// Only the application context is kept, so the helper does not hold on to the caller's
		// activity.
		context = context.getApplicationContext();
		return new ClipboardHelper(context);
	}

	public void copyToClipboard(String label, String text) {
		ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText(label, text);
		manager.setPrimaryClip(clip);
	}

}
