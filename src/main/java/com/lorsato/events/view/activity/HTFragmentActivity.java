/*
 * Base activity that passes each lifecycle callback to a list of hooks, calling the superclass
 * first and then the hooks in the order they were added. The constructor installs four hooks
 * (logging, the Facebook UI helper, portrait orientation locking and an event-flushing hook); a
 * hook added after onCreate misses that callback. onCreate registers local broadcast receivers for
 * login and skipped-social-login messages and remembers each one so onDestroy can unregister it.
 * Fragment add and replace helpers log an IllegalStateException from the commit instead of
 * throwing it. Start and stop are reported to Google Analytics.
 */
package com.lorsato.events.view.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.hooks.LogLifecycleHook;
import com.lorsato.events.view.activity.hooks.MixPanelEventFlusher;
import com.lorsato.events.view.activity.hooks.OrientationLocker;

import java.util.ArrayList;
import java.util.List;

public class HTFragmentActivity extends FragmentActivity {
	private static final String TAG = HTFragmentActivity.class.getSimpleName();

	public Preferences prefs;
	/**
	 * Set true at the end of onResume, and set false after onPause's hooks have run.
	 */
	protected boolean mIsResumed = false;
	/**
	 * Called in insertion order for every lifecycle callback; the constructor fills the first four
	 * entries.
	 */
	private List<LifeCycleHook> hooks = new ArrayList<LifeCycleHook>();
	/**
	 * Every receiver registered through registerBroadcastReceiver, kept so onDestroy can
	 * unregister each one.
	 */
	private List<BroadcastReceiver> localBraodcastReceivers = new ArrayList<BroadcastReceiver>();

	/**
	 * Registered in onCreate for HT_LOGIN broadcasts; logs the message extra and passes the intent
	 * on to handleBroadcastMessage.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Get extra data included in the Intent
			String message = intent.getStringExtra("message");
			Log.d(getTag(), "Got message: " + message);
			handleBroadcastMessage(context, intent);
		}
	};

	protected FBUIHelperHook fbHelperHook = new FBUIHelperHook();
	/**
	 * Holds this so anonymous inner classes, such as the skipped-login receiver, can reach the
	 * activity.
	 */
	protected FragmentActivity activity;

