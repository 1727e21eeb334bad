/*
 * Shows one sticky-header list of people to invite: a suggested section followed by the full
 * contact list. The suggested section holds Facebook suggested friends or suggested contacts,
 * chosen by the SUGGESTED_COUNT A/B test. load starts the fetches. Each callback replaces a
 * backing list, seeds the fragment's selection set with the new items, calls notifyDataSetChanged
 * and then a load callback on the fragment. getView and getHeaderId map a flat position onto the
 * lists, suggested rows first, and read the fragment's selection sets to draw check marks.
 */
package com.lorsato.events.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.API;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ContactHandler;
import com.lorsato.events.model.handler.FriendsHandler;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.fragment.InviteFriendsFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class InviteFriendsAdapter extends ArrayAdapter<Friend> implements StickyListHeadersAdapter {
	protected static final String TAG = InviteFriendsAdapter.class.getSimpleName();
	public List<Person> mSuggestedFriends = new ArrayList<Person>(15);
	public List<Contact> mSuggestedContacts = new ArrayList<Contact>(15);
	public List<Contact> mContacts = new ArrayList<Contact>();
	private Activity mContext;
	private ImageLoader mImageLoader;
	private int textViewResourceID;
	private InviteFriendsFragment iff;
	/**
	 * Suggested friends that getView has drawn, each stamped with the time it was last drawn;
	 * exposed through getRendered.
	 */
	private HashSet<Person> rendered;
	private API api = LorsaTo.theApp.getApi();
	/**
	 * While true, the header shows its check, and a contact reload may replace the selection with
	 * every loaded contact; toggleHeaderChecked flips it.
	 */
	private boolean allSelected = true;
	/**
	 * Limit for the suggested-contacts request, parsed from the A/B test mode string; a
	 * non-numeric mode makes parseInt throw in the constructor.
	 */
	private int suggestedCount;
	private LayoutInflater inflater;
	
	public InviteFriendsAdapter(Activity context, int textViewResourceId, InviteFriendsFragment fragment) {
		super(context, textViewResourceId);
		mContext = context;
		mImageLoader = NetworkManager.getInstance(mContext).getImageLoader();
		textViewResourceID = textViewResourceId;
		iff = fragment;
		rendered = new HashSet<Person>();
		if (Preferences.get(mContext).isATest(ABTest.SELECT_CONTACTS))
			allSelected = true;
		suggestedCount = Integer.parseInt(Preferences.get(mContext).getABTestMode(ABTest.SUGGESTED_COUNT));
		inflater = mContext.getLayoutInflater();
	}
	
	public void load(int contactLimit) {
		// With the SUGGESTED_COUNT test off the suggested section holds contacts, otherwise
		// Facebook friends; getView, getHeaderView and getHeaderId branch on the same test, so
		// they must stay in step with this choice.
		if(! Preferences.get(mContext).isATest(ABTest.SUGGESTED_COUNT))
			loadSuggestedContacts(suggestedCount);
		else
			loadSuggestedFriends();
		
		// Contacts ContactHandler already holds are shown at once, before the retrieval below
		// replaces them.
		if (ContactHandler.getInstance().size() > 0)
			setContacts(ContactHandler.getInstance().getContacts(), null);
		loadContacts(contactLimit, null);
	}
	
	private void loadSuggestedFriends() {
		boolean isFacebook = HTLoginManager.getInstance().isFacebookUser();
		// Users not signed in through Facebook get an empty suggested list, passed through
		// setSuggestedFriends so the fragment still hears that loading finished.
		if(!isFacebook) {
			setSuggestedFriends(new ArrayList<Friend>());
			return;
		}
		
		FriendsHandler.getInstance().retrieveSuggestedFriends(new TaskHandler<List<Friend>>() {
			@Override
			public void handleFailure(Exception handlerException) {
				Log.e(TAG, "Unable to retrieve suggested friends...");
				iff.onFriendsLoaded();
			}

			@Override
			public void handleSuccess(List<Friend> handlerData) {
				setSuggestedFriends(handlerData);
			}
		});
		
	}
	
	private void loadSuggestedContacts(int limit) {
		ContactHandler.getInstance().getSuggestedContactsInBackground(limit, new ContactsCallback() {
			@Override
			public void done(List<Contact> contacts, Exception e) {
				mSuggestedContacts = new ArrayList<Contact>(contacts);
				iff.selectedSuggestedContacts.clear();
				iff.selectedSuggestedContacts.addAll(contacts);

				notifyDataSetChanged();
				iff.onSuggestedContactsLoaded();
			}
		});
		
	}
	
	private void setContacts(List<Contact> contacts, final TaskHandler<List<Contact>> handler) {
		// The selection is replaced only when every contact shown before was selected and the
		// header is checked, so the user's deselections survive a reload. Example: 10 shown and 10
		// selected, 25 loaded, all 25 become selected; with 9 selected the set is kept.
		if (iff.selectedContacts.size() >= mContacts.size() && allSelected) {
			iff.selectedContacts.clear();
			iff.selectedContacts.addAll(contacts);
		}
		mContacts = contacts;
		notifyDataSetChanged();
		iff.onContactsLoaded();
	}
	
	/**
	 * Fetches up to limit contacts; the optional handler hears the outcome after the adapter has
	 * updated, and the fragment's onContactsLoaded runs on success and failure alike.
	 */
	public synchronized void loadContacts(int limit, final TaskHandler<List<Contact>> handler) {
		Log.i(TAG, "IFA load contacts with limit of: "+limit);
		ContactHandler.getInstance().retrieveContacts(mContext, limit, new TaskHandler<List<Contact>>() {
			@Override
			public void handleSuccess(List<Contact> contacts) {
				setContacts(contacts, handler);
				if (handler != null)
					handler.sendSucessMessage(contacts);
			}

			@Override
			public void handleFailure(Exception ex) {
				iff.onContactsLoaded();
				if (handler != null)
					handler.sendFailureMessage(ex);
			}
		});
	}

	@Override
	public int getCount() {
		// The count sums all three lists; getView reads positions as suggested friends, then
		// suggested contacts, then contacts.
		return mSuggestedFriends.size()+ mContacts.size()+mSuggestedContacts.size();
	}
	
	public static class PersonHolder {
		public ImageView check;
		public TextView name;
		public NetworkImageView profpic;
		public RelativeLayout outer;
		public ProgressBar spinner;
	}

	@Override
	public View getView(final int position, View rowview, final ViewGroup parent) {
		PersonHolder holder;
		if (rowview == null) {
			rowview = inflater.inflate(textViewResourceID, parent, false);
			holder = new PersonHolder();
			holder.profpic = (NetworkImageView) rowview.findViewById(R.id.friendsList_profpic);
			holder.name = (TextView) rowview.findViewById(R.id.friendsList_friendname);
			holder.check = (ImageView) rowview.findViewById(R.id.friendsList_checkmark);
			holder.outer = (RelativeLayout) rowview.findViewById(R.id.friendsList_outer_box);
			holder.spinner = (ProgressBar) rowview.findViewById(R.id.friendsList_spinner);
			
			rowview.setTag(holder);
			
		} else {
			holder = (PersonHolder) rowview.getTag();
		}
		
		if(position < mSuggestedFriends.size()) {
			Person friend = mSuggestedFriends.get(position);
			// Each draw records the friend and the current time, feeding getRendered.
			friend.timeStamp = System.currentTimeMillis();
			rendered.add(friend);
			holder.name.setText(friend.name);
			holder.name.setTag(friend);
			String profURL = api.getPersonProfileImageUrl(friend.userId,100);
			// With the test off the suggested section holds contacts, so the friend picture is
			// hidden.
			if(! Preferences.get(mContext).isATest(ABTest.SUGGESTED_COUNT))
				holder.profpic.setVisibility(View.GONE);
			else {
				// load the image
				if (Utils.safeNullCheck(profURL)) {
					holder.profpic.setErrorImageResId(R.drawable.nullprofpic);
					holder.profpic.setImageUrl(profURL, mImageLoader);
				} else
					holder.profpic.setImageResource(R.drawable.nullprofpic);
				// we're loading suggested friends, so if the userID is "loading" we'll
				// spin the spinny thing
				holder.spinner.setVisibility(friend.userId.equals("loading") ? View.VISIBLE : View.INVISIBLE);
				holder.profpic.setVisibility(friend.userId.equals("loading") ? View.INVISIBLE : View.VISIBLE);
			}
			
			if (iff.selectedFriends.contains(friend))
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.INVISIBLE);
			

		} else {
			Contact contact = null;
			// The contact index is the position minus the size of the suggested list in use: with
			// the test off and 3 suggested contacts, position 5 reads mContacts index 2.
			if (position < mSuggestedContacts.size())
				contact = mSuggestedContacts.get(position);
			else if (! Preferences.get(mContext).isATest(ABTest.SUGGESTED_COUNT))
				contact = mContacts.get(position-mSuggestedContacts.size());
			else
				contact = mContacts.get(position-mSuggestedFriends.size());
			holder.name.setText(contact.name);
			holder.name.setTag(contact);
			holder.profpic.setVisibility(View.GONE);
			holder.spinner.setVisibility(View.GONE);
			
			// A row inside the suggested-contacts range is checked if it is in either selection
			// set; a later row only by selectedContacts.
			if ((position < mSuggestedContacts.size() && iff.selectedSuggestedContacts.contains(contact)) || iff.selectedContacts.contains(contact)
					)
				holder.check.setVisibility(View.VISIBLE);
			else
				holder.check.setVisibility(View.INVISIBLE);
		}

		return rowview;
	}
	
	public class HeaderHolder {
		TextView text;
		View check;
	}
	
	@Override
	public View getHeaderView(int position, View headerView, ViewGroup parent) {
		HeaderHolder holder;
		if (headerView == null) {
			headerView = inflater.inflate(R.layout.list_header_sticky, parent, false);
			holder = new HeaderHolder();
			holder.text = (TextView) headerView.findViewById(R.id.inviteFriends_headertext_sticky);
			holder.check = headerView.findViewById(R.id.inviteFriends_SAcheck_sticky);
			
			headerView.setTag(holder);
		} else {
			holder = (HeaderHolder)headerView.getTag();
		}
	
		// Header 1 titles the suggested section with the label matching the A/B test; any other id
		// gets the contacts title.
		if (getHeaderId(position) == 1) 
			if (! Preferences.get(mContext).isATest(ABTest.SUGGESTED_COUNT))
				holder.text.setText(R.string.inviteFriends_suggested_contacts);
			else
				holder.text.setText(R.string.inviteFriends_suggested_friends);
		else {
			holder.text.setText(R.string.inviteFriends_contacts);
		}
		
		// Every header shows the select-all check from allSelected, whatever its section.
		holder.check.setVisibility(allSelected ? View.VISIBLE : View.INVISIBLE);
		
		return headerView;
	}

	@Override
	public long getHeaderId(int position) {
		// Positions inside the suggested list in use get id 1, all later ones 2; with the test on
		// and 4 suggested friends, position 4 starts section 2.
		long headerId=1l;
		if(! Preferences.get(mContext).isATest(ABTest.SUGGESTED_COUNT)) {
			if (position >= mSuggestedContacts.size())
				headerId = 2l;
		} else {
			if (position >= mSuggestedFriends.size())
				headerId = 2l;
		}
		return headerId;
	}

	public void toggleHeaderChecked() {
		if (allSelected)
			allSelected = false;
		else
			allSelected = true;
	}
	
	public List<Person> getSuggestedFriends() {return mSuggestedFriends;}
	public List<Contact> getSuggestedContacts() {return mSuggestedContacts;}

	void setSuggestedFriends(List<Friend> handlerData) {
		// The list is copied and every friend starts selected, replacing any earlier friend
		// selection.
		mSuggestedFriends = new ArrayList<Person>(handlerData);
		iff.selectedFriends.clear();
		iff.selectedFriends.addAll(handlerData);
		notifyDataSetChanged();	
		iff.onFriendsLoaded();
	}
	
	public boolean hasUnloadedContacts() {
		return ContactHandler.getInstance().hasMoreContacts();
	}

	public HashSet<Person> getRendered() {
		return rendered;
	}

	public List<Contact> getContacts() {
		return this.mContacts;
	}
}
