/*
 * Shows a bar view holding a message and an action button, fades it in, hides it on its own after
 * a delay, and passes the token given at show time to a listener when the button is tapped.
 * showActionBar fills the texts, restarts a delayed hide on a Handler and makes the bar visible.
 * hideActionBar cancels any pending hide and either hides at once or fades out, clearing name,
 * message and token once the bar is gone. Those three strings are what onSaveInstanceState stores
 * and what onRestoreInstanceState uses to redisplay the bar without animation. The constructor
 * hides the bar immediately, so it starts gone with empty state.
 */
package com.lorsato.events.view.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.TextView;

import com.lorsato.events.R;

/**
 * Controls showing/hiding an action toast.
 */
public class ActionToaster {
	
	/**
	 * Called after the bar starts hiding because its button was tapped; the token is the last one
	 * passed to showActionBar and may be null.
	 */
	public interface ActionListener {
		void onAction(String token);
	}
	
	/**
	 * Milliseconds before the bar hides itself: 5 * 1000 = 5000.
	 */
	private static final int HIDE_DELAY = 5 * 1000;
	
	private View mBarView;
	private String mActionName;
	private String mActionMessage;
	private String mActionToken;
	private TextView mMessageView;
	private Button mActionButton;
	private ViewPropertyAnimator mBarAnimator;
	/**
	 * A Handler built with no Looper argument binds to the looper of the thread that constructs
	 * this object, so the delayed hide runs on that thread.
	 */
	private Handler mHideHandler = new Handler();
	
	private ActionListener mActionListener;
	
	/**
	 * Posted by showActionBar and removed by hideActionBar, so a manual hide or a new show never
	 * leaves an older timer running.
	 */
	private Runnable mHideRunnable = new Runnable() {
		@Override
		public void run() {
			hideActionBar(false);
		}
	};
	
	public ActionToaster(View actionBarView, ActionListener actionListener) {
		mBarView = actionBarView;
		// One animator per view serves both fade directions; each direction cancels it before
		// starting its own fade.
		mBarAnimator = mBarView.animate();
		mActionListener = actionListener;
		
		mMessageView = (TextView) mBarView
				.findViewById(R.id.actionbar_message);
		
		mActionButton = (Button) mBarView
				.findViewById(R.id.actionbar_button);
		mActionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hide the Action Bar
				hideActionBar(false);
				// The token is still set here because the animated hide clears it only when the
				// fade-out ends, not when it starts.
				if (mActionListener != null) {
					mActionListener.onAction(mActionToken);
				}
			}
		});
		
		// Just hide the Action Bar initially
		hideActionBar(true);
	}
	
	public void showActionBar(boolean immediate, String actionName,
			String message, String token) {
		// Kept in fields so onSaveInstanceState can store them and the fade-out end can clear
		// them.
		mActionToken = token;
		mActionName = actionName;
		mActionMessage = message;
		mActionButton.setText(mActionName);
		mMessageView.setText(mActionMessage);
		
		// Removing before posting makes repeated calls restart a full 5000 ms timer from the
		// latest call instead of queuing several hides.
		mHideHandler.removeCallbacks(mHideRunnable);
		mHideHandler.postDelayed(mHideRunnable, HIDE_DELAY); // Hide after 5 sec
		
		// A finished hide leaves the view GONE, so it must be made visible again before any alpha
		// change can show.
		mBarView.setVisibility(View.VISIBLE);
		
		if (immediate) {
			mBarView.setAlpha(1f);
		} else {
			// The fade-out listener is dropped before cancel, which would otherwise run its end
			// on a running fade-out (bar gone, fields just set cleared). The end of this fade-in
			// runs no hide handler either.
			mBarAnimator.setListener(null);
			mBarAnimator.cancel();
			mBarAnimator
					.alpha(1f)
					.setDuration(
							mBarView.getResources().getInteger(
									android.R.integer.config_shortAnimTime))
					.setListener(null);
		}
	}
	
	/**
	 * Both paths remove the pending auto-hide first, so a manual hide is never followed by a
	 * second timed one.
	 */
	public void hideActionBar(boolean immediate) {
		mHideHandler.removeCallbacks(mHideRunnable);
		
		// The immediate path clears the state synchronously; the animated path defers the same
		// work to the fade-out's end.
		if (immediate) {
			mBarView.setVisibility(View.GONE);
			mBarView.setAlpha(0f);
			mActionName = null;
			mActionMessage = null;
			mActionToken = null;
		} else {
			// Cancelling stops a running fade-in so the new alpha target takes over from the
			// current value.
			mBarAnimator.cancel();
			mBarAnimator
					.alpha(0f)
					.setDuration(
							mBarView.getResources().getInteger(
									android.R.integer.config_shortAnimTime))
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mBarView.setVisibility(View.GONE);
							mActionName = null;
							mActionMessage = null;
							mActionToken = null;
						}
					});
		}
	}
	
	public void onSaveInstanceState(Bundle outState) {
		// Fields may be null here, for example after a hide has finished; null values are stored
		// as such.
		outState.putString("action_name", mActionName);
		outState.putString("action_message", mActionMessage);
		outState.putString("action_token", mActionToken);
	}
	
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mActionName = savedInstanceState.getString("action_name");
			mActionMessage = savedInstanceState.getString("action_message");
			mActionToken = savedInstanceState.getString("action_token");
			
			// The bar comes back only with a token or a non-empty message; a name alone is not
			// enough. For example, token null and message "" leave the bar hidden, while token "x"
			// shows it at full alpha with a fresh 5000 ms timer.
			if (mActionToken != null || !TextUtils.isEmpty(mActionMessage)) {
				showActionBar(true, mActionName, mActionMessage, mActionToken);
			}
		}
	}
}
