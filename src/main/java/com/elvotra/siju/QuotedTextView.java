/*
 * Binds the compose screen's message field and quoted-reply views, found by id in the given
 * activity, and controls their layout and visibility. The constructor lays out the show and delete
 * buttons in code and sets up the HTML pane. setQuoteState then shows either the plain-text or the
 * HTML quote, or only the button that shows the quote again. Clicks on both buttons go through one
 * listener that dispatches on the view id to a QuoteActionListener.
 */
package com.elvotra.siju;

import android.os.Build;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class QuotedTextView {

	private final EditText messageContent;
	private final FloatingActionButton showButton;
	private final FloatingActionButton deleteButton;
	private final View quoteBar;
	private final EditText quotedText;
	private final HtmlWebView quotedHtml;

	/**
	 * Clicks from views other than the two buttons are ignored.
	 */
	private static void dispatchClick(QuoteActionListener listener, View v) {
		switch (v.getId()) {
			case R.id.quoted_text_show:
				listener.onShowClicked();
				break;
			case R.id.quoted_text_delete:
				listener.onDeleteClicked();
				break;
		}
	}

	/**
	 * NONE hides every quote view, including the show button. SHOW displays the bar plus the text
	 * or HTML pane, chosen by body format. HIDE leaves only the show button visible.
	 */
	public enum QuoteVisibility {
		NONE,
		SHOW,
		HIDE,
	}

	/**
	 * Reads only the plain-text quote, not what the HTML pane shows.
	 */
	public String getText() {
		return quotedText.getText().toString();
	}

	/**
	 * Moves the cursor in the main message field, not in the quote.
	 */
	public void setSelection (int position){
		messageContent.setSelection(position);
	}

	public void addTextWatcher(TextWatcher textwatcher){
		quotedText.addTextChangedListener(textwatcher);
	}

	public QuotedTextView(ComposeActivity activity) {
		showButton = activity.findViewById(R.id.quoted_text_show);
		deleteButton = activity.findViewById(R.id.quoted_text_delete);
		quoteBar = activity.findViewById(R.id.quoted_text_bar);
		quotedText = activity.findViewById(R.id.quoted_text);
		// getInputExtras(true) creates the extras bundle if missing, so the emoji flag for the
		// input method can be added safely here.
		quotedText.getInputExtras(true).putBoolean("allowEmoji", true);
		quotedHtml = activity.findViewById(R.id.quoted_html);
		quotedHtml.configure();
		// Links inside the quoted HTML are never followed
		quotedHtml.setWebViewClient(new WebViewClient() {

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return true;
			}
		});
		messageContent = activity.findViewById(R.id.message_content);

		// Instantiate LayoutParams:
		LinearLayout.LayoutParams layoutShareParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// These are LinearLayout parameters, so the show button needs a LinearLayout parent. The
		// delete button below uses RelativeLayout parameters instead.
		layoutShareParams.gravity = Gravity.END;

		// Converts dp to pixels for the screen density and truncates the result. At density 2.0
		// this gives 32 px here and 8 px for the four-dp elevation.
		int sixteenDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources()
				.getDisplayMetrics());

		layoutShareParams.setMargins(sixteenDips,sixteenDips,sixteenDips,sixteenDips);
		showButton.setLayoutParams(layoutShareParams);

		// Elevation is available only in Lollipop and above
		int fourDips = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, activity.getResources()
				.getDisplayMetrics());
		if (Build.VERSION.SDK_INT>=21)
			showButton.setElevation(fourDips);
		int accentColor=ThemeColors.accent;
		showButton.setRippleColor(accentColor);
		showButton.setBackgroundColor(accentColor);

		// Instantiate LayoutParams:
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT
		);
		// Pins the delete button to the bottom end corner of its RelativeLayout parent.
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.setMargins(sixteenDips,sixteenDips,sixteenDips,sixteenDips);
		deleteButton.setLayoutParams(layoutParams);

		// Elevation is available only in Lollipop and above
		if (Build.VERSION.SDK_INT>=21)
			deleteButton.setElevation(fourDips);
		int whiteColor= ThemeColors.white;
		deleteButton.setRippleColor(whiteColor);
		deleteButton.setBackgroundColor(whiteColor);

		initIcons(activity);
	}

	void initIcons(ComposeActivity activity) {
		showButton.setImageResource(R.drawable.ic_format_quote_black_24dp);

		deleteButton.setImageResource(R.drawable.ic_close_white_24dp);
	}

	public void setQuoteState(QuoteVisibility quoteVisibility, BodyFormat bodyFormat) {
		switch (quoteVisibility) {
			case NONE:
				showButton.hide();
				quoteBar.setVisibility(View.GONE);
				quotedText.setVisibility(View.GONE);
				quotedHtml.setVisibility(View.GONE);
				break;
			case SHOW:
				showButton.hide();
				quoteBar.setVisibility(View.VISIBLE);
				if (bodyFormat == BodyFormat.HTML) {
					quotedText.setVisibility(View.GONE);
					quotedHtml.setVisibility(View.VISIBLE);
				} else {
					quotedText.setVisibility(View.VISIBLE);
					quotedHtml.setVisibility(View.GONE);
				}
				break;
			case HIDE:
				showButton.show();
				quoteBar.setVisibility(View.GONE);
				quotedText.setVisibility(View.GONE);
				quotedHtml.setVisibility(View.GONE);
				break;
		}
	}

	public void setClickListener(final QuoteActionListener listener) {
		View.OnClickListener clickListener = v -> dispatchClick(listener, v);
		showButton.setOnClickListener(clickListener);
		deleteButton.setOnClickListener(clickListener);
	}

	public void setText(String text) {
		quotedText.setText(text);
	}

	public void showHtml(String text, BodyInfo bodyInfo) {
		// The text is turned into HTML before loading. Because of the client set in the
		// constructor, links in it stay in place when tapped.
		quotedHtml.loadHtml(HtmlTextConverter.convert((CharSequence) text), bodyInfo, null);
	}

	/**
	 * Replaces the whole message body, not just the quote.
	 */
	public void setMessageText(String text){
		messageContent.setText(text);
	}
}
