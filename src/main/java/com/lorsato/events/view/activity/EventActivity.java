/*
 * Main event screen, built on the drawer activity: it starts background loading, shows the first
 * event list and first-run dialogs, and sends each incoming intent to a search, notification or
 * deep-link handler that opens a fragment. One broadcast receiver, set up in the constructor,
 * drives list refreshes, error dialogs, the options-menu badge and the return from login. Back
 * navigation reads the names of fragment back-stack entries to decide whether to pop or finish.
 * Flags shared by onActivityResult, onResume, onPostResume and goBack control when location is
 * refreshed, when the activity exits on back, and when the security provider install is retried.
 */
package com.lorsato.events.view.activity;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.IntentAdapter;
import com.lorsato.events.adapter.LifeCycleHookAdapter;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.CountCallback;
import com.lorsato.events.interfaces.OnBackPressedListener;
import com.lorsato.events.location.LocationHandler;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.model.handler.MediaHandler;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.AppRater;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.FacebookUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.hooks.FlurryHook;
import com.lorsato.events.view.activity.hooks.LoginChecker;
import com.lorsato.events.view.dialog.FTUEDialog;
import com.lorsato.events.view.fragment.CreateEventFragment;
import com.lorsato.events.view.fragment.EventListFragment;
import com.lorsato.events.view.fragment.LogoutFragment;
import com.lorsato.events.view.fragment.UserFragment;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Also receives the asynchronous result of ProviderInstaller.installIfNeededAsync, started in
 * onCreate and possibly again in onPostResume.
 */
public class EventActivity extends DrawerActivity implements ProviderInstaller.ProviderInstallListener {
	static final String TAG = EventActivity.class.getSimpleName();
	/**
	 * Action strings built in onCreate from the package name; handleIntent and
	 * handleNotificationIntent compare incoming actions against them.
	 */
	private String notifIntentActionEvent, notifIntentActionFriendsEvents, notifIntentActionUser;
	/**
	 * Stays null until onCreateOptionsMenu stores it; dispatchTouchEvent uses it to collapse the
	 * search item.
	 */
	private Menu menu;
	/**
	 * activityResultFromFragment is set in onActivityResult and cleared in onResume; readyToLocate
	 * is set by showFirstEventList; noExitOnBack is set just before an up-caret back press and
	 * cleared by goBack; firstTimeResuming stays true until the first onResume.
	 */
	private boolean activityResultFromFragment = false, readyToLocate = false, noExitOnBack = false, firstTimeResuming = true;
	private Preferences prefs;
	/**
	 * SystemClock.elapsedRealtime() of the last ACTION_DOWN, compared with the matching ACTION_UP
	 * to detect a short tap.
	 */
	private long touchDownTime;

	/**
	 * When non-null, goBack hands the whole back press to this listener and skips its own
	 * back-stack handling.
	 */
	protected OnBackPressedListener onBackPressedListener;

	// Request code to use when launching the resolution activity
	private static final int ERROR_DIALOG_REQUEST_CODE = 1;
	// Flag to indicate whether we have to call install on the Provider again
	private boolean mRetryProviderInstall;

	/**
	 * Clears the first-run flag when the activity is destroyed, so the first-run dialogs cannot
	 * show on a later launch even if the user never cancelled them.
	 */
	public class FTUEChecker extends LifeCycleHookAdapter {
		@Override
		public void onDestroy(Activity activity) {
			Preferences.get(activity).setFTUE(false);
		}
	}
	
	public class NewDaterHook extends LifeCycleHookAdapter {
		@Override
		public void onRestart(Activity activity) {
			Calendar currentCal = EventHandler.getInstance().getStartDate();
			Calendar now = Calendar.getInstance();
			// Milliseconds since the handler's start date; for example, a start date of 09:00 and
			// a restart at 18:00 give 32,400,000, which is over the limit, so the start date moves
			// to now.
			long relaunchInterval = now.getTimeInMillis() - currentCal.getTimeInMillis();
			Log.d(TAG, "relaunch interval=" + relaunchInterval);
			// reset the start date after eight hours
			if (relaunchInterval > 28800000L) {
				EventHandler.getInstance().setStartDate(now);
			}
		}
	}

