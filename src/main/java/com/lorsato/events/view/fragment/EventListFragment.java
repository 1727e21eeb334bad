/*
 * Shows a pull-to-refresh list of event cards for one Filter, together with a loading spinner, an
 * empty-state pane chosen by filter and an occasional promotional banner. newInstance stores the
 * filter in both the field and the arguments, and onCreate restores it from there. onCreateView
 * builds the adapter with an empty/not-empty callback that swaps panes through hideAllExcept, then
 * calls refreshList and showBanner. onResume syncs the drawer and title and registers a login
 * receiver that refreshes the list; onPause unregisters it and onDestroyView unregisters the
 * banner's receiver. Event data is shared through the EventHandler singleton, which item clicks
 * index by position.
 */
package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.EventListAdapter;
import com.lorsato.events.helper.ImageLoader;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.EmptyListCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.layout.OnSingleItemClickListener;

import java.util.Calendar;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

public class EventListFragment extends Fragment {


	FragmentActivity activity;
	public ListView listview;
	/**
	 * Chooses the adapter's list, the empty pane, the drawer item selected on resume and which
	 * menu items are visible.
	 */
	Filter filter = Filter.NONE;
	// the default filter
	public volatile static Filter curFilter = Filter.NONE;

	/**
	 * Besides being a pane, hideAllExcept uses this as its sign that the views exist; it is null
	 * until onCreateView runs.
	 */
	View noResult;
	View noResultMyEvents;
	View noResultSearch;

	TextView searchText;
	TextView searchDate;

	View nagFacebook;
	View nagFriends;
	View nagCreateEvent;
	View nagButton;

	ProgressBar loading;

	EventListAdapter adapter;
	/**
	 * Passed with the drawer heading in resumeFragment for NONE and INTEREST; may be null if
	 * setSubFilter was never called.
	 */
	String subFilter;

	private ImageLoader mImageLoader;
	/** The banner's login receiver, registered with each view and unregistered when it goes. */
	private BroadcastReceiver bannerLoginReceiver;

	public static final String TAG = EventListFragment.class.getSimpleName();

	public static EventListFragment newInstance(Filter f) {
		EventListFragment ef = new EventListFragment();
		ef.filter = f;
		// Kept in the arguments too, so a fragment the system recreates gets it back in onCreate.
		Bundle args = new Bundle();
		args.putString("filter", f.toString());
		ef.setArguments(args);

		return ef;
	}

	// Holds the current scroll position of first non-ghost item
	private int mLastFirstVisibleItem = 0;
	// true if user is swiping upwards (scrolling downwards)
	private boolean mIsScrollingUp = false;
	// true as long as the user has his finger pressed on the list view
	private boolean isScrolling = false;

	@Override
	public void onAttach(Activity act) {
		// The host must be a FragmentActivity, or this cast throws; later code also casts it to
		// DrawerActivity and EventActivity.
		this.activity = (FragmentActivity)act;

		// Fetched here, before any view exists, so refreshList can preload images into it.
		mImageLoader = NetworkManager.getInstance(act).getImageLoader();
		super.onAttach(act);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onPrepareOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		if (getArguments() != null) {
			// Reads back the name written by newInstance; valueOf throws if the string names no
			// Filter constant.
			filter = Filter.valueOf(getArguments().getString("filter"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.event_list_layout, container, false);

		PullToRefreshLayout pullToRefresh = (PullToRefreshLayout) v
				.findViewById(R.id.ptr_layout);
		listview = (ListView) v.findViewById(R.id.event_card_list);
		noResult = v.findViewById(R.id.empty);
		noResultMyEvents = v.findViewById(R.id.empty_myevents);
		noResultSearch = v.findViewById(R.id.empty_search);
		searchText = (TextView) v.findViewById(R.id.empty_searchtext);
		searchDate = (TextView) v.findViewById(R.id.empty_searchdate);

		loading = (ProgressBar) v.findViewById(R.id.friend_layout_progress);

		nagFacebook = v.findViewById(R.id.list_fb_nag);
		nagFriends = v.findViewById(R.id.list_friend_nag);
		nagCreateEvent = v.findViewById(R.id.banner_create_event);
		nagButton = v.findViewById(R.id.list_nagButton);

		/**
		 * Add Footer "Add friends"
		 */
		View footer = inflater.inflate(R.layout.add_friends_footer, null, false);
		// The footer is added before setAdapter, because older ListView versions reject footers
		// added after the adapter is set.
		// Not selectable, so a tap on it never reaches the card click handler below.
		listview.addFooterView(footer, null, false);

		// attach click handlers
		noResultMyEvents.findViewById(R.id.empty_myevents_create).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                EventUtils.showCreateEventFragment(activity, "My Events Pane");
			}
		});

