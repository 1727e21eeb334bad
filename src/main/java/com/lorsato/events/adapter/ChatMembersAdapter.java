/*
 * Backs a sectioned list for picking chat members with sticky headers. Its rows are, in order: the
 * chat creator at position 0, the fragment's current members, four fixed groups, and then
 * mFriends. The friends part is itself three runs: friends, contacts and all friends, with
 * suggestedFriendsCount and contactsCount marking where each run ends. Loading is chained: the
 * friends load calls loadContacts, which either appends contacts and then starts the all-friends
 * load, or waits for a broadcast that calls loadContacts again. A search swaps mFriends for
 * matching people and empties mGroups, which hides the groups section. The load methods check
 * mGroups to know a search is showing, and a blank query restores everything from mFriendsInitial.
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
import com.lorsato.events.view.fragment.ChatMembersFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ChatMembersAdapter extends ArrayAdapter<Person> implements Filterable, StickyListHeadersAdapter {

	private static final String TAG = ChatMembersAdapter.class.getSimpleName();
	
	private Context mContext;
	/**
	 * Emptied while a search result is shown and refilled on a blank query. Its emptiness is the
	 * signal that loadAllFriends and loadContacts read.
	 */
	public List<Group> mGroups = new ArrayList<Group>(4);
	public List<Person> mFriends = new ArrayList<Person>(75); // normal friends & contacts
	/**
	 * User ids of suggested friends that have no contact name and are not LorsaTo members. It is
	 * filled only for Facebook users.
	 */
	public List<String> mStrictlyFBFriends = new ArrayList<String>();

	/**
	 * The unfiltered people list, in the same section order as mFriends, from which both searches
	 * and the restore after a blank query are taken.
	 */
	private List<Person> mFriendsInitial = new ArrayList<Person>(135);
	
	private int textViewResourceID;
	
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private final ChatMembersFragment fragment;
	
	/**
	 * The number of leading entries of mFriends that belong to the suggested section. The
	 * "Initial" twins hold the same values for mFriendsInitial.
	 */
	private int suggestedFriendsCount = 0;
	private int suggestedFriendsInitialCount = 0;
	private int contactsCount = 0;
	private int contactsInitialCount = 0;
	
	private API api = LorsaTo.theApp.getApi();

	/**
	 * Every person bound in the friends section since construction, each stamped with the time it
	 * was last drawn. It is exposed through getRendered.
	 */
	HashSet<Person> rendered;

	public ChatMembersAdapter(Context context, int textViewResourceID, ChatMembersFragment fragment) {
		super(context, textViewResourceID);

		this.mContext = context;
		mImageLoader = NetworkManager.getInstance(context).getImageLoader();

		this.textViewResourceID = textViewResourceID;

		this.fragment = fragment;
		
		rendered = new HashSet<Person>();

		inflater = ((Activity)mContext).getLayoutInflater();

		// The groups must exist before any load finishes, because the load callbacks treat an
		// empty mGroups as a search being shown.
		initializeGroups();
		loadFriends();
		loadSuggestedFriends();
	}
	
	private void initializeGroups() {
		mGroups.add(new Group(Group.ALL, mContext.getResources().getString(R.string.includeFriends_all), R.drawable.icon_group_all));
		mGroups.add(new Group(Group.LOCAL, mContext.getResources().getString(R.string.includeFriends_local), R.drawable.icon_group_local));
		mGroups.add(new Group(Group.LORSATO, mContext.getResources().getString(R.string.includeFriends_lorsato), R.drawable.icon_group_lorsato));
		mGroups.add(new Group(Group.SUGGESTED, mContext.getResources().getString(R.string.includeFriends_suggested), R.drawable.icon_group_suggested));
	}

	/**
	 * On success, replaces mFriends with the fetched friends minus those already in
	 * fragment.mMembers, and records their count as the suggested section. loadContacts runs
	 * whether or not the fetch failed, so contacts still load after an error, and in that case the
	 * suggested count stays 0.
	 */
	public void loadFriends() {
		UserHandler.getFriendsInBackground(false, new FriendsCallback() {
			@Override
			public void done(List<Friend> objects, Exception e) {
				if(e == null && objects != null) {
					mFriends = new ArrayList<Person>(objects);
					mFriends.removeAll(fragment.mMembers);
					
					suggestedFriendsCount = mFriends.size();

					notifyDataSetChanged();

					// The initial copy is taken after filtering, so it also excludes current
					// members.
					mFriendsInitial = new ArrayList<Person>(mFriends);
					suggestedFriendsInitialCount = mFriends.size();
				}
				
				loadContacts();
			}
		});
	}

    private void loadSuggestedFriends() {
        if (HTLoginManager.getInstance().isFacebookUser()) {
            FriendsHandler.getInstance().retrieveSuggestedFriends(new TaskHandler<List<Friend>>() {
                @Override
                public void handleFailure(Exception e) {
                    Log.e(TAG, "Unable to retrieve Suggested Friends...", e);
                }

                @Override
                public void handleSuccess(List<Friend> data) {
                	// Keep only friends that are neither contacts nor LorsaTo members
                    for (Friend f : data) {
                        // An empty or null contact name counts as no contact.
                        if ((f.contactname == null || f.contactname.equals(""))
                        		&& !f.lorsatoMember) {
                        	mStrictlyFBFriends.add(f.userId);
                        }
                    }
                    
                    notifyDataSetChanged();
                }
            });
        }
    }

	/**
	 * Reaches loadContacts only while it is registered through registerContactsLoadedReceiver.
	 */
	private BroadcastReceiver contactsLoadedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadContacts();
		}
	};

	/**
	 * Appends after the contacts, so these people fall past both counts and show under the last
	 * header. Unlike loadFriends, the list is appended even when an exception is passed, as long
	 * as objects is not null.
	 */
	private void loadAllFriends() {
		UserHandler.getAllFriendsInBackground(false, new FriendsCallback() {
			@Override
			public void done(List<Friend> objects, Exception e) {
				if(objects != null) {
					// While a search is shown (groups hidden), mFriends holds its results and only
					// the unfiltered source takes the new people.
					if (!mGroups.isEmpty()) {
						mFriends.addAll(objects);
						mFriends.removeAll(fragment.mMembers);
					}

					notifyDataSetChanged();
					
					mFriendsInitial.addAll(objects);
					mFriendsInitial.removeAll(fragment.mMembers);
				}
			}
		});
	}

	/**
	 * Appends contacts right after the friends, which is why contactsCount is counted from the end
	 * of the suggested section. If contacts are not ready yet, ContactHandler is asked to
	 * broadcast when they are, and the all-friends load waits for that second call.
	 */
	public void loadContacts() {
		// Load contacts if they're finished loading ...
		if (ContactHandler.getInstance().isDoneLoading()) {
			List<Contact> contacts = ContactHandler.getInstance().getContacts();
			
			// Only the source takes them while a search is shown, as in loadAllFriends.
			if (!mGroups.isEmpty()) {
				// Contacts are not filtered against fragment.mMembers here, unlike both friend
				// loads.
				mFriends.addAll(contacts);
				
				contactsCount = contacts.size();
			}

			notifyDataSetChanged();
			
			mFriendsInitial.addAll(contacts);
			contactsInitialCount = contacts.size();
			
			loadAllFriends();
		} else {
			// Tell us when to load contacts ...
			ContactHandler.getInstance().broadcastWhenDone(true);
		}		
	}

	/**
	 * Position 0 is the chat creator row, which cannot be selected. Every other row can.
	 */
	@Override
	public boolean isEnabled(int position) {
		if(position == 0) {
			return false;
		} else {
			return true;
		}
	}

	@Override
	public int getCount() {
		// The leading 1 is the creator row, shown even when fragment.chatCreator is null.
		return 1 + fragment.mMembers.size() + mGroups.size() + mFriends.size();
	}

	@Override
	public View getView(final int position, View rowview, ViewGroup parent) {
		final ItemHolder viewHolder;
		
		if(rowview == null) {
			rowview = inflater.inflate(textViewResourceID, parent,false);
			viewHolder = new ItemHolder();
			viewHolder.icon = (NetworkImageView) rowview.findViewById(R.id.friendsList_profpic);
			viewHolder.groupIcon = (ImageView) rowview.findViewById(R.id.friendsList_groupicon);
			viewHolder.name = (TextView) rowview.findViewById(R.id.friendsList_friendname);
			viewHolder.check = (ImageView) rowview.findViewById(R.id.friendsList_checkmark);
			viewHolder.outer = (RelativeLayout) rowview.findViewById(R.id.friendsList_outer_box);
			viewHolder.icon.setDefaultImageResId(R.drawable.event_box_default_image);
			rowview.setTag(viewHolder);
		} else {
			viewHolder = (ItemHolder) rowview.getTag();
		}

		// Position 0 is filled only when a creator is known, otherwise the row keeps whatever the
		// recycled view held.
		if(position == 0) {
			if (fragment.chatCreator != null) {
				viewHolder.name.setText(fragment.chatCreator.name);
				viewHolder.icon.setImageUrl(api.getPersonProfileImageUrl(fragment.chatCreator.userId, 100), mImageLoader);
				viewHolder.icon.setVisibility(View.VISIBLE);
				viewHolder.groupIcon.setVisibility(View.INVISIBLE);
				viewHolder.check.setVisibility(View.GONE);
				viewHolder.outer.setTag(viewHolder);
			}
		} else if (position < fragment.mMembers.size() + 1) {
			Person p = fragment.mMembers.get(position - 1);
			viewHolder.name.setText(p.name);
			// The name view's tag carries the row's Person or Group, so code holding the row can
			// tell what was tapped.
			viewHolder.name.setTag(p);
			viewHolder.groupIcon.setVisibility(View.INVISIBLE);
			if(Utils.safeNullCheck(p.userId)) {
				viewHolder.icon.setImageUrl(api.getPersonProfileImageUrl(p.userId, 100), mImageLoader);
				viewHolder.icon.setVisibility(View.VISIBLE);
			} else {
				viewHolder.icon.setVisibility(View.GONE);
			}
			if(fragment.selectedMembers.contains(p)) {
				viewHolder.check.setVisibility(View.VISIBLE);
			} else {
				viewHolder.check.setVisibility(View.GONE);
			}
		} else if (position < mGroups.size() + fragment.mMembers.size() + 1) {
			Group g = mGroups.get(position - fragment.mMembers.size() - 1);
			viewHolder.name.setText(g.name);
			viewHolder.name.setTag(g);
			viewHolder.icon.setVisibility(View.INVISIBLE);
			viewHolder.icon.setErrorImageResId(R.drawable.nullprofpic);
			viewHolder.groupIcon.setImageResource(g.iconRessource);
			viewHolder.groupIcon.setVisibility(View.VISIBLE);
			if(fragment.selectedGroups.contains(g)) {
				viewHolder.check.setVisibility(View.VISIBLE);
			} else {
				viewHolder.check.setVisibility(View.GONE);
			}
		} else {
			Person p = mFriends.get(position - mGroups.size() - fragment.mMembers.size() - 1);
			// The stamp and set entry are written on every bind, including when a row scrolls back
			// into view.
			p.timeStamp = System.currentTimeMillis();
			rendered.add(p);
			viewHolder.outer.setTag(viewHolder);
			viewHolder.name.setText(p.name);
			
			viewHolder.name.setTag(p);
			viewHolder.groupIcon.setVisibility(View.INVISIBLE);
			if(fragment.selectedPersons.contains(p)) {
				viewHolder.check.setVisibility(View.VISIBLE);
			} else {
				viewHolder.check.setVisibility(View.GONE);
			}

			// Only the suggested section loads profile pictures; contact rows and the rest hide
			// the icon.
			if(position < suggestedFriendsCount + mGroups.size() + fragment.mMembers.size() + 1) {
				viewHolder.icon.setVisibility(View.VISIBLE);

				String profURL = api.getPersonProfileImageUrl(p.userId, 100);
				if (Utils.safeNullCheck(profURL)) {
					viewHolder.icon.setImageUrl(profURL, mImageLoader);
				}
			} else {
				viewHolder.icon.setVisibility(View.GONE);
			}
		}

		return rowview;
	}

	/**
	 * Each call takes a fresh snapshot, so people loaded after getFilter was called are not
	 * searched by that filter.
	 */
	@Override
	public Filter getFilter() {
		// The filter runs on its own thread, so it searches a copy of the source and its counts
		// taken here, on the UI thread that the loads change them on.
		final List<Person> source = new ArrayList<Person>(mFriendsInitial);
		final int suggestedSource = suggestedFriendsInitialCount, contactsSource = contactsInitialCount;
		return new Filter() {
			/**
			 * The section counts of the results, set on publishing, where getView and getHeaderId
			 * read them.
			 */
			class SearchResults extends FilterResults {
				/**
				 * These counts let the existing header ranges still fit the filtered list, because
				 * matches keep their source order.
				 */
				int suggestedFriends, contacts;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Null results mean a blank query, so the unfiltered state is restored. After
				// this, mFriends is a copy of mFriendsInitial, so later loads add to each once.
				if (results == null) {
					// Re-load everything, source it from friendsInitial
					mGroups.clear();
					// Rebuilding the four groups also brings back the groups section and the rule
					// used by the load methods.
					initializeGroups();
					
					mFriends = new ArrayList<Person>(mFriendsInitial);
					suggestedFriendsCount = suggestedFriendsInitialCount;
					contactsCount = contactsInitialCount;
				} else {
					mGroups.clear();
					// The cast is safe here because performFiltering only ever returns a
					// SearchResults or null.
					mFriends = (List<Person>)results.values;
					suggestedFriendsCount = ((SearchResults) results).suggestedFriends;
					contactsCount = ((SearchResults) results).contacts;
				}
				
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				SearchResults res = new SearchResults();
				
				// A query that is empty after trimming, as judged by Utils.safeNullCheck, yields
				// null results and so restores the full list.
				if (!Utils.safeNullCheck(constraint.toString().trim())) {
					res = null;
				} else {
					// Matching is a case-insensitive substring test on the name, with both sides
					// lowercased in Locale.US. The search keeps the untrimmed query, so
					// surrounding spaces must match.
					String search = constraint.toString().toLowerCase(Locale.US);
					
					List<Person> searchedFriends = new ArrayList<Person>(source.size());
					
					for (int k = 0; k < source.size(); k++) {
						if (source.get(k).name.toLowerCase(Locale.US).contains(search)) {
							searchedFriends.add(source.get(k));
							
							// Suggested friends come first, followed by contacts
							if (k < suggestedSource) {
								res.suggestedFriends++;
							} else if (k < suggestedSource + contactsSource) {
								res.contacts++;
							} 
						}
					}
					
					res.values = searchedFriends;
					res.count = searchedFriends.size();
				}
				
				return res;
			}
		};
	}

	//
	// StickyListHeaders implementation
	//
	
	@Override
	public View getHeaderView(int position, View headerView, ViewGroup parent) {
		HeaderHolder holder;
		if (headerView == null) {
			headerView = inflater.inflate(R.layout.list_header_simple, parent, false);
			holder = new HeaderHolder();
			holder.text = (TextView) headerView.findViewById(R.id.headertext);
			headerView.setTag(holder);
		} else {
			holder = (HeaderHolder) headerView.getTag();
		}
		
		// Header ids 1 to 5 map to members, groups, suggested friends, contacts and the remaining
		// friends. Anything past the contacts gets the Facebook friends label.
		long headerId = getHeaderId(position);
		if(headerId == 1) {
			holder.text.setText(R.string.inviteFriends_members);
		} else if(headerId == 2) {
			holder.text.setText(R.string.inviteFriends_groups);
		} else if(headerId == 3) {
			holder.text.setText(R.string.inviteFriends_suggested_friends);
		} else if (headerId == 4) {
			holder.text.setText(R.string.inviteFriends_contacts);
		} else {
			holder.text.setText(R.string.inviteFriends_facebook_friends);
		}

		return headerView;
	}

	@Override
	public long getHeaderId(int position) {
		// The ranges are cumulative. For example, with 2 members, 4 groups, 3 suggested friends
		// and 5 contacts, positions 0 to 2 give 1, 3 to 6 give 2, 7 to 9 give 3, 10 to 14 give 4,
		// and 15 onward give 5. Position 0 (the creator) falls under the members header.
		return position < fragment.mMembers.size() + 1 ? 1 : position < mGroups.size() + fragment.mMembers.size() + 1 ? 2 : position < suggestedFriendsCount + mGroups.size() + fragment.mMembers.size() + 1 ? 3 : position < suggestedFriendsCount + mGroups.size() + contactsCount + fragment.mMembers.size() + 1 ? 4 : 5;
	}
	
	private class HeaderHolder {
		TextView text;
	}
	
	//
	// Contact observer utility
	//
	
	public void registerContactsLoadedReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(contactsLoadedReceiver,
				  new IntentFilter(ContactHandler.CONTACTS_LOADED));
	}
	
	public void unregisterContactsLoadedReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(contactsLoadedReceiver);
	}
	
	public HashSet<Person> getRendered() {
		return rendered;
	}

	/**
	 * Public so that code outside the adapter can read a row's views through its tag. The outer
	 * box is tagged with this holder for the creator and friend rows.
	 */
	public static class ItemHolder {
		public NetworkImageView icon;
		public ImageView groupIcon;
		public TextView name;
		public ImageView check;
		public RelativeLayout outer;
	}

	/**
	 * The id constants are the values passed to the four groups in initializeGroups.
	 */
	public static class Group {
		public static final int ALL = 1;
		public static final int LOCAL = 2;
		public static final int LORSATO = 3;
		public static final int SUGGESTED = 4;

		public int id;
		public String name;
		public int iconRessource;

		public Group(int id, String name, int ressource) {
			this.id = id;
			this.name = name;
			this.iconRessource = ressource;
		}
	}
}
