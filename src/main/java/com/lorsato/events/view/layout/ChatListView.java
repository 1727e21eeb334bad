package com.lorsato.events.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.lorsato.events.interfaces.SimpleCallback;

/**
 * The chat's message list. It tells when its size changes, for example when the keyboard opens,
 * so the newest message can be scrolled back into view.
 */
public class ChatListView extends ListView {

	private SimpleCallback onSizeChanged;

	public ChatListView(Context context) {
		super(context);
	}

	public ChatListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChatListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnSizeChanged(SimpleCallback callback) {
		this.onSizeChanged = callback;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (onSizeChanged != null) {
			// Posted, because this runs during layout and the callback changes the selection.
			post(new Runnable() {
				@Override
				public void run() {
					onSizeChanged.action();
				}
			});
		}
	}
}
