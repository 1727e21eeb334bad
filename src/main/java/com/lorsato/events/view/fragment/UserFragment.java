/*
 * Shows another user's profile: their picture and name, a relation button, and four swipeable tabs
 * for events, friends, following and followers. onAttach builds the four tab fragments, three
 * friend adapters with their loaders, and the event adapter. onCreateView starts fetching the
 * user, then wires up the header and pager. When the user arrives, fillUser updates the header and
 * calls load on each friend adapter; each adapter's loader copies its list out of profileUser and
 * puts a count in its tab title. profileUser is shared by the loaders, the event data source and
 * the button logic, and stays null until the first fetch succeeds. Relation changes go through a
 * RelationManager, and its success callback fetches the user again.
 */
package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.toolbox.NetworkImageView;
import com.astuetz.PagerSlidingTabStrip;
import com.crashlytics.android.Crashlytics;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.EventListAdapter;
import com.lorsato.events.adapter.friends.FriendBaseAdapter;
import com.lorsato.events.adapter.friends.FriendLoader;
import com.lorsato.events.adapter.friends.FriendPaneAdapter;
import com.lorsato.events.api.API;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DataSourceProvider;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Relation;
import com.lorsato.events.model.User;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.RelationManager;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.layout.FlatButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class UserFragment extends Fragment implements DataSourceProvider {
	public static final String TAG = UserFragment.class.getSimpleName();
	
	private User profileUser;
	private API api = LorsaTo.theApp.getApi();
	private EventListAdapter ela;
	private FragmentActivity activity;
	/**
	 * Built when the field is initialised, with the logged-in user's id. Each successful relation
	 * change calls getProfileUser, so the button and lists are redrawn from fresh server data.
	 */
	private RelationManager man = new RelationManager(HTLoginManager.getInstance().getUserId(), new APIResponse<String>() {
		@Override public void onSuccess(String data) {
			getProfileUser();
		}
		@Override public void onError(Exception ex) {
			ex.printStackTrace();
		}
	});

	private Holder holder;
	
	View progress;
	/**
	 * adapters and loaders hold three entries, for tabs 1 to 3 (friends, following, followers).
	 * fragments and titles hold four, with index 0 for events, so tab i uses adapters[i - 1].
	 */
	FriendBaseAdapter adapters[];
	FriendLoader[] loaders;
	Fragment[] fragments;
	String[] titles;
	PagerSlidingTabStrip titleTabs;
	ViewPager pager;
	
	/**
	 * On success, stores the user, fills the header and lists, and refreshes the event adapter. On
	 * failure, shows an error dialog on the attached activity. fillUser touches holder and
	 * progress, which onCreateView assigns only after this request has been started.
	 */
	public void getProfileUser() {
		api.getUserInfo(getUserId(), new TaskHandler<User>() {
			@Override
			public void handleSuccess(User user) {
				profileUser = user;
				fillUser(user);
				if (ela != null) {
					ela.notifyDataSetChanged();
				}
			}
			@Override
			public void handleFailure(Exception ex) {
				Log.e(TAG, "Error parsing user object from server: ", ex);
				String title = activity.getResources().getString(R.string.error_load_user_title);
				String message = activity.getResources().getString(R.string.error_load_user_message);
				Utils.showErrorDialog(activity, title, message, null);
			}
		});
	}
	
	public String getUserId() {
		return getArguments().getString("userId");
	}
	
	/**
	 * Also hides the progress bar, and calls load on every friend adapter so each loader can read
	 * the lists of the newly stored profileUser.
	 */
	private void fillUser(User user) {
		((DrawerActivity)activity).setActionBarTitle(user.name);
		holder.name.setText(user.name);
		updateButton(holder.button);
		progress.setVisibility(View.GONE);
		if (ela != null) {
			ela.notifyDataSetChanged();
		}
		for (FriendBaseAdapter adapter : adapters) {
			adapter.load();
		}
	}
	
	/**
	 * The checks run in order and the first match decides the button: strict friend gives green
	 * "friends"; an invitation gives blue "accept"; a sent request gives neutral "requested";
	 * strictly following gives blue "add friend" if isLeading is also true, otherwise green
	 * "following"; any other case gives blue "follow".
	 */
	private void updateButton(FlatButton button) {
		boolean showButton = true;
		if (Relation.isStrictlyHTFriend(profileUser)) {
			button.setIcon(R.drawable.ic_check_white);
			button.enableIcon(true);
			button.setText(activity.getString(R.string.friends));
			button.setStyle(FlatButton.Style.GREEN);
		} else if (Relation.isFriendInviting(profileUser.relation)) {
			button.setIcon(R.drawable.ic_add_white);
			button.enableIcon(true);
			button.setText(activity.getString(R.string.accept_friend_request));
			button.setStyle(FlatButton.Style.BLUE);
		} else if (Relation.isFriendRequested(profileUser.relation)) {
			button.setIcon(R.drawable.ic_check_white);
			button.enableIcon(true);
			button.setText(activity.getString(R.string.friend_requested));
			button.setStyle(FlatButton.Style.NEUTRAL);
		} else if (Relation.isStrictlyFollowing(profileUser)) {
			if (Relation.isLeading(profileUser.relation)) {
				button.setIcon(R.drawable.ic_add_white);
				button.enableIcon(true);
				button.setText(activity.getString(R.string.add_friend));
				button.setStyle(FlatButton.Style.BLUE);
			} else {
				button.setIcon(R.drawable.ic_check_white);
				button.enableIcon(true);
				button.setText(activity.getString(R.string.following));
				button.setStyle(FlatButton.Style.GREEN);
			}
		} else {
			button.setIcon(R.drawable.ic_add_white);
			button.enableIcon(true);
			button.setText(activity.getString(R.string.follow));
			button.setStyle(FlatButton.Style.BLUE);
		}
		
		// Only Facebook users can change relations, and never with themselves
		if (!HTLoginManager.getInstance().isFacebookUser() || Relation.isSelf(profileUser.userId)) {
			showButton = false;
		}
		button.setVisibility(showButton ? View.VISIBLE : View.GONE);
	}
	
	public static UserFragment newInstance(final String userId) {
		UserFragment f = new UserFragment();
		Bundle args = new Bundle();
		args.putString("userId", userId);
		f.setArguments(args);
		return f;
	}
	
	/**
	 * Refreshes only profileUser and the events list; the header and friend tabs are left as they
	 * are, and a failure is only logged.
	 */
	public void updateEvents() {
		api.getUserInfo(getUserId(), new TaskHandler<User>() {
			@Override
			public void handleSuccess(User user) {
				profileUser = user;
				if (ela != null) {
					ela.notifyDataSetChanged();
				}
			}
			@Override
			public void handleFailure(Exception ex) {
				Log.e(TAG, "Error parsing user object from server: ", ex);
			}
		});
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws unless the host is a FragmentActivity; fillUser and onResume also cast
		// it to DrawerActivity.
		this.activity = (FragmentActivity) activity;
		// Runs here so the fragments, adapters and titles already exist when onCreateView builds
		// the pager that reads them.
		createFragments();
	}
	
	private void createFragments() {
		adapters = new FriendBaseAdapter[3];
		fragments = new Fragment[4]; // Events, Friends, Following & Followers

		titles = new String[] {activity.getString(R.string.events), activity.getString(R.string.friends),
				activity.getString(R.string.following), activity.getString(R.string.followers)};

		// Each loader copies one list from profileUser into the adapter's list and prefixes the
		// tab title with the count. Before the profile loads, or if that list is null, the title
		// stays unchanged and the adapter's list stays as load hands it over, empty.
		loaders = new FriendLoader[]{new FriendLoader() {

			@Override
			public void loadFriends(List<Person> friends, Runnable run) {
				if (profileUser != null && profileUser.friends != null) {
					friends.clear();
					friends.addAll(profileUser.friends);
					
					// For example, with 12 friends the tab title becomes "(" plus the badge
					// display of 12 plus ") " followed by the friends label.
					titles[1] = "(" + Utils.getBadgeDisplay(friends.size()) + ") " + activity.getString(R.string.friends);
					if (titleTabs != null) {
						// Giving the strip the pager again makes it rebuild its tabs from
						// getPageTitle, which picks up the changed titles entry.
						titleTabs.setViewPager(pager);
						titleTabs.invalidate();
					}
				}
				
			}
			
		}, new FriendLoader() {

			@Override
			public void loadFriends(List<Person> friends, Runnable run) {
				if (profileUser != null && profileUser.following != null) {
					friends.clear();
					friends.addAll(profileUser.following);

					titles[2] = "(" + Utils.getBadgeDisplay(friends.size()) + ") " + activity.getString(R.string.following);
					if (titleTabs != null) {
						titleTabs.setViewPager(pager);
						titleTabs.invalidate();
					}
				}
				
			}
			
		}, new FriendLoader() {

			@Override
			public void loadFriends(List<Person> friends, Runnable run) {
				if (profileUser != null && profileUser.followers != null) {
					friends.clear();
					friends.addAll(profileUser.followers);

					titles[3] = "(" + Utils.getBadgeDisplay(friends.size()) + ") " + activity.getString(R.string.followers);
					if (titleTabs != null) {
						titleTabs.setViewPager(pager);
						titleTabs.invalidate();
					}
				}
				
			}
			
		}};

		fragments[0] = createEventListFragment();
		for (int i = 1; i < 4; i++) {
			// Copying i - 1 into a final local lets the anonymous classes capture it; tab 2
			// (following), for example, uses adapters[1] and loaders[1].
			final int j = i - 1;
			adapters[j] = new FriendPaneAdapter(activity, loaders[j], new Runnable() {
				@Override
				public void run() {
					adapters[j].notifyDataSetChanged();
				}
			}).setGroup(FriendPaneAdapter.SUGGESTED);
			
			fragments[i] = new ListFragment() {
				@Override
				public void onListItemClick(ListView l, View v, int position, long id)
				{	
					// Tapping a person opens that person's own profile in a new UserFragment.
					EventUtils.showUserFragment(activity, adapters[j].getItem(position).userId);
				}
			};
			
			((ListFragment) fragments[i]).setListAdapter(adapters[j]);
		}
	}

	private Fragment createEventListFragment() {
		ListFragment events = new ListFragment() {
			@Override
			public void onListItemClick(ListView l, View v, int position, long id)	{
				// Logs the click position and list sizes to Crashlytics before the lookup, so a
				// later failure report carries them.
				String msg = String.format(Locale.US, "User pane (%s) event click. Position %d. %d events. %d headers", getUserId(), position, getDataSource(Filter.NONE).size(), ela.getCount());
				Crashlytics.log(Log.DEBUG, TAG, msg);
				try {
					Event card = ela.getItem(position);
					EventUtils.showDetailsFragment(activity, card.eventId, "userPane");
				} catch (ArrayIndexOutOfBoundsException ex) {
					ex.printStackTrace();
					Crashlytics.logException(ex);
				}
			}
			
			@Override
			public void onViewCreated(View view, Bundle savedInstanceState) {
				super.onViewCreated(view, savedInstanceState);
				// The list view is only available once the fragment's view exists, so the adapter
				// receives it here rather than at construction.
				ela.setListView(getListView());
			}
			
		};

		// Passes this fragment as the data source, so the event cards come from getDataSource and
		// stay empty until profileUser is set.
		ela = new EventListAdapter(activity, R.layout.event_card, Filter.USER, "User Pane", this, null, null, null) {
			@Override
			public void notifyDataSetChanged() {
				super.notifyDataSetChanged();
				// Each refresh also rewrites the events tab title with the adapter's current count
				// and redraws the tabs.
				titles[0] = "(" + Utils.getBadgeDisplay(getCount()) + ") " + getString(R.string.events);
				if (titleTabs != null) {
					titleTabs.setViewPager(pager);
					titleTabs.invalidate();
				}
			}
		};
		events.setListAdapter(ela);
		return events;
	}

	@Override
	public List<Event> getDataSource(Filter filter) {
		// Hands back profileUser's own event list, or a new empty list while the profile has not
		// loaded.
		return profileUser != null ? profileUser.events : new ArrayList<Event>();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		TrackingHelper.trackViewedPane("User Pane", null);
		super.onCreate(savedInstanceState);
	}

	@Override
	public List<Event> refreshSource(Filter filter, ArrayAdapter<Event> adapter) {
		// Fetches nothing; it only notifies the given adapter and returns the current list.
		adapter.notifyDataSetChanged();
		return getDataSource(filter);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		// The fetch is started before the views below are found, so the handler relies on holder
		// and progress being set by the time it runs.
		getProfileUser();	
	
		holder = new Holder();
		// Create root view
		View rootView = inflater.inflate(R.layout.user_list_layout, parent, false);
		holder.pic = (NetworkImageView) rootView.findViewById(R.id.user_profpic);
		holder.name = (TextView) rootView.findViewById(R.id.user_name);
		holder.button = (FlatButton) rootView.findViewById(R.id.user_friendfollow);
		holder.button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick((FlatButton)v);
			}
		});
		rootView.setTag(holder);

		progress = rootView.findViewById(R.id.progress_bar);
		
		loadPicture();
		pager = (ViewPager) rootView.findViewById(R.id.list_pager);
		titleTabs = (PagerSlidingTabStrip) rootView.findViewById(R.id.sliding_tab);
		loadLists();
		
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		activity.invalidateOptionsMenu();
		
		// Restores standard navigation in case another pane switched the action bar to a different
		// mode; the title is set only once a profile is loaded.
		activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		if (profileUser != null) {
			((DrawerActivity)activity).setActionBarTitle(profileUser.name);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (ela != null) {
			// Releases the event adapter's rendered state while the pane is not visible.
			ela.flushRendered();
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
		menu.findItem(R.id.action_bar_addFriends).setVisible(false);
		menu.findItem(R.id.action_bar_share).setVisible(false);
	}

	/**
	 * Changes the button at once, without waiting for the server. The RelationManager's success
	 * callback later fetches the user again, and updateButton then sets the final state. Removing
	 * a friend first asks for confirmation. Nothing happens until the profile has loaded.
	 */
	private void onButtonClick(FlatButton button) {
		if (profileUser == null) {
			return;
		}
		if (Relation.isStrictlyHTFriend(profileUser)) {
			showAreYouSure(profileUser.name, button);
			return;
		}
		
		if (Relation.isFriendInviting(profileUser.relation)) {
			man.requestFriend(profileUser.userId);
			button.setIcon(R.drawable.ic_check_white);
			button.enableIcon(true);
			button.setText(activity.getString(R.string.friends));
			button.setStyle(FlatButton.Style.GREEN);
		} else if (Relation.isFollowing(profileUser.relation)) {
			// When the user is followed and isLeading is true, a tap sends a friend request;
			// otherwise it unfollows.
			if (Relation.isLeading(profileUser.relation)) {
				man.friend(profileUser.userId);
				button.setIcon(R.drawable.ic_check_white);
				button.enableIcon(true);
				button.setText(activity.getString(R.string.friend_requested));
				button.setStyle(FlatButton.Style.GREEN);
				
                TrackingHelper.trackInviteFriends("profile", 1, false);
			} else {
				TrackingHelper.trackPaneAction("User Pane", "Unfollow", null, null);
				man.unFollow(profileUser.userId);
				button.setIcon(R.drawable.ic_add_white);
				button.enableIcon(true);
				button.setText(activity.getString(R.string.follow));
				button.setStyle(FlatButton.Style.BLUE);
			}
		} else {
			TrackingHelper.trackPaneAction("User Pane", "follow", null, null);
			man.follow(profileUser.userId);
			button.setIcon(R.drawable.ic_check_white);
			button.enableIcon(true);
			button.setText(activity.getString(R.string.following));
			button.setStyle(FlatButton.Style.GREEN);
		}
	}
	
	private void loadPicture() {
		// Asks for the picture at size 400. If safeNullCheck rejects the URL, the image view is
		// left unset.
		String profURL = api.getPersonProfileImageUrl(getUserId(), 400, true);
		if (Utils.safeNullCheck(profURL)) {
			// Starts the download at high priority before the view asks the same loader for the
			// URL.
			NetworkManager.getInstance(activity).getImageLoader().preload(profURL, Request.Priority.HIGH);
			
			holder.pic.setImageUrl(profURL, NetworkManager.getInstance(activity).getImageLoader());
			holder.pic.setErrorImageResId(R.drawable.nullprofpic);
			holder.pic.setDefaultImageResId(R.drawable.nullprofpic);
		}
	}

	private void loadLists() {
		// Set adapter for swipe view
		pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return 4;
			}
			@Override
			public CharSequence getPageTitle(int position) {
				return titles[position];
			}
			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}
		});

		// Assign the ViewPager to the tab strip
		titleTabs.setViewPager(pager);
		titleTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// Page 0 is the events list, which refreshes itself; page n maps to adapters[n -
				// 1], so a swipe to a friend tab redraws its list.
				if (position != 0) {
					adapters[position-1].notifyDataSetChanged();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	private void showAreYouSure(String username, final FlatButton button) {
		// When safeNullCheck rejects the name, a generic label is shown in the message.
		if (!Utils.safeNullCheck(username)) {
			username = activity.getResources().getString(R.string.generic_person);
		}
		
		String confirmationFormat = activity.getResources().getString(R.string.remove_friend_confirmation);
		String message = String.format(confirmationFormat, username);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false)
				.setTitle(R.string.remove_friend_title)
				.setMessage(message)
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				}).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						button.setIcon(R.drawable.ic_add_white);
						button.enableIcon(true);
						button.setText(activity.getString(R.string.add_friend));
						button.setStyle(FlatButton.Style.BLUE);
						// The button is flipped first, then the removal is sent; the
						// RelationManager callback fetches the user again after it succeeds.
						man.unFriend(profileUser.userId);
						if (ela != null) {
							ela.notifyDataSetChanged();
						}
					}
				});
		
		builder.create().show();
	}
	
	/**
	 * Keeps the header views found in onCreateView so that fillUser and loadPicture can update
	 * them without searching the layout again.
	 */
	private static class Holder {
		NetworkImageView pic;
		TextView name;
		FlatButton button;
	}
}
