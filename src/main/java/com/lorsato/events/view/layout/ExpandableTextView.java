package com.lorsato.events.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows a long text cut short until it is expanded. Whether the text is cut is decided in setText
 * by its length, so it is known before the view is laid out.
 */
public class ExpandableTextView extends TextView {

	/**
	 * Texts longer than this many characters are cut.
	 */
	private static final int TRIM_LENGTH = 250;

	public interface OnExpandListener {
		public void onExpand(boolean expanded);
	}

	// No field initialisers: TextView's constructor already calls setText.
	private CharSequence fullText;
	private boolean expanded;
	private OnExpandListener listener;

	public ExpandableTextView(Context context) {
		super(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * A new text starts cut again.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		fullText = text;
		expanded = false;
		super.setText(shownText(), type);
	}

	public boolean isTrimmed() {
		return !expanded && fullText != null && fullText.length() > TRIM_LENGTH;
	}

	public void toggleExpand() {
		expanded = !expanded;
		super.setText(shownText(), BufferType.NORMAL);
		if (listener != null) {
			listener.onExpand(expanded);
		}
	}

	public void setOnExpandListener(OnExpandListener listener) {
		this.listener = listener;
	}

	private CharSequence shownText() {
		if (!isTrimmed()) {
			return fullText;
		}
		return fullText.subSequence(0, TRIM_LENGTH) + "\u2026";
	}
}
