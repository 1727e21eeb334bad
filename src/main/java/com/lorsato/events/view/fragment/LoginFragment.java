/*
 * Sets up the shared login layout for Facebook only: it hides the Google button, fills in Facebook
 * texts and puts a spinner in place of the Facebook login button whenever a login is under way. A
 * tap on that button, or the "connect" choice in the skip dialog, leads to handleFacebookLogin,
 * which swaps in the spinner and records the action. The "later" choice calls the listener given
 * to addOnSkipFacebookLogin. While the fragment is resumed, a local-broadcast receiver listens for
 * AUTHENTICATION_FAILED, resets the login parameters, shows a toast and brings the button back.
 */
package com.lorsato.events.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.widget.LoginButton;
import com.lorsato.events.R;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.FacebookUtils;
import com.lorsato.events.util.Utils;

public class LoginFragment extends Fragment {

	/**
	 * Set in onAttach. The dialog, the broadcast manager and the toasts all use it, so they only
	 * work after the fragment is attached.
	 */
	private Activity activity;
	private LoginButton authButton;
	private View spinner;

	public static LoginFragment newInstance() {
		return new LoginFragment();
	}

	/**
	 * Holds a single listener, so a later addOnSkipFacebookLogin call replaces the earlier one. It
	 * is called only from the dialog's negative button.
	 */
	private OnSkipFacebookLoginListener skipFacebookLoginListener;

	public interface OnSkipFacebookLoginListener {
		void onSkipFacebookLogin();
	}

	public void addOnSkipFacebookLogin(OnSkipFacebookLoginListener listener) {
		this.skipFacebookLoginListener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.login, container, false);

		TrackingHelper.trackViewedPane("Facebook Login Pane", null);
		
		spinner = view.findViewById(R.id.login_spinner);
		authButton = (LoginButton) view.findViewById(R.id.login_button);
		authButton.setVisibility(View.VISIBLE);
		authButton.setReadPermissions(FacebookUtils.getReadPermissions());

		// hide Google button
		view.findViewById(R.id.google_login_button).setVisibility(View.GONE);
		
		// Set the texts of the login elements
		((TextView) view.findViewById(R.id.title))
		.setText(R.string.personalize_lorsato_friends_events);
		((TextView) view.findViewById(R.id.login_privacy))
		.setText(R.string.lorsato_never_reveals_fb);
		
		((TextView) view.findViewById(R.id.footer_link))
		.setText(R.string.skip_fb_login);

		// An already open session starts the view in the same spinner state that
		// handleFacebookLogin sets, so the button is not offered again.
		if (Session.getActiveSession().isOpened()) {
			spinner.setVisibility(View.VISIBLE);
			authButton.setVisibility(View.INVISIBLE);
		}

		authButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				handleFacebookLogin();
			}
		});

		// This is the same footer_link view whose text was set above.
		TextView skipText = (TextView) view.findViewById(R.id.footer_link);
		skipText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(activity)
						.setTitle(getString(R.string.antisocial_warning))
						.setMessage(getString(R.string.antisocial_message))
						.setPositiveButton(activity.getString(R.string.connect),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										// performClick goes through authButton's own click
										// handling, so "connect" follows the same path as a direct
										// tap on the button.
										authButton.performClick();
									}
								})
						.setNegativeButton(activity.getString(R.string.later),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialogInterface,
											int i) {
										skipFacebookLoginListener
												.onSkipFacebookLogin();
									}
								}).show();
			}
		});

		return view;
	}

	private void handleFacebookLogin() {
		// INVISIBLE rather than GONE keeps the button's space in the layout, so the rest of the
		// pane does not shift while the spinner shows.
		authButton.setVisibility(View.INVISIBLE);
		spinner.setVisibility(View.VISIBLE);
		
		TrackingHelper.trackPaneAction("Facebook Login Pane", "Connect with Facebook", null, null);
	}

	@Override
	public void onResume() {
		// Registered here and unregistered in onPause, so a failure broadcast sent while the
		// fragment is paused never reaches this receiver.
		LocalBroadcastManager.getInstance(activity).registerReceiver(
				authFailedMessageReceiver,
				new IntentFilter(
						BroadcastMessage.AUTHENTICATION_FAILED.toString()));
		super.onResume();
	}

	@Override
	public void onPause() {
		LocalBroadcastManager.getInstance(activity).unregisterReceiver(
				authFailedMessageReceiver);
		super.onPause();
	}

	private BroadcastReceiver authFailedMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			new LoginButton(activity).performClick();
			HTLoginManager.getInstance().resetAuthParams();
			Utils.showToast(activity,
					"An error occurred while authenticating...");
			
			// This undoes the state set by handleFacebookLogin or by the open-session check, so
			// the user can try again.
			spinner.setVisibility(View.GONE);
			authButton.setVisibility(View.VISIBLE);
		}
	};

}