	/**
	 * Hooks and receivers are added in the constructor, so they are in place before any lifecycle
	 * callback runs.
	 */
	public EventActivity() {
		addLifeCycleHook(new FlurryHook());
		addLifeCycleHook(new NewDaterHook());
		addLifeCycleHook(new FTUEChecker());
		addLifeCycleHook(new LoginChecker());
		
		// One receiver serves every filter below, and each message goes through
		// handleBroadcastMessage, which tells them apart by action.
		BroadcastReceiver broadcastMessageReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				handleBroadcastMessage(context, intent);
			}
		};

		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_LOCATION_UPDATE.toString()));

		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_NEW_EVENTS.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_EVENT_INTERESTED.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_EVENT_UNINTERESTED.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_EVENTS_ERROR.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_MY_EVENTS_ERROR.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_EVENT_DETAIL_REQUESTED.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter(BroadcastMessage.HT_LOGIN.toString()));
		registerBroadcastReceiver(broadcastMessageReceiver, new IntentFilter("android.intent.action.SCREEN_ON"));
	}

	private void goToToday() {

		// Calls the listener's onClick directly with a null view, as if the control had been
		// tapped, so that listener must accept a null view.
		getDateClickListener(this,0).onClick(null);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// The pending-intent flag is set before super.onCreate so that code reached from the
		// superclass and the rest of onCreate already sees a launch carrying data; onResume clears
		// it again.
		if (intent != null && intent.getData() != null) {
			HTLoginManager.getInstance().setPendingIntent(true);
		}
		super.onCreate(savedInstanceState);

		// The outcome arrives later in onProviderInstalled or onProviderInstallFailed.
		ProviderInstaller.installIfNeededAsync( this, this );

		notifIntentActionEvent = getPackageName() + ".eventDetails";
		notifIntentActionUser = getPackageName() + ".userDetails";
		notifIntentActionFriendsEvents = getPackageName() + ".friendsEvents";
		// Loads the application list off the main thread; nothing here waits for the result.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				IntentAdapter.getApplications(EventActivity.this, IntentAdapter.ALL_MODES);
				return null;
			}
		}.execute();

		getShaKey();

		// Preferences are fetched only if not already set, and must exist before the first-run
		// check below.
		if (prefs == null) prefs = Preferences.get(this);

		// Sets readyToLocate before the first onResume, so that resume triggers the location
		// update.
		showFirstEventList();

		// First-run dialogs are skipped when the app was opened with intent data, so they do not
		// cover a deep-linked screen.
		if (prefs.isFTUE() && !HTLoginManager.getInstance().hasPendingIntent()) {
			if (prefs.isATest(ABTest.FTUE_2014)) {
				// In this A/B branch only the interest message is shown, and the flag is cleared
				// at once, whatever the user does.
				FTUEDialog.show(this, R.string.interest_FTUE_message, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
					}
				});
				prefs.setFTUE(false);
			} else {
				// In the other branch, cancelling the event message opens the interest message,
				// and the flag is cleared only then (or later by FTUEChecker).
				FTUEDialog.show(this, R.string.event_FTUE_message, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						FTUEDialog.show(EventActivity.this, R.string.interest_FTUE_message, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
							}
						});
						prefs.setFTUE(false);
					}
				});
			}
		}

		AppRater.appLaunched(this);
		//Handle scenario where external source launches activity for a specific event.
		handleIntent(intent);
		UserHandler.getFriendsInBackground(false, null);
		UserHandler.getAllFriendsInBackground(false, null);
		ContactHandler.getInstance().getAllContactsInBackground(this);
		// A negative value is treated as never synced; otherwise music is synced again once the
		// last sync is older than Utils.WEEK_IN_MS.
		Long lastSync = Preferences.get(LorsaTo.theApp.getApplicationContext()).getMusicLastSync();
		if(lastSync < 0 || DateTime.now().getMillis() - lastSync > Utils.WEEK_IN_MS) {
			MediaHandler.syncMusicList(this);
		}
		// The count is ignored; invalidating the menu makes onPrepareOptionsMenu read the new size
		// of the interested-events list for the badge.
		EventHandler.getInstance().updateEventsFor(Filter.INTERESTED_EVENTS, new CountCallback() {
			@Override
			public void done(int count, Exception e) {
				invalidateOptionsMenu();
			}
		});

	}

	/**
	 * Logs, at verbose level, the Base64 SHA digest of each signing certificate of the app's
	 * package; any failure only prints a stack trace.
	 */
	private void getShaKey() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo("com.lorsato.events", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.v(TAG, "KeyHash:" + Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();

		} catch (NoSuchAlgorithmException e) {

			e.printStackTrace();
		} catch (NullPointerException e) {

			e.printStackTrace();
		}
	}



	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// launched the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void showFirstEventList() {
		readyToLocate = true;
		EventUtils.chooseFriendOrPopular(this);
	}

	/**
	 * Any open drawer is closed first so the screen opened next is visible; then actions are
	 * checked in order: search, the three notification actions, and anything else as a view or
	 * deep-link intent.
	 */
	protected void handleIntent(Intent intent) {
		if (intent != null) {
			if(drawerLayout.isDrawerOpen())
			{
				drawerLayout.closeDrawers();
			}
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				handleSearchIntent(intent);
			} else if (notifIntentActionEvent.equals(intent.getAction())||notifIntentActionUser.equals(intent.getAction())
					|| notifIntentActionFriendsEvents.equals(intent.getAction())) {
				handleNotificationIntent(intent);
			} else {
				handleViewIntent(intent);
			}
		}
	}

	private void handleSearchIntent(Intent intent) {
		if (intent != null) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			// The query is stored on the shared event handler before the search fragment is shown,
			// so the fragment can read it.
			EventHandler.getInstance().setSearchText(query);
			EventUtils.showSearchFragment(this);
		}
	}

	public void handleNotificationIntent(Intent intent) {

		// Notification intents are ignored while logged out; only a debug line is written.
		if (!HTLoginManager.getInstance().isLoggedIn()) {
			Log.d(TAG, "Not loggedin, not showing event details");
		} else if (notifIntentActionEvent.equals(intent.getAction())) {
			Bundle notifBundle = intent.getExtras();
			if (notifBundle == null) {
				Toast.makeText(this, "Could not show event details", Toast.LENGTH_SHORT).show();
			} else {
				// The event id comes from the "eventId" extra, and "notification" is passed as the
				// source for the detail fragment.
				String eventId = notifBundle.getString("eventId");
				EventUtils.showDetailsFragment(this, eventId, "notification");
			}
		} else if (notifIntentActionUser.equals(intent.getAction())) {
			Bundle notifBundle = intent.getExtras();
			if (notifBundle == null) {
				Toast.makeText(this, "Could not show user details", Toast.LENGTH_SHORT).show();
			} else {
				String userId = notifBundle.getString("userId");
				EventUtils.showUserFragment(this, userId);
			}
		} else if (notifIntentActionFriendsEvents.equals(intent.getAction())) {
			// For friends' events the title, fragment and drawer selection are all set, so all
			// three match the friends-events filter.
			refreshActionBarTitle(Filter.FRIENDS_EVENTS);
			EventUtils.showFriendsEventsFragment(this);
			drawerLayout.selectItem(getString(R.string.menu_friends_events));
		}

	}

	private void handleViewIntent(Intent intent) {

		Uri data = intent.getData();
		Bundle extras = intent.getExtras();

		if (data != null) {

			// Example: a URI with host "events" and path "/123" has segments ["123"]; the first
			// segment equals the last, so the host "events" becomes the type and event 123 is
			// opened. A path "/events/123" keeps "events" from the first segment.
			List<String> segments = data.getPathSegments();
			if (!segments.isEmpty()) {

				String type = segments.get(0);
				if (type.equals(data.getLastPathSegment())) {
					type = data.getHost();
				}

				//Links whose first path segment is "http" carry the type in the second segment
				if (segments.size() >= 3 && type.equals("http")) {
					// Example: path "/http/users/42" has three segments starting with "http", so
					// the type becomes "users" and user 42 is shown.
					type = segments.get(1);
				}

				if ("events".equalsIgnoreCase(type)) {
					// retrieve the event
					String eventId = data.getLastPathSegment();

					try {
						// The "external" source ends up in the back-stack entry name, and goBack
						// finishes the activity when it sees it on top.
						EventUtils.showDetailsFragment(this, eventId, "external");
					} catch (Exception e) {
						Toast.makeText(this, "Could not show event details", Toast.LENGTH_SHORT).show();
					}
				} else if ("users".equalsIgnoreCase(type)) {
					// retrieve the profile detail
					String userId = data.getLastPathSegment();

					try {
						EventUtils.showUserFragment(this, userId);
					} catch (Exception e) {
						Toast.makeText(this, "Could not show user details", Toast.LENGTH_SHORT).show();
					}
				}
			}
		}

		// App Link metadata is only read and logged here; no navigation depends on it.
		if (extras != null) {
			// App Link metadata is provided in the "al_applink_data" key.
			Bundle applinkData = extras.getBundle("al_applink_data");

			if (applinkData != null) {

				// This is the target URL provided by the app that initiated
				// the App Link.
				String targetUrl = applinkData.getString("target_url");

				// This is the user agent of the calling application.
				String userAgent = applinkData.getString("user_agent");

				// This is the version of the App Link protocol used by the calling application.
				String version = applinkData.getString("version");

				Log.i(TAG, "Found App Links data: " + targetUrl + " - " + userAgent + " - " + version);

				//Extra data passed with the App Link
				Bundle extraInfo = applinkData.getBundle("extras");
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The location update is skipped when this resume follows onActivityResult, which Android
		// calls before onResume; its second argument is true only on the first resume of a launch
		// without intent data.
		if (!activityResultFromFragment && readyToLocate) {
			LocationHandler.updateLocation(this,firstTimeResuming && !HTLoginManager.getInstance().hasPendingIntent());
		}
		activityResultFromFragment = false;
		// The nag count goes up on every resume.
		Preferences.get(LorsaTo.theApp.getContext()).incrementNagCount();

		firstTimeResuming = false;

		// Cleared here so that later resumes and first-run checks no longer treat the launch as
		// coming from a deep link.
		HTLoginManager.getInstance().setPendingIntent(false);

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Tells the following onResume that this resume only returns from a result, so the
		// location is not updated again.
		activityResultFromFragment = true;

		// The create-event result is forwarded to the fragment found by its tag.
		if (requestCode == CreateEventFragment.CREATE_EVENT_REQUEST) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(CreateEventFragment.TAG);
			fragment.onActivityResult(requestCode, resultCode, data);
		}

        /*FB Callback*/
		if (requestCode == FacebookUtils.REQUEST_CODE_PUBLISH) {
			Session session = Session.getActiveSession();
			if (session != null) {
				if (resultCode == Activity.RESULT_OK) {
					session.onActivityResult(activity, requestCode, resultCode, data);
				}
			}
		}
		//Install SSL provider Fix
		if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
			// Retry the provider install in onPostResume.
			mRetryProviderInstall = true;
		}
		// The superclass still receives every result, including those handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onStop() {
		super.onStop();
		EventHandler.getInstance().saveCreatedEventIds();
	}

	@Override
	protected void handleBroadcastMessage(Context context, Intent intent) {
		// The action string must equal a BroadcastMessage constant name, or valueOf throws. The
		// screen-on action registered in the constructor is none, so it is left unhandled here.
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) return;
		// Example: an intent whose action is HT_LOGIN.toString() maps back to the HT_LOGIN
		// constant.
		BroadcastMessage message = BroadcastMessage.valueOf(intent.getAction());
		switch (message) {
			case HT_LOCATION_UPDATE:
				Log.i(TAG, "[handleBroadcastMessage] Location has changed. Updating it and refreshing event list...");
				// The event handler takes the newest location before the list is refreshed, so the
				// refresh uses it.
				EventHandler.getInstance().setLocation(LocationHandler.getCurrentLocation());
				EventUtils.refreshEventList(this);
				break;
			case HT_EVENTS_ERROR:
				Log.i(TAG, "Error receiving events data received");
				String titleString = getResources().getString(R.string.error_load_events_title);
				String messageString = getResources().getString(R.string.error_load_events_message);
				Utils.showErrorDialog(EventActivity.this, titleString, messageString, null);
				break; 
			case HT_MY_EVENTS_ERROR:
				Log.i(TAG, "Error receiving my events data received");
				titleString = getResources().getString(R.string.error_load_user_events_title);
				messageString = getResources().getString(R.string.error_load_user_events_message);
				Utils.showErrorDialog(EventActivity.this, titleString, messageString, null);
				break;
			case HT_EVENT_DETAIL_REQUESTED:
				EventUtils.showDetailsFragment(this, intent.getStringExtra("eventId"), BroadcastMessage.HT_EVENT_DETAIL_REQUESTED.toString());
				break;
			case HT_LOGIN:
				// Acts only when the logout fragment is on the stack; it is popped together with
				// everything above it, and the date listener is then invoked.
				if(getSupportFragmentManager().findFragmentByTag(LogoutFragment.TAG) != null){
					getSupportFragmentManager().popBackStackImmediate(LogoutFragment.TAG, 
							FragmentManager.POP_BACK_STACK_INCLUSIVE);
					Utils.showToast(this,"You have been successfully logged in!");
					goToToday();
				}
				break;
			case HT_EVENT_UNINTERESTED:
				invalidateOptionsMenu();
			case HT_EVENT_INTERESTED:
				invalidateOptionsMenu();
			default:
				Log.i(TAG, "Unhandled message: " + message );
				break;
		}

	}

	public void toggleNotifications() {

		// Opens the notification drawer if closed and closes it if open; other drawers are left
		// alone.
		if (drawerLayout.isDrawerOpen(notificationDrawer)) {
			drawerLayout.closeDrawer(notificationDrawer);
		} else {
			drawerLayout.openDrawer(notificationDrawer);
		}

	}



	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		boolean result = false;

		// Options-panel items go to onOptionsItemSelected and context-menu items to
		// onContextItemSelected; any other feature id returns false.
		switch (featureId) {
			//Main Activty Options
			case Window.FEATURE_OPTIONS_PANEL:
				result = onOptionsItemSelected(item);
				break;

			//Main Activity IntentOptions
			case Window.FEATURE_CONTEXT_MENU:
				result = onContextItemSelected(item);
				break;
		}

		return result;
	}

	// OnCreate sync state
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after creation makes the drawer toggle match the drawer's restored open or
		// closed state.
		drawerLayout.syncState();
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Focus is read before and after the event is delivered: v is the view focused before the
		// touch and w the one focused after it.
		final View v = getCurrentFocus();
		boolean ret = super.dispatchTouchEvent(ev);

		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchDownTime = SystemClock.elapsedRealtime();
				break;
			case MotionEvent.ACTION_UP:
				long touchUpTime = SystemClock.elapsedRealtime();
				// Only a touch lasting 100 ms or less counts as a tap; longer presses such as
				// scrolls keep the keyboard open.
				if (touchUpTime - touchDownTime <= 100) {
					final View w = getCurrentFocus();

					if (v instanceof EditText && w != null) {
						int scrcoords[] = new int[2];
						w.getLocationOnScreen(scrcoords);
						// Moves the raw screen Y into the focused view's parent coordinates; for
						// example, with top 40, bottom 90 and screen Y 140, a raw Y of 120 gives
						// 20, which is outside, while 160 gives 60, which is inside.
						float y = ev.getRawY() + w.getTop() - scrcoords[1];

						if (y < w.getTop() || y > w.getBottom()) {
							// Hides the keyboard and collapses the search action view; if
							// collapsing throws, for example because no menu has been created, the
							// original view just loses focus.
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
							try {
								menu.findItem(R.id.action_bar_search).collapseActionView();
							}
							catch (Exception e) {
								v.clearFocus();
							}

						}

					}
				}
				break;
		}
		return ret;
	}


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.main_activity_actions, menu);
		// Stored for dispatchTouchEvent.
		this.menu = menu;

		SearchManager searchManager =  (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		final MenuItem searchItem = menu.findItem(R.id.action_bar_search);
		
		// While search is expanded, the map, notification and my-events items are hidden to make
		// room; collapsing shows them again.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem menuItem) {
				// this is called when search item expanded
				for (MenuItem item : new MenuItem[]{
						menu.findItem(R.id.action_map), menu.findItem(R.id.action_notification),
						menu.findItem(R.id.action_my_events)
				}) {
					if (item != null) {
						item.setVisible(false);
					}
				}
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem menuItem) {
				// this is called when the action view icon changes back to normal
				for (MenuItem item : new MenuItem[]{
						menu.findItem(R.id.action_map), menu.findItem(R.id.action_notification),
						menu.findItem(R.id.action_my_events)
				}) {
					if (item != null) {
						item.setVisible(true);
					}
				}
				return true;
			}
		});

		final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
		// On submit, the query is saved, the field is cleared, search collapses and the title
		// switches to the search filter; returning false leaves the rest to SearchView's default
		// handling.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				search.query = s;
				searchView.setQuery("", false);
				MenuItem item = menu.findItem(R.id.action_bar_search);
				if (item != null) {
					item.collapseActionView();
				}
				refreshActionBarTitle(Filter.SEARCH);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// hide menu items while a drawer is open; keep notification and my events items when the notification drawer is open
		for (final MenuItem item : new MenuItem[]{
				menu.findItem(R.id.action_bar_search), menu.findItem(R.id.action_map), menu.findItem(R.id.action_notification),
				menu.findItem(R.id.action_my_events)
		}) {
			if (item != null) {
				item.setVisible(!drawerLayout.isNavDrawerOpen() &&
						(!drawerLayout.isNotifDrawerOpen() || item.getItemId() == R.id.action_notification
								|| item.getItemId() == R.id.action_my_events));
			}
		}
		// My events uses a custom action view, so its icon needs its own click listener rather
		// than onOptionsItemSelected.
		final View myEventsView = menu.findItem(R.id.action_my_events).getActionView();
		final TextView myEventsCount = (TextView) myEventsView.findViewById(R.id.my_events_count);
		myEventsView.findViewById(R.id.my_events_icon).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EventUtils.showMyEventsFragment(activity);
			}
		});

		// The badge shows the size of the interested-events list; at zero it is made INVISIBLE, so
		// it still takes its space in the layout.
		int count = EventHandler.getInstance().getDataSource(Filter.INTERESTED_EVENTS).size();
		if (count > 0) {
			myEventsCount.setVisibility(View.VISIBLE);
			myEventsCount.setText(String.valueOf(count));
		} else {
			myEventsCount.setVisibility(View.INVISIBLE);
		}

		return super.onPrepareOptionsMenu(menu);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerLayout.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The keyboard is hidden before any menu action, but only when a view has focus.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (getWindow().getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
		}

		switch (item.getItemId()) {

			case android.R.id.home:
				//if scenario of pop-back then pass as back stack
				if (upCaretDisplayed) {
					noExitOnBack = true;
					onBackPressed();
				} else {
					// Otherwise home toggles the navigation drawer and also closes the
					// notification drawer.
					drawerLayout.onOptionsItemSelected(item);

					if (drawerLayout.isDrawerOpen(notificationDrawer)) {
						drawerLayout.closeDrawer(notificationDrawer);
					}
				}
				break;

			case R.id.action_my_events:
				EventUtils.showMyEventsFragment(activity);
				break;

			case R.id.action_map:
				EventUtils.showMapFragment(this, false, EventHandler.getInstance().getCurrentFilter());
				break;

			case R.id.action_create_event:
				EventUtils.showCreateEventFragment(this, "My Events Pane");
				break;

			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}



	@Override
	public void onPause() {
		super.onPause();
		// Queued tracking data is sent on every pause; success and failure are only logged.
		LorsaTo.theApp.getApi().flushTracking(new APIResponse<JSONObject>() {
			@Override
			public void onSuccess(JSONObject data) {
				Log.i("Tracking Info", "Sent tracking info");
			}

			@Override
			public void onError(Exception ex) {

				ex.printStackTrace();
				Log.i("Tracking Info", "Failed to send tracking info");

			}
		});
	}

	public void setOnBackPressedListener(OnBackPressedListener onBackPressedListener) {
		this.onBackPressedListener = onBackPressedListener;
	}

	@Override
	public void onBackPressed() {
		goBack(false);
	}

	/**
	 * refreshList is false for a hardware back press; when true it also reloads an event list or
	 * user fragment that comes back to the front.
	 */
	public void goBack(boolean refreshList) {
		if (onBackPressedListener != null) {
			onBackPressedListener.doBack();
		} else {
			// Back-stack entry names come from fragment tags, and substring checks on them decide
			// what happens.
			int fragmentsCount = getSupportFragmentManager().getBackStackEntryCount();
			FragmentManager.BackStackEntry currentEntry = getSupportFragmentManager().getBackStackEntryAt(fragmentsCount - 1);
			// An "external" entry on top (a screen opened from a link) closes the activity unless
			// the back came from the up caret; with one or no entries the activity also finishes.
			if (currentEntry != null && currentEntry.getName().contains("external") && !noExitOnBack) {
				finish();
			}
			else if (fragmentsCount <= 1) {
				finish();
			}
			else {
				super.onBackPressed();
				//Go to the frag to be resumed
				FragmentManager.BackStackEntry previousEntry = getSupportFragmentManager().getBackStackEntryAt(fragmentsCount - 2);
				if (previousEntry == null) return;
				if (previousEntry.getName().contains(EventListFragment.TAG)) {
					EventListFragment frag = (EventListFragment) getSupportFragmentManager().findFragmentByTag(previousEntry.getName());
					// Back on an event list, the up caret is hidden, the title follows the
					// fragment's filter, and the fragment is resumed and redrawn.
					displayUpCaret(false);
					if (frag != null) {
						refreshActionBarTitle(frag.getFilter());
						//we need to pass the resume to refresh list and tell List frag its filter...
						frag.resumeFragment();
						frag.notifyDataSetChanged();
						if (refreshList) {
							frag.refreshList();
						}
					} else {
						refreshActionBarTitle();
					}
				} else if (previousEntry.getName().contains(UserFragment.TAG)) {
					UserFragment frag = (UserFragment) getSupportFragmentManager().findFragmentByTag(previousEntry.getName());
					if (frag != null && refreshList) {
						frag.updateEvents();
					}
					// User and other fragments get onResume called directly so they refresh after
					// being uncovered.
					if (frag != null) frag.onResume();
				} else {
					Fragment frag = getSupportFragmentManager().findFragmentByTag(previousEntry.getName());
					if (frag != null) frag.onResume();
				}
			}
			// Reset after every back press this method handles itself, so an up-caret press
			// affects only the next back.
			noExitOnBack = false;
		}
	}

	@Override
	public void onProviderInstalled() {
		// Provider is up-to-date, app can make secure network calls.
		Log.i(TAG, "Provider is up-to-date, app can make secure network calls");
	}

	@Override
	public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
		Log.w(TAG, "Provider install failed. Recoverable error...");
		// For a recoverable error the Play services dialog uses ERROR_DIALOG_REQUEST_CODE, so its
		// result reaches onActivityResult, which sets the retry flag; cancelling, or an error that
		// cannot be recovered, only logs an error.
		if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
			// Recoverable error. Show a dialog prompting the user to
			// install/update/enable Google Play services.
			GooglePlayServicesUtil.showErrorDialogFragment(
					errorCode,
					this,
					ERROR_DIALOG_REQUEST_CODE,
					new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// The user chose not to take the recovery action
							onProviderInstallerNotAvailable();
						}
					});
		} else {
			// Google Play services is not available.
			onProviderInstallerNotAvailable();
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// The flag is set in onActivityResult, so the install is retried only after returning from
		// the recovery dialog, and it is cleared so each recovery leads to at most one retry.
		if (mRetryProviderInstall) {
			//We only expect user to be returned when this was a recoverable error,
			//so we can try installing again.
			ProviderInstaller.installIfNeededAsync(this, this);
		}
		mRetryProviderInstall = false;
	}

	/**
	 * This method is only called if the provider is unable to be fixed
	 */
	private void onProviderInstallerNotAvailable() {
		// Can display message to indicate that network calls will fail.
		Log.e(TAG, "Provider installer not available...");
	}
}
