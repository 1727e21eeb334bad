/*
 * Builds the logout pane and shows a single sign-out button, chosen by whether HTLoginManager
 * reports a Google user. A Google user gets the Google button and the Google privacy text. Anyone
 * else gets the Facebook button and a different text. The Google button's click listener hands the
 * logout to HTLoginManager together with the hosting activity.
 */
package com.lorsato.events.view.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.lorsato.events.R;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.GoogleUtils;

/**
 * 
 * Fragment to allow user logout from their Google or Facebook account.
 * 
 */
public class LogoutFragment extends Fragment  {

	// Tag
	public static final String TAG = LogoutFragment.class.getSimpleName();

	public static LogoutFragment newInstance() {
		return new LogoutFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.logout, container, false);
		
	    Button facebookSignOutButton = (Button) view
			.findViewById(R.id.facebook_logout_button);
	    SignInButton googleSignOutButton = (SignInButton) view.findViewById(R.id.google_logout_button);
	    // The label is set before the visibility choice, so the Google button carries its text
	    // even when it ends up hidden.
	    GoogleUtils.setButtonText(googleSignOutButton, getResources()
				.getString(R.string.google_logout_button));
	    
		
	    if (HTLoginManager.getInstance().isGoogleUser()){
	    	// google
	    	facebookSignOutButton.setVisibility(View.GONE);
	    	googleSignOutButton.setVisibility(View.VISIBLE);
		    ((TextView) view.findViewById(R.id.logout_privacy))
			.setText(R.string.lorsato_never_reveals_google);
	    }
	    else {
		    facebookSignOutButton.setVisibility(View.VISIBLE);
	    	googleSignOutButton.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.logout_profile_name))
				.setText(R.string.personalize_lorsato_friends_events);
	    }
	    
		// Logout from google
	    googleSignOutButton.setOnClickListener(new View.OnClickListener() {
		@Override
			public void onClick(View v) {
				// The activity is looked up with getActivity() at click time, not taken from a
				// stored field.
				HTLoginManager.getInstance().logoutUser(getActivity());
			}
	    });
		
		return view;
	}
}
