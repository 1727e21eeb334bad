package com.lorsato.events.util;

import android.content.Context;
import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.UserInterest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Global, unsynchronized interest state shared across the app. The pulls update it from their
 * callbacks.
 */
public class InterestManager {
	private final static String TAG = InterestManager.class.getSimpleName();

	public static List<UserInterest> categories = new ArrayList<UserInterest>();
	/**
	 * Keys sort by display name only when both are in map, otherwise by key. Keys whose categories
	 * share a display name compare equal, so the set keeps only one of them.
	 */
	public static TreeSet<String> interested = new TreeSet<String>(new Comparator<String>() {
		@Override
		public int compare(String o1, String o2) {
			// Sort based upon display name when both are known, otherwise by key
			if (map.containsKey(o1) && map.containsKey(o2)) {
				return map.get(o1).displayName.compareTo(map.get(o2).displayName);
			}

			return o1.compareTo(o2);
		}
	});

	// Map containing all user interests; key is the unique identifier name of the category; value is the UserInterest object
	public static Map<String, UserInterest> map = new HashMap<String, UserInterest>();

	public static boolean hasCatgories = false;
	public static boolean hasInterests = false;

	/**
	 * Initialize interests
	 * 
	 * Pull server categories and user's chosen categories
	 */
	public static void init(final Context context) {
		// Both pulls start at once, without waiting and without callbacks.
		pullServerCategories(context, null);
		pullUserInterests(null);
	}

	/**
	 * Pull list of possible categories from HT server
	 */
	public static void pullServerCategories(final Context context, final DoneCallback doneCallback) {
		TaskHandler<List<UserInterest>> th = new TaskHandler<List<UserInterest>>(){

			@Override
			public void handleSuccess(List<UserInterest> result) {
				// The flags are set only on success, so prepare pulls again after a failure.
				hasCatgories = true;
				categories = result;

				// use category map for quickly looking up category details
				for (final UserInterest ui : categories) {
					// Entries are added or replaced but never removed.
					map.put(ui.key, ui);
					try {
						// A failed preload is logged and the loop goes on to the next category.
						NetworkManager.getInstance(context).getImageLoader().preload(ui.picture);
					} catch (Exception ex) {
						Log.e(TAG, "Couldn't preload categories images...", ex);
					}
				}

				if (doneCallback != null) {
					doneCallback.done(null);
				}

				super.handleSuccess(result);
			}

			@Override
			public void handleFailure(Exception error) {
				super.handleFailure(error);
			}
		};
		LorsaTo.theApp.getApi().getInterests(th);
	}

	/**
	 * Pull user selected categories saved on the server
	 */
	public static void pullUserInterests(final DoneCallback doneCallback) {
		// When not really logged in, nothing is pulled and doneCallback never runs.
		if (HTLoginManager.getInstance().isReallyLoggedIn()) {
			TaskHandler<List<String>> th = new TaskHandler<List<String>>() {
				@Override
				public void handleSuccess(List<String> taskResult) {
					hasInterests = true;
					setInterested(taskResult);

					if (doneCallback != null) {
						doneCallback.done(null);
					}

					super.handleSuccess(taskResult);
				}

				@Override
				public void handleFailure(Exception error) {
					super.handleFailure(error);

					// resort to using preferences
					interested.addAll(Preferences.get(LorsaTo.theApp.getApplicationContext()).getInterests());
				}
			};
			LorsaTo.theApp.getApi().pullUserCategories(HTLoginManager.getInstance().getUserId(), th);
		}
	}

	/**
	 * Replaces the in-memory set and mirrors it, in sorted order, to preferences.
	 */
	private static void setInterested(List<String> taskResult) {
		Preferences prefs = Preferences.get(LorsaTo.theApp.getApplicationContext());
		interested.clear();
		interested.addAll(taskResult);
		prefs.setInterests(new ArrayList<String>(interested));
	}
	
	/**
	 * doneCallback fires only once both flags are true, from whichever pull finishes last. If both
	 * are already true, or a pull fails, it is never called.
	 */
	public static void prepare(final Context context, final DoneCallback doneCallback) {
		if (!hasCatgories) {
			pullServerCategories(context, new DoneCallback() {
				@Override
				public void done(Exception error) {
					// if everything is complete, call the done callback
					if (hasCatgories && hasInterests && doneCallback != null) {
						doneCallback.done(error);
					}
				}
			});
		}
		
		if (!hasInterests) {			
			pullUserInterests(new DoneCallback() {
				@Override
				public void done(Exception error) {
					// if everything is complete, call the done callback
					if (hasCatgories && hasInterests && doneCallback != null) {
						doneCallback.done(error);
					}
				}
			});
		}
	}
	
	/**
	 * Updates the local state of the user's category selection
	 */
	public static void update(UserInterest ui) {
		if(ui.selected)
			interested.add(ui.key);
		else
			interested.remove(ui.key);
	}

	/**
	 * Persists locally and to server the user's category selections
	 */
	public static void commit() {
		Preferences prefs = Preferences.get(LorsaTo.theApp.getApplicationContext());
		// The pending flag is set first and cleared only when the server accepts, so unsent
		// changes stay marked.
		prefs.setInterestUpdatesPending(true);

		prefs.setInterests(new ArrayList<String>(interested));

		// try to update server with these interests
		updateServer();
	}
	
    private static void updateServer() {
    	final Preferences prefs = Preferences.get(LorsaTo.theApp.getApplicationContext());
    	if (!prefs.isInterestUpdatesPending()) {
    		Log.i(TAG, "Nothing to do");
    		
    		return;
    	}
    	
    	if (!HTLoginManager.getInstance().isLoggedIn()) {
    		Log.w(TAG, "User not yet logged in");
    		
    		return;
    	}
    	
    	// Sends the list saved in preferences, not the in-memory set.
    	LorsaTo.theApp.getApi().updateInterests(HTLoginManager.getInstance().getUser(),
    				prefs.getInterests(), new APIResponse<String>(){
			@Override
			public void onSuccess(String apiResponse) {
				Log.i(TAG, "Added categories");
				prefs.setInterestUpdatesPending(false);
			}

			@Override
			public void onError(Exception error) {
				Log.e(TAG, "Error adding categories", error);
			}
    	});
    }
	
}