		/** Add Friends button click listener */
		v.findViewById(R.id.event_add_friends_buttom).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				InviteFriendsFragment iff = InviteFriendsFragment.newInstance("Inline Add Friends");
				iff.show(activity.getSupportFragmentManager(), "inviteFriends");
			}
		});

		// The adapter calls empty() or notEmpty() when its data arrives, and each choice goes
		// through hideAllExcept so exactly one pane or the list is left showing.
		adapter = new EventListAdapter(getActivity(),
				R.layout.event_card, filter, EventHandler.getInstance()
						.getTrackingSource(), EventHandler.getInstance(),
				pullToRefresh, new EmptyListCallback() {

					@Override
					public void empty() {
						switch (filter) {
						case INTERESTED_EVENTS:
							hideAllExcept(noResultMyEvents);
							break;
						case SEARCH:
							hideAllExcept(noResultSearch);
							// For a search for jazz the pane reads "jazz" followed by "- " and the
							// formatted start date.
							searchText.setText("\"" + EventHandler.getInstance().getSearchText() + "\"");
							searchDate.setText("- "
									+ EventHandler.getInstance().getFormattedStartDate());
							break;
						default:
							hideAllExcept(noResult);
							break;
						}
					}

					@Override
					public void notEmpty() {
						hideAllExcept(listview);
					}

				}, listview);

		// Attach the adapter to the AbsListView
		listview.setAdapter(adapter);
		listview.requestFocus();

		// Starts the first load at once, so the spinner shows until the adapter reports through
		// the callback above.
		refreshList();

		// Also registers bannerLoginReceiver, once per created view.
		showBanner();

		listview.setOnItemClickListener(new OnSingleItemClickListener() {
			@Override
			public void onSingleClick(AdapterView<?> adapterView, View view, int pos, long id) {
				// pos indexes straight into EventHandler's list for the same filter, so the
				// adapter's rows must follow that list's order; the footer is not selectable, so
				// pos never points past it.
				Event ev = EventHandler.getInstance().getEvents(filter).get(pos);
				String src = "listActivity";
				EventUtils.showDetailsFragment(getActivity(), ev.eventId, src);
			}
		});

		return v;
	}

	/**
	 * Hides all three empty panes and the spinner, then shows vis; the list is shown as well
	 * unless vis is the spinner. For example, empty() on a NONE filter leaves noResult and the
	 * list visible, while hideAllExcept(loading) leaves the list hidden.
	 */
	private void hideAllExcept(View vis) {
		if (noResult != null) {
			noResult.setVisibility(View.GONE);
			noResultMyEvents.setVisibility(View.GONE);
			noResultSearch.setVisibility(View.GONE);
			loading.setVisibility(View.GONE);

			vis.setVisibility(View.VISIBLE);
			if (!vis.equals(loading)) {
				listview.setVisibility(View.VISIBLE);
			}
		}
	}

	public void refreshList() {
		if (adapter != null) {
			// Hidden first because hideAllExcept(loading) does not touch the list, so it stays
			// hidden until the adapter reports.
			listview.setVisibility(View.GONE);
			// pre-load the cache with the first 5 images
			for (String url : adapter.getImageUrls(0,5,false)) {
				mImageLoader.preload(url);
			}

			hideAllExcept(loading);

			// The adapter loads the data and later calls empty() or notEmpty(), which replaces the
			// spinner.
			adapter.refreshList(listview, loading);
		}
	}

	/**
	 * Decides which banner to show and do click management.
	 */
	private void showBanner() {
		// Guests only ever see the Facebook banner; Facebook users may see the friends or
		// create-event banner.
		if (!HTLoginManager.getInstance().isFacebookUser()) {

			// This is a guest user
			nagFriends.setVisibility(View.GONE);
			nagCreateEvent.setVisibility(View.GONE);

			nagFacebook.setVisibility(View.VISIBLE);
			nagFacebook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Forwards the tap to the nag button's own click handler, then hides the
					// banner.
					nagButton.performClick();
					nagFacebook.setVisibility(View.GONE);
				}
			});
		}
		else {
			// This is a Facebook User
			nagFacebook.setVisibility(View.GONE);

			// All three values come from stored preferences; the two timestamps let each banner
			// appear at most once per day.
			int nagCount = Preferences.get(LorsaTo.theApp.getContext()).getNagCount();
			long bannerFriends = Preferences.get(LorsaTo.theApp.getContext()).getBannerFriendsLastDisplay();
			long bannerEvent = Preferences.get(LorsaTo.theApp.getContext()).getBannerEventLastDisplay();

			// show the banner only every 3rd display.
			if ((nagCount - 1) % 3 == 0 && !Utils.isToday(bannerFriends)) {

				// Reached when nagCount is 1, 4, 7 and so on. With nagCount 0, (0 - 1) % 3 is -1
				// in Java, so neither banner is shown.
				nagCreateEvent.setVisibility(View.GONE);
				nagFriends.setVisibility(View.VISIBLE);
				nagFriends.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View buttonView) {
						nagFriends.setVisibility(View.GONE);
						InviteFriendsFragment iff = InviteFriendsFragment
								.newInstance("Banner");
						iff.show(getFragmentManager(), "inviteFriends");
					}
				});
				// Saving the current time makes Utils.isToday block this banner for the rest of
				// the day.
				Preferences.get(LorsaTo.theApp.getContext())
						.setBannerFriendsLastDisplay(
								Calendar.getInstance().getTimeInMillis());
			}
			// show banner every 5th display
			else if ((nagCount - 2) % 5 == 0 && !Utils.isToday(bannerEvent)) {

				// Reached when nagCount is 2, 7, 12 and so on. At 7 both rules match, and this
				// banner shows only if the friends banner was already shown today.
				nagFriends.setVisibility(View.GONE);
				nagCreateEvent.setVisibility(View.VISIBLE);
				nagCreateEvent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View buttonView) {
						// The host must be a DrawerActivity here; the title, navigation mode and
						// up caret are set before the create form is shown.
						nagCreateEvent.setVisibility(View.GONE);

						((DrawerActivity) activity)
								.setActionBarTitle(getString(R.string.create_event));
						((DrawerActivity) activity).getActionBar()
								.setNavigationMode(
										ActionBar.NAVIGATION_MODE_STANDARD);
						((DrawerActivity) activity).displayUpCaret(true);

                        EventUtils.showCreateEventFragment(activity, "Banner");
					}
				});

				Preferences.get(LorsaTo.theApp.getContext())
						.setBannerEventLastDisplay(
								Calendar.getInstance().getTimeInMillis());

			}
			else {
				// default: show no banner
				nagFriends.setVisibility(View.GONE);
				nagCreateEvent.setVisibility(View.GONE);
			}
		}

		// The field is overwritten on each call, and onDestroyView unregisters whichever receiver
		// it currently holds.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				bannerLoginReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// login via nag banner
						nagFacebook.setVisibility(View.GONE);
					}

				}, new IntentFilter(BroadcastMessage.HT_LOGIN.toString()));
	}

	@Override
	public void onResume() {
		super.onResume();

		// Public, so the host can call it again to resync the drawer and title.
		resumeFragment();
	}

	public void resumeFragment() {
		String title = "";

		// SEARCH leaves the title empty, so the spinner title stays as it is. For NONE and
		// INTEREST, the drawer computes the title from the heading and subFilter.
		switch (filter) {
		case SEARCH:
			break;

		case INTERESTED_EVENTS:
			title = getString(R.string.menu_my_events);
			((EventActivity) activity).drawerLayout.selectItem(title);
			break;
		case NONE:
			title = ((EventActivity) activity).drawerLayout.selectItem(
					getString(R.string.menu_date), subFilter);
			break;

		case INTEREST:
			title = ((EventActivity) activity).drawerLayout.selectItem(
					getString(R.string.menu_interest), subFilter);
			break;

		case FRIENDS_EVENTS:
			title = getString(R.string.menu_friends_events_short);
			((EventActivity) activity).drawerLayout.selectItem(title);
			break;
		case POPULAR:
			title = getString(R.string.menu_popular_short);
			((EventActivity) activity).drawerLayout
					.selectItem(getString(R.string.menu_popular));

			break;
		default:
			break;
		}

		if (!title.isEmpty()) {
			((DrawerActivity) activity).swapSpinnerTitle(title);
		}

		// Paired with the unregister in onPause, so a login refreshes the list only while the
		// fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				loginMessageReceiver, new IntentFilter(BroadcastMessage.HT_LOGIN.toString()));
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in showBanner so the receiver does not outlive the views it
		// hides.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(bannerLoginReceiver);
		super.onDestroyView();
	}

	/**
	 * When activity is paused we need to unregister the
	 * {@link BroadcastReceiver}
	 * for login notifications.
	 */
	@Override
	public void onPause() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
		// unregister for Login
		localBroadcastManager.unregisterReceiver(loginMessageReceiver);

		if (adapter != null) {
			// Lets the adapter drop its rendered state while the fragment is not visible.
			adapter.flushRendered();
		}

		super.onPause();
	}

	/**
	 * Calls {@link #refreshList} when a login broadcast is received.
	 */
	private BroadcastReceiver loginMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList();
		}
	};

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Friends' events and my events offer neither search nor map.
		if (filter == Filter.FRIENDS_EVENTS
				|| filter == Filter.INTERESTED_EVENTS) {
			menu.findItem(R.id.action_bar_search).setVisible(false);
			menu.findItem(R.id.action_map).setVisible(false);
		}

		// The create-event action appears only on the my-events list.
		menu.findItem(R.id.action_create_event).setVisible(
				filter == Filter.INTERESTED_EVENTS);
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		// Only the field changes. Item clicks, the empty-pane choice, the menu and resume read the
		// new value on their next use, but the adapter was constructed with the value it had then.
		this.filter = filter;
	}

	public void notifyDataSetChanged() {
		if (adapter != null) {
			// Does nothing before onCreateView has built the adapter.
			adapter.notifyDataSetChanged();
		}
	}

	public void setSubFilter(String subFilter) {
		// Takes effect the next time resumeFragment runs.
		this.subFilter = subFilter;
	}
}
