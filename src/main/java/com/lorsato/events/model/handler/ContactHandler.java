package com.lorsato.events.model.handler;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.model.Contact;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the phone's contacts (one Contact per phone number, by name) in the background and keeps
 * them. The friend lists wait for the "contacts-finished-loading" local broadcast when the whole
 * list is not in yet.
 */
public class ContactHandler {

	private static final String TAG = ContactHandler.class.getSimpleName();

	public static final String CONTACTS_LOADED = "contacts-finished-loading";

	private static final String[] PROJECTION = { Phone.DISPLAY_NAME, Phone.NUMBER };
	private static final String BY_NAME = Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
	// Starred, then most contacted people come first.
	private static final String BY_RANK = Phone.STARRED + " DESC, " + Phone.TIMES_CONTACTED + " DESC, " + BY_NAME;

	private static ContactHandler instance;

	/** Replaced, never changed in place, so callers may keep the list they got. */
	private List<Contact> contacts = new ArrayList<Contact>();
	private List<Contact> suggestedContacts = new ArrayList<Contact>();
	private boolean doneLoading = false;
	private boolean broadcastWhenDone = false;
	private boolean hasMoreContacts = true;

	private ContactHandler() {}

	public static synchronized ContactHandler getInstance() {
		if (instance == null) {
			instance = new ContactHandler();
		}
		return instance;
	}

	/**
	 * Reads every contact, keeps them, tells the waiting lists and sends them to the server.
	 */
	public void getAllContactsInBackground(Context context) {
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, List<Contact>>() {
			@Override
			protected List<Contact> doInBackground(Void... params) {
				try {
					return readContacts(appContext, 0, BY_NAME, null);
				} catch (Exception e) {
					// Without access to the contacts the list is empty, and the lists still go on.
					Log.e(TAG, "Unable to read contacts", e);
					return new ArrayList<Contact>();
				}
			}

			@Override
			protected void onPostExecute(List<Contact> result) {
				store(result, true);
				LorsaTo.theApp.getApi().syncContacts(result, null);
			}
		}.execute();
	}

	/**
	 * Reads the first limit contacts by name (0 reads them all) and hands them to the handler,
	 * which may be null.
	 */
	public void retrieveContacts(Context context, final int limit, final TaskHandler<List<Contact>> handler) {
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, List<Contact>>() {
			Exception error;
			boolean[] more = new boolean[1];

			@Override
			protected List<Contact> doInBackground(Void... params) {
				try {
					return readContacts(appContext, limit, BY_NAME, more);
				} catch (Exception e) {
					error = e;
					return null;
				}
			}

			@Override
			protected void onPostExecute(List<Contact> result) {
				if (result == null) {
					Log.e(TAG, "Unable to read contacts", error);
					if (handler != null) {
						handler.sendFailureMessage(error);
					}
					return;
				}
				store(result, !more[0]);
				if (handler != null) {
					handler.sendSucessMessage(result);
				}
			}
		}.execute();
	}

	/**
	 * Up to limit contacts the user deals with most. The list given to the callback (which may be
	 * null) is never null.
	 */
	public void getSuggestedContactsInBackground(final int limit, final ContactsCallback callback) {
		if (limit <= 0 || suggestedContacts.size() >= limit) {
			if (callback != null) {
				callback.done(new ArrayList<Contact>(suggestedContacts.subList(0, Math.max(limit, 0))), null);
			}
			return;
		}
		final Context appContext = LorsaTo.theApp.getApplicationContext();
		new AsyncTask<Void, Void, List<Contact>>() {
			Exception error;

			@Override
			protected List<Contact> doInBackground(Void... params) {
				try {
					return readContacts(appContext, limit, BY_RANK, null);
				} catch (Exception e) {
					error = e;
					return new ArrayList<Contact>();
				}
			}

			@Override
			protected void onPostExecute(List<Contact> result) {
				if (error == null) {
					suggestedContacts = result;
				}
				if (callback != null) {
					callback.done(new ArrayList<Contact>(result), error);
				}
			}
		}.execute();
	}

	public synchronized boolean isDoneLoading() {
		return doneLoading;
	}

	public synchronized List<Contact> getContacts() {
		return contacts;
	}

	public synchronized int size() {
		return contacts.size();
	}

	/**
	 * True while the last read stopped at its limit with more contacts left.
	 */
	public synchronized boolean hasMoreContacts() {
		return hasMoreContacts;
	}

	/**
	 * Asks for the broadcast once the whole list is in; sent at once when it already is.
	 */
	public synchronized void broadcastWhenDone(boolean broadcast) {
		broadcastWhenDone = broadcast;
		if (broadcast && doneLoading) {
			sendLoaded();
		}
	}

	/**
	 * A partial list replaces the kept one only until the whole list has been read.
	 */
	private synchronized void store(List<Contact> result, boolean complete) {
		hasMoreContacts = !complete;
		if (complete || !doneLoading) {
			contacts = result;
		}
		if (complete) {
			doneLoading = true;
			if (broadcastWhenDone) {
				sendLoaded();
			}
		}
	}

	private void sendLoaded() {
		broadcastWhenDone = false;
		LocalBroadcastManager.getInstance(LorsaTo.theApp.getApplicationContext()).sendBroadcast(new Intent(CONTACTS_LOADED));
	}

	/**
	 * One contact per distinct phone number, leaving out rows without a name or number. With a
	 * limit above 0 it stops there, and more[0] (when given) tells whether rows were left.
	 */
	private static List<Contact> readContacts(Context context, int limit, String sortOrder, boolean[] more) {
		List<Contact> result = new ArrayList<Contact>();
		Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI, PROJECTION, null, null, sortOrder);
		if (cursor == null) {
			return result;
		}
		try {
			Set<String> phones = new HashSet<String>();
			while (cursor.moveToNext()) {
				if (limit > 0 && result.size() >= limit) {
					if (more != null) {
						more[0] = true;
					}
					break;
				}
				String name = cursor.getString(0);
				String phone = cursor.getString(1);
				if (Utils.safeNullCheck(name) && Utils.safeNullCheck(phone)
						&& phones.add(phone.replaceAll("[^0-9+]", ""))) {
					result.add(new Contact(name, phone));
				}
			}
		} finally {
			cursor.close();
		}
		return result;
	}
}
