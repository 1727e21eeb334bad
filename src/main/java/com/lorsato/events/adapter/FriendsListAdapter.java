/*
 * Backs a sticky-header friend picker whose rows are four fixed group entries followed by people:
 * suggested friends first, then phone contacts, then all other friends. The constructor starts a
 * chain of loads: suggested friends arrive, then contacts are appended, or appended later when a
 * CONTACTS_LOADED broadcast reaches the registered receiver, then all friends are appended. This
 * keeps the list order in step with the header ranges that getHeaderId works out from the counts.
 * Each load updates both the shown list mFriends and the unfiltered source mFriendsInitial. The
 * filter swaps mFriends for search results and rebuilds it from the source when the search is
 * cleared.
 */
package com.lorsato.events.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.API;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.interfaces.FriendsCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.model.handler.FriendsHandler;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.fragment.FriendsListFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FriendsListAdapter extends ArrayAdapter<Person> implements Filterable, StickyListHeadersAdapter {
	
	private final static String TAG = FriendsListAdapter.class.getSimpleName();
	
	public List<Group> mGroups = new ArrayList<Group>(4);
	/**
	 * Rows shown after the groups, in order: suggested friends, then contacts, then all friends;
	 * during a search it holds only the results.
	 */
	public List<Person> mFriends = new ArrayList<Person>(75);
	//User IDs of suggested Facebook friends who are neither contacts nor LorsaTo members
	public List<String> mStrictlyFBFriends = new ArrayList<String>();
	/**
	 * Unfiltered source of every loaded person, in the same order as mFriends; searches read it
	 * and clearing a search copies it back.
	 */
	private List<Person> mFriendsInitial = new ArrayList<Person>(135);
	/**
	 * Number of leading suggested rows in mFriends; getView and getHeaderId measure row ranges
	 * with it, so it must always match the list currently shown.
	 */
	private int suggestedFriendsCount = 0;
	private int suggestedFriendsInitialCount = 0;
	/**
	 * Number of contact rows that follow the suggested ones; zero while a search is shown.
	 */
	private int contactsCount = 0;
	private int contactsInitialCount = 0;
	
	private Context mContext;
	private int textViewResourceID;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private API api = LorsaTo.theApp.getApi();
	private final FriendsListFragment fragment;

	/**
	 * Each person bound by getView is added here, so the set grows as rows scroll into view and is
	 * never cleared by this adapter.
	 */
	HashSet<Person> rendered;

	public FriendsListAdapter(Context context, int textViewResourceId, FriendsListFragment fragment) {
		super(context, textViewResourceId);
		mContext = context;
		mImageLoader = NetworkManager.getInstance(context).getImageLoader();
		textViewResourceID = textViewResourceId;
		this.fragment = fragment;
		rendered = new HashSet<Person>();

		// The context must be an Activity, otherwise this cast throws.
		inflater = ((Activity) mContext).getLayoutInflater();
		initializeGroups();
		loadFriends();
		loadSuggestedFriends();
	}
	
	private void initializeGroups() {
		mGroups.add( new Group(Group.ALL, mContext.getResources().getString(R.string.includeFriends_all), R.drawable.icon_group_all));
		mGroups.add( new Group(Group.LOCAL,mContext.getResources().getString(R.string.includeFriends_local), R.drawable.icon_group_local));
		mGroups.add( new Group(Group.LORSATO,mContext.getResources().getString(R.string.includeFriends_lorsato), R.drawable.icon_group_lorsato));
		mGroups.add(new Group(Group.SUGGESTED, mContext.getResources().getString(R.string.includeFriends_suggested), R.drawable.icon_group_suggested));
	}
	
	public void loadFriends() {
		UserHandler.getFriendsInBackground(false, new FriendsCallback() {
			@Override
			public void done(List<Friend> friends, Exception e) {
				if(e == null) {
					if (friends != null) {
						mFriends = new ArrayList<Person>(friends);
						// These people fill the suggested range, the only rows that get a profile
						// picture.
						suggestedFriendsCount = friends.size();
						notifyDataSetChanged();
						mFriendsInitial = new ArrayList<Person>(friends);
						//clone list (shallow)
						suggestedFriendsInitialCount = friends.size();
					}
				}
				// Runs even when the fetch failed or returned null, so contacts and all friends
				// still load.
				loadContacts();
			}
		});
	}

	private void loadSuggestedFriends() {
		if(HTLoginManager.getInstance().isFacebookUser()) {
			FriendsHandler.getInstance().retrieveSuggestedFriends(new TaskHandler<List<Friend>>() {
				@Override
				public void handleFailure(Exception ex) {
					Log.e(TAG, "Unable to retrieve Suggested Friends...", ex);
				}

				@Override
				public void handleSuccess(List<Friend> data) {
					// Only user IDs are collected; nothing is added to mFriends, so these friends
					// get no rows here.
					for(Friend f : data) {
						// Only friends who have no contact name and are not LorsaTo members are
						// kept, and only their user IDs are stored.
						if((f.contactname == null || f.contactname.equals("")) && !f.lorsatoMember) {
							mStrictlyFBFriends.add(f.userId);
						}
					}

					notifyDataSetChanged();
				}
			});
		}
	}
	
	private void loadAllFriends() {
		UserHandler.getAllFriendsInBackground(false, new FriendsCallback() {
			@Override
			public void done(List<Friend> friends, Exception e) {
				// Errors are not checked; a null list simply adds nothing.
				if (friends != null) {
					// While a search is shown (groups hidden), mFriends holds its results and only
					// the unfiltered source takes the new people.
					if (!mGroups.isEmpty()) {
						// Appended after the contacts, so these rows fall in the last header range
						// (header 4).
						mFriends.addAll(friends);
					}
					notifyDataSetChanged();
					mFriendsInitial.addAll(friends);
				}
			}
		}); 
	}
	
	public void loadContacts() {
		// If contacts are not ready, nothing is added yet and loadAllFriends waits too, keeping
		// contacts ahead of all friends in the list.
		if(ContactHandler.getInstance().isDoneLoading()) {
			List<Contact> contacts = ContactHandler.getInstance().getContacts();
			// Only the source takes them while a search is shown, as in loadAllFriends.
			if (!mGroups.isEmpty()) {
				mFriends.addAll(contacts);
				contactsCount = contacts.size();
			}
			notifyDataSetChanged();
			mFriendsInitial.addAll(contacts);
			contactsInitialCount = contacts.size();
			// Started only after contacts are added, so all friends land behind them.
			loadAllFriends();
		}
		else {
			// The handler broadcasts when loading ends; contactsLoadedReceiver then calls
			// loadContacts again, which takes the branch above, but only while the receiver is
			// registered.
			ContactHandler.getInstance().broadcastWhenDone(true);
		}
	}
	
	private BroadcastReceiver contactsLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadContacts();
		}
	};
	
	@Override
	public int getCount() {
		// Group rows are counted too, so adapter positions are offset by mGroups.size(); this is 4
		// normally and 0 during a search.
		return mGroups.size()+mFriends.size();
	}
	
	@Override
	public View getView(final int position, View rowview, ViewGroup parent) {
		final ItemHolder holder;
		// Recycled rows may have shown a group or a person, so both branches below set every
		// visibility they rely on.
		if (rowview == null) {
			rowview = inflater.inflate(textViewResourceID, parent, false);
			holder = new ItemHolder();
			holder.icon = (NetworkImageView) rowview.findViewById(R.id.friendsList_profpic);
			holder.groupIcon = (ImageView) rowview.findViewById(R.id.friendsList_groupicon);
			holder.name = (TextView) rowview.findViewById(R.id.friendsList_friendname);
			holder.check = (ImageView) rowview.findViewById(R.id.friendsList_checkmark);
			holder.outer = (RelativeLayout) rowview.findViewById(R.id.friendsList_outer_box);
			holder.icon.setDefaultImageResId(R.drawable.event_box_default_image);
			rowview.setTag(holder);
		}
		else {
			holder = (ItemHolder) rowview.getTag();
		}
		// set holder values
		if(position < mGroups.size()) {
			Group g = mGroups.get(position);
			holder.name.setText(g.name);
			// Tagging the name view with the Group or Person lets code holding the row reach its
			// item.
			holder.name.setTag(g);
			// INVISIBLE rather than GONE keeps the picture's space, so group names line up with
			// person names.
			holder.icon.setVisibility(View.INVISIBLE);
			holder.icon.setErrorImageResId(R.drawable.nullprofpic);
			holder.groupIcon.setImageResource(g.iconRessource);
			holder.groupIcon.setVisibility(View.VISIBLE);
			if(fragment.selectedGroups.contains(g)) {holder.check.setVisibility(View.VISIBLE);}
			else {holder.check.setVisibility(View.GONE);}
		} else {
			Person friend = mFriends.get(position-mGroups.size());
			// Each bind stamps the person with the current time and records it in rendered.
			friend.timeStamp = System.currentTimeMillis();
			rendered.add(friend);
			holder.outer.setTag(holder);
			holder.name.setText(friend.name);
			holder.name.setTag(friend);
			holder.groupIcon.setVisibility(View.INVISIBLE);
			if(fragment.selectedPersons.contains(friend)) {holder.check.setVisibility(View.VISIBLE);}
			else {holder.check.setVisibility(View.GONE);} 
			// Suggested friends occupy positions mGroups.size() through
			// mGroups.size()+suggestedFriendsCount-1; only they load a picture, and the others
			// hide the view entirely.
			if(position < suggestedFriendsCount+mGroups.size()) {
				holder.icon.setVisibility(View.VISIBLE);
				String profURL = api.getPersonProfileImageUrl(friend.userId, 100);
				if (Utils.safeNullCheck(profURL)) {
					holder.icon.setImageUrl(profURL, mImageLoader);
				}
			}
			else {
				holder.icon.setVisibility(View.GONE);
			}
		}
		return rowview;
	}

	@Override
	public Filter getFilter() {
		// The filter runs on its own thread, so it searches a copy of the source and its count
		// taken here, on the UI thread that the loads change them on.
		final List<Person> source = new ArrayList<Person>(mFriendsInitial);
		final int suggestedSource = suggestedFriendsInitialCount;
	    return new Filter() {
	        /** The suggested count of the results, set on publishing, where getView reads it. */
	        class SearchResults extends FilterResults {
	        	int suggestedFriends;
	        }

	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) {
	        	if(results == null) {
	        		//clears search string
	        		mGroups.clear();
	        		initializeGroups();
	        		mFriends = new ArrayList<Person>(mFriendsInitial); // a copy, so the loads add to each once
	        		suggestedFriendsCount = suggestedFriendsInitialCount;
	        		contactsCount = contactsInitialCount;
	        	}
	        	else {
	        		mGroups.clear();
	        		mFriends = (List<Person>) results.values;
	        		// The list and its suggested count are swapped together; with contactsCount
	        		// set to 0, every non-suggested result gets the Facebook friends header.
	        		suggestedFriendsCount = ((SearchResults) results).suggestedFriends;
	        		contactsCount = 0;
	        	}
	        	notifyDataSetChanged();
	        }

	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) {
	            SearchResults results = new SearchResults();
	            // we ignore whitespace
	            if (!Utils.safeNullCheck(constraint.toString().trim())) {
	            	results = null;
	            }
	            else {
		            String search = constraint.toString().toLowerCase();
		            List<Person> searchedFriends = new ArrayList<Person>(source.size());
		            for(int i = 0; i < source.size(); i++) {
		            	// A person matches when any space-separated word of the lowercased name
		            	// starts with the lowercased query. For "Anna Maria Lopez" and "ma",
		            	// "maria" matches; break adds the person once even if several words match.
		            	String[] fullname = source.get(i).name.toLowerCase().split(" ");
		            	for(String n : fullname) {
		            		if(n.startsWith(search)) {
		            			// The source keeps suggested friends first, so results keep them
		            			// first too, and counting the matches with index below
		            			// suggestedSource gives the new suggested range.
		            			if(i < suggestedSource) results.suggestedFriends++;
		            			searchedFriends.add(source.get(i));
		            			break;
		            		}
		            	}
		            }
		            
	                results.values = searchedFriends;
	                results.count = searchedFriends.size();
	            }
	            return results;
	        }
	    };
	}
	
	@Override
	public View getHeaderView(int position, View headerView, ViewGroup parent) {
		HeaderHolder holder;
		if (headerView == null) {
			headerView = inflater.inflate(R.layout.list_header_simple, parent, false);
			holder = new HeaderHolder();
			holder.text = (TextView) headerView.findViewById(R.id.headertext);
			headerView.setTag(holder);
		}
		else {
			holder = (HeaderHolder)headerView.getTag();
		}
		// set holder values
		long hid = getHeaderId(position);
		if(hid == 1l) {holder.text.setText(R.string.inviteFriends_groups);}
		else if(hid == 2l) {holder.text.setText(R.string.inviteFriends_suggested_friends);}
		else if(hid == 3l) {holder.text.setText(R.string.inviteFriends_contacts);}
		else {holder.text.setText(R.string.inviteFriends_facebook_friends);}
		return headerView;
	}

	@Override
	public long getHeaderId(int position) {
		if(position < mGroups.size()) return 1l;
		else if(position < suggestedFriendsCount+mGroups.size()) return 2l;
		else if(position < suggestedFriendsCount+mGroups.size()+contactsCount) return 3l;
		else return 4l;
	}
	
	/**
	 * Must be registered while contacts may still be loading, or the broadcast requested in
	 * loadContacts goes unheard; pair it with unregisterContactsLoadedReceiver.
	 */
	public void registerContactsLoadedReceiver(Context c) {
		LocalBroadcastManager.getInstance(c).registerReceiver(contactsLoadedReceiver, new IntentFilter(ContactHandler.CONTACTS_LOADED));
	}
	
	public void unregisterContactsLoadedReceiver(Context c) {
		LocalBroadcastManager.getInstance(c).unregisterReceiver(contactsLoadedReceiver);
	}
	
	public static class ItemHolder {
		public NetworkImageView icon;
		public ImageView groupIcon;
		public TextView name;
		public ImageView check;
		public RelativeLayout outer;
	}
	
	/**
	 * An entry of the group rows; id is one of the constants below, and the fragment's
	 * selectedGroups is checked against these instances.
	 */
	public static class Group {
		public static final int ALL = 1;
		public static final int LOCAL = 2;
		public static final int LORSATO = 3;
		public static final int SUGGESTED = 4;
		
		public int id;
		public String name;
		public int iconRessource;
		
		public Group(int i, String name, int ressource) {id = i; this.name = name; iconRessource = ressource;}
	}

	private class HeaderHolder {
		TextView text;
	}

	/**
	 * Returns the adapter's own set, not a copy, so later getView calls keep adding to it.
	 */
	public HashSet<Person> getRendered() {
		return rendered;
	}
}
