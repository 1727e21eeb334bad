/*
 * Backs a sticky-header list of people to include, filled by a chain of async loads: Lorsato
 * friends, then suggested contacts, then device contacts, then all friends, each appended after
 * the last. mFriends is what the list shows, and mFriendsInitial keeps every loaded person so the
 * search filter can go back to it. Six counters record how many rows each leading section holds in
 * each list, and getView, getHeaderId and the filter depend on those sections being contiguous and
 * in that order. If contacts are not ready yet, the chain pauses until the contacts-loaded
 * broadcast reaches the registered receiver.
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
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.interfaces.FriendsCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.model.handler.FriendsHandler;
import com.lorsato.events.model.handler.UserHandler;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.fragment.IncludeFriendsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class IncludeFriendsAdapter extends ArrayAdapter<Person> implements Filterable, StickyListHeadersAdapter {
	private static final String TAG = IncludeFriendsAdapter.class.getSimpleName();

	/**
	 * The plain counts describe the sections of mFriends as shown; the Initial counts describe the
	 * same sections of mFriendsInitial. Rows from loadAllFriends are never counted, so they sit
	 * past every section.
	 */
	private int suggestedFriendsCount = 0;
	private int suggestedFriendsInitialCount = 0;
	private int suggestedContactsCount = 0;
	private int suggestedContactsInitialCount = 0;
	private int contactsCount = 0;
	private int contactsInitialCount = 0;
	/**
	 * The list actually shown; getCount, getView and getHeaderId all index into it.
	 */
	public List<Person> mFriends = new ArrayList<Person>(75);
	private final IncludeFriendsFragment fragment;
	private int textViewResourceID;
	/**
	 * Every loaded person in section order, searched by the filter and restored when the search is
	 * cleared.
	 */
	private List<Person> mFriendsInitial = new ArrayList<Person>(135);
	/** True while mFriends holds search results; the loads then add to mFriendsInitial only. */
	private boolean searching = false;
	private LayoutInflater inflater;
	private Context mContext;
	private ImageLoader mImageLoader;
	/**
	 * Shared cap for suggested friends plus suggested contacts: with 12 friends returned, contacts
	 * are asked for 50 - 12 = 38.
	 */
	public final static int SUGGESTED_LIMIT = 50;

	public List<String> mStrictlyFBFriends = new ArrayList<String>();
    private API api = LorsaTo.theApp.getApi();
    /**
     * Resumes the chain through loadContacts once contacts finish loading; it only fires while
     * registered through registerContactsLoadedReceiver.
     */
    private BroadcastReceiver contactsLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadContacts();
        }
    };

	public IncludeFriendsAdapter(Context context, int resource, IncludeFriendsFragment theFragment) {
		super(context, resource);
		mContext = context;
		mImageLoader = NetworkManager.getInstance(context).getImageLoader();
		textViewResourceID = resource;
		fragment = theFragment;
		rendered = new HashSet<Person>();
		// The context must be an Activity, or this cast throws ClassCastException.
		inflater = ((Activity) mContext).getLayoutInflater();
		loadFriends();
		loadSuggestedFriends(); //async
	}

	public void loadFriends() {
		UserHandler.getFriendsUsingLorsato(SUGGESTED_LIMIT, new FriendsCallback() {
			public void done(List<Friend> result, Exception e) {
				if (e == null && result != null) {
					// Replaces both lists rather than appending, so suggested friends are always
					// the first section.
					mFriends = new ArrayList<Person>(result);
					suggestedFriendsCount = result.size();
					notifyDataSetChanged();
					mFriendsInitial = new ArrayList<Person>(result);
					suggestedFriendsInitialCount = result.size();
					// Suggested contacts get whatever room the friends left under SUGGESTED_LIMIT;
					// on failure or a null result they get the whole limit.
					loadSuggestedContacts(SUGGESTED_LIMIT - result.size());
				} else {
					loadSuggestedContacts(SUGGESTED_LIMIT);
				}
			}
		});
	}

	public void loadSuggestedContacts(int limit) {
		ContactHandler.getInstance().getSuggestedContactsInBackground(limit, new ContactsCallback() {
			public void done(List<Contact> result, Exception e) {
				if (e == null && result != null) {
					if (!searching) {
						mFriends.addAll(result);
						suggestedContactsCount = result.size();
					}
					notifyDataSetChanged();
					// The full list always grows, even during a search, so clearing the search
					// shows these rows.
					mFriendsInitial.addAll(result);
					suggestedContactsInitialCount = result.size();
				} else if (e != null) {
					Log.e(TAG, "Unable to retrieve suggested contacts...", e);
				}

				// Runs on failure too, so a failed suggestion load does not stop the rest of the
				// chain.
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
				public void handleSuccess(List<Friend> friends) {
					for(Friend f : friends){
						// keep only friends that are neither contacts nor Lorsato members
						if(f.contactname != null && !f.contactname.equals("")) continue;
						// Collects user ids of Facebook friends that are not Lorsato members; this
						// adapter only fills the list and never reads it.
						if (!f.lorsatoMember) mStrictlyFBFriends.add(f.userId);
					}
					notifyDataSetChanged();
				}
			});
		}
	}

	/**
	 * Final step of the chain; no counter grows here, so these rows land in the third header
	 * section.
	 */
	private void loadAllFriends() {
		UserHandler.getAllFriendsInBackground(false, new FriendsCallback() {
			public void done(List<Friend> result, Exception e) {
				if (result != null) {
					if (!searching) {
						mFriends.addAll(result);
					}
					notifyDataSetChanged();
					mFriendsInitial.addAll(result);
				}
			}
		});
	}

	public void loadContacts() {
		if (ContactHandler.getInstance().isDoneLoading()) {
			List<Contact> contacts = ContactHandler.getInstance().getContacts();
			if (!searching) {
				mFriends.addAll(contacts);
				contactsCount = contacts.size();
			}
			notifyDataSetChanged();
			mFriendsInitial.addAll(contacts);
			contactsInitialCount = contacts.size();
			loadAllFriends();
		} else {
			// Asks ContactHandler to broadcast when done; the receiver then calls loadContacts
			// again and the chain goes on.
			ContactHandler.getInstance().broadcastWhenDone(true);
		}
	} 

	@Override
	public int getCount() {
		return mFriends.size();
	}

	public static class ItemHolder {
		public TextView name;
		public NetworkImageView icon;
		public ImageView groupIcon;
		public ImageView check;
		public RelativeLayout outer;
	}

	@Override
	public View getView(int position, View rowview, ViewGroup parent) {

		ItemHolder holder;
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
		} else {
			holder = (ItemHolder) rowview.getTag();
		}

		// Stamps each person with the time it was last drawn and keeps it in rendered, which
		// getRendered hands out.
		Person person = mFriends.get(position);
		person.timeStamp = System.currentTimeMillis();
        rendered.add(person);

		holder.outer.setTag(holder);

		holder.name.setText(person.name);

		holder.name.setTag(person);

		holder.groupIcon.setVisibility(View.INVISIBLE);

		// The checkmark follows the fragment's selection set, so a recycled row never keeps
		// another person's check.
		if (fragment.selectedPersons.contains(person)) {
			holder.check.setVisibility(View.VISIBLE);
		} else
			holder.check.setVisibility(View.GONE);

		if (position < suggestedFriendsCount) { // profile pictures only for suggested friends
			holder.icon.setVisibility(View.VISIBLE);

            String profURL = api.getPersonProfileImageUrl(person.userId, 100);
			// Sets an image URL only when Utils.safeNullCheck accepts it; otherwise the view keeps
			// what it had, or the default image from creation.
			if (Utils.safeNullCheck(profURL)) {
				holder.icon.setImageUrl(profURL, mImageLoader);
			}
		} else {
			holder.icon.setVisibility(View.GONE);
		}

		return rowview;
	}

	@Override
	public Filter getFilter() {
		// The filter runs on its own thread, so it searches a copy of the source and its counts
		// taken here, on the UI thread that the loads change them on.
		final List<Person> source = new ArrayList<Person>(mFriendsInitial);
		final int suggestedFriendsSource = suggestedFriendsInitialCount,
				suggestedContactsSource = suggestedContactsInitialCount, contactsSource = contactsInitialCount;
		return new Filter() {
			/**
			 * The section counts of the results, set on publishing, where getView and getHeaderId
			 * read them.
			 */
			class SearchResults extends FilterResults {
				int suggestedFriends, suggestedContacts, contacts;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				searching = results != null;
				if (results == null) {
					mFriends = new ArrayList<Person>(mFriendsInitial);// back to initial, a copy the loads add to
					suggestedFriendsCount = suggestedFriendsInitialCount;
					suggestedContactsCount = suggestedContactsInitialCount;
					contactsCount = contactsInitialCount;
				} else {
					mFriends = (List<Person>) results.values;
					suggestedFriendsCount = ((SearchResults) results).suggestedFriends;
					suggestedContactsCount = ((SearchResults) results).suggestedContacts;
					contactsCount = ((SearchResults) results).contacts;
				}
				notifyDataSetChanged();
			}

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				SearchResults r = new SearchResults();
				// A query that Utils.safeNullCheck rejects once trimmed yields null results, which
				// publishResults treats as "restore everything".
				if (Utils.safeNullCheck(constraint.toString().trim())) {
					String search = constraint.toString().toLowerCase();
					List<Person> searchedFriends = new ArrayList<Person>(source.size());

					for (int i = 0; i < source.size(); i++) {
						// Matches on the start of any space-separated word: "Ann Lee" matches "le"
						// through "lee".
						String[] names = source.get(i).name.toLowerCase().split(" ");
						for (String name : names) {
							if (name.startsWith(search)) {
								// then just checking to see which sections the search has found friends in
								if (i < suggestedFriendsSource)
									r.suggestedFriends++;
								else if (i < suggestedFriendsSource + suggestedContactsSource)
									r.suggestedContacts++;
								else if (i < suggestedFriendsSource + suggestedContactsSource + contactsSource) r.contacts++;
								// Matches keep their source order, so the result sections stay
								// contiguous the way getHeaderId expects.
								searchedFriends.add(source.get(i));
								break;
							}

						}
					}

					r.values = searchedFriends;
					r.count = searchedFriends.size();
				} else {
					r = null;
				}
				return r;
			}

		};
	}

	private class HeaderHolder {
		TextView text;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_header_simple, parent, false);
			holder = new HeaderHolder();
			holder.text = (TextView) convertView.findViewById(R.id.headertext);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}
		// set header text by section
		long headerId = getHeaderId(position);
		// Ids 1 and 2 come from getHeaderId; any other id, in practice 3, takes the Facebook
		// friends title.
		if (headerId == 1) {
			holder.text.setText(R.string.includeFriends_suggested);
		} else if (headerId == 2) {
			holder.text.setText(R.string.inviteFriends_contacts);
		} else {
			holder.text.setText(R.string.inviteFriends_facebook_friends);
		}
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Suggested friends and contacts share id 1. With counts 2, 3 and 4, positions 0 to 4 get
		// 1, 5 to 8 get 2 and 9 on get 3.
		return (position < suggestedFriendsCount + (suggestedContactsCount)) ? 1 : (position < suggestedFriendsCount + (suggestedContactsCount) + (contactsCount))
				? 2 : 3;
	}

	/**
	 * Must be registered before contacts finish loading, or a paused chain never resumes; pair it
	 * with unregisterContactsLoadedReceiver.
	 */
	public void registerContactsLoadedReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).registerReceiver(contactsLoadedReceiver, new IntentFilter(ContactHandler.CONTACTS_LOADED));
	}

	public void unregisterContactsLoadedReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(contactsLoadedReceiver);
	}

	/**
	 * Persons that getView has drawn; as a set it holds each person once.
	 */
	HashSet<Person> rendered;

	public HashSet<Person> getRendered() {
		return rendered;
	}
}