	/**
	 * Hooks are added at construction so they are in place before onCreate, the first callback
	 * they receive.
	 */
	public HTFragmentActivity() {
		addLifeCycleHook(new LogLifecycleHook());
		addLifeCycleHook(fbHelperHook);
		addLifeCycleHook(new OrientationLocker(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
		addLifeCycleHook(new MixPanelEventFlusher());
	
		activity = this;
	}

	protected void addLifeCycleHook(LifeCycleHook hook) {
		hooks.add(hook);
	}

	/**
	 * Commits a removal of newFrag in its own transaction before adding it again, so the same
	 * instance is not added twice. With addBackStack, the tag also names the back-stack entry.
	 * Always returns newFrag, even when the commit failed.
	 */
	public Fragment showUniqueFragment(int replaceId, Fragment newFrag, boolean addBackStack,
			boolean navigation, String tag) {
		// remove and re-add to avoid duplicates

		try {
			getSupportFragmentManager().beginTransaction().remove(newFrag).commit();
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (addBackStack)
				ft.addToBackStack(tag);
			if (navigation)
				ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out, R.anim.slide_right_in,
						R.anim.slide_right_out);
			ft.add(replaceId, newFrag, tag);
			ft.commit();
		} catch (IllegalStateException e) {
			Log.e(getTag(), "Activity has been destroyed", e);
		}

		return newFrag;
	}

	public Fragment showFragment(int replaceId, Fragment newFrag, boolean addBackStack, boolean navigation,
			String tag) {
		return showFragment(replaceId, newFrag, addBackStack, navigation, false, tag);
	}

	/**
	 * Animations apply only when navigation is true: fromBack selects the left-slide set for a
	 * backward move, and otherwise the right-slide set is used.
	 */
	public Fragment showFragment(int replaceId, Fragment newFrag, boolean addBackStack, boolean navigation,
			boolean fromBack, String tag) {

		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (addBackStack)
				ft.addToBackStack(tag);
			if (navigation) {
				if (fromBack) {
					ft.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_left_in,
							R.anim.slide_left_out);
				} else {
					ft.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out,
							R.anim.slide_right_in, R.anim.slide_right_out);
				}
			}
			ft.add(replaceId, newFrag, tag);
			ft.commit();
		} catch (IllegalStateException e) {
			Log.e(getTag(), "Activity has been destroyed", e);
		}

		return newFrag;
	}

	protected Fragment replaceFragment(int replaceId, Fragment newFrag, boolean addBackStack) {
		return replaceFragment(replaceId, newFrag, addBackStack, false);
	}

	/**
	 * Back-stack entries get no name here. allowStateLoss selects commitAllowingStateLoss, which
	 * does not throw once the activity's state has been saved; a plain commit does throw and is
	 * logged below.
	 */
	protected Fragment replaceFragment(int replaceId, Fragment newFrag, boolean addBackStack,
			boolean allowStateLoss) {

		try {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if (addBackStack)
				ft.addToBackStack(null);
			ft.replace(replaceId, newFrag);
			if (allowStateLoss)
				ft.commitAllowingStateLoss();
			else
				ft.commit();
		} catch (IllegalStateException e) {
			Log.e(getTag(), "Activity has been destroyed", e);
		}

		return newFrag;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The active Facebook Session receives the result before the hooks do.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		for (LifeCycleHook hook : hooks) {
			hook.onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = Preferences.get(this);

		registerBroadcastReceiver(mMessageReceiver, new IntentFilter(
				BroadcastMessage.HT_LOGIN.toString()));

		// Handles SKIPPED_SOCIAL_LOGIN by logging in anonymously; only a failure is reported, as a
		// toast.
		registerBroadcastReceiver(new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				Log.i(TAG, "Skipping social login");
				HTLoginManager.getInstance().anonymousLogin(new DoneCallback() {

					@Override
					public void done(Exception e) {
						if(e != null){
                    		Utils.showToast(activity, "An error occured while contacting the server. Please check your internet connection...");
                    	}
						
					}
				});

			}
		}, new IntentFilter(BroadcastMessage.SKIPPED_SOCIAL_LOGIN.toString()));

		// The layout is set before the hooks' onCreate, so hooks run with the content view in
		// place.
		setContentView(R.layout.main);

		for (LifeCycleHook hook : hooks) {
			hook.onCreate(this, savedInstanceState);
		}

	}

	protected void registerBroadcastReceiver(BroadcastReceiver broadcastReceiver,
			IntentFilter filter) {
		// Registers on the manager for the application context; if the manager is null, this is
		// logged and the receiver is neither registered nor tracked.
		LocalBroadcastManager mgr = LocalBroadcastManager.getInstance(LorsaTo.theApp.getApplicationContext());
		if (mgr != null) {
			localBraodcastReceivers.add(broadcastReceiver);
			mgr.registerReceiver(broadcastReceiver, filter);
		} else {
			Log.e(getTag(), "No LocalBroadcastManager found");
		}
	}

	protected String getTag() {
		return this.getClass().getSimpleName();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		for (LifeCycleHook hook : hooks) {
			hook.onDestroy(this);
		}
		for (BroadcastReceiver br : localBraodcastReceivers) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		for (LifeCycleHook hook : hooks) {
			hook.onPause(this);
		}
		mIsResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (LifeCycleHook hook : hooks) {
			hook.onResume(this);
		}
		mIsResumed = true;

		// The app id from resources identifies the app to the Facebook event logger on every
		// resume.
		String applicationID = getResources().getString(R.string.app_id);

		
		AppEventsLogger.activateApp(getApplicationContext(), applicationID);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		for (LifeCycleHook hook : hooks) {
			hook.onPostResume(this);
		}
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		for (LifeCycleHook hook : hooks) {
			hook.onResumeFragments(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		for (LifeCycleHook hook : hooks) {
			hook.onSaveInstanceState(this, outState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (LifeCycleHook hook : hooks) {
			hook.onStart(this);
		}
		// make sure the analytics tracker is set up
		((LorsaTo) getApplication()).getGaTracker();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		for (LifeCycleHook hook : hooks) {
			hook.onStop(this);
		}

		((LorsaTo) getApplication()).getGaTracker();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		for (LifeCycleHook hook : hooks) {
			hook.onRestoreInstanceState(this, savedInstanceState);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		for (LifeCycleHook hook : hooks) {
			hook.onRestart(this);
		}
	}

	/**
	 * Starts clazz with request code 0 and then finishes this activity, so this activity leaves
	 * the back stack.
	 */
	protected void showActivity(Class<?> clazz) {
		Intent myIntent = new Intent(this, clazz);
		myIntent.setAction(Intent.ACTION_VIEW);
		startActivityForResult(myIntent, 0);
		finish();
	}

	protected void handleBroadcastMessage(Context context, Intent intent) {
		// subclasses react to login broadcasts here
	}
}
