package com.lorsato.events.model.handler;

import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.model.Friend;

import java.util.List;

/**
 * Keeps the Facebook friends the server suggests (GET /suggestedFriends) once they are loaded.
 */
public class FriendsHandler {

	private static final String TAG = FriendsHandler.class.getSimpleName();

	private static FriendsHandler instance;

	private List<Friend> suggestedFriends = null;

	private FriendsHandler() {}

	public static synchronized FriendsHandler getInstance() {
		if (instance == null) {
			instance = new FriendsHandler();
		}
		return instance;
	}

	/**
	 * Hands the suggested friends to the handler (which may be null) through its own thread. A
	 * list already loaded is handed over without asking the server again.
	 */
	public void retrieveSuggestedFriends(final TaskHandler<List<Friend>> handler) {
		if (suggestedFriends != null && !suggestedFriends.isEmpty()) {
			if (handler != null) {
				handler.sendSucessMessage(suggestedFriends);
			}
			return;
		}
		LorsaTo.theApp.getApi().getSuggestedFriends(new TaskHandler<List<Friend>>() {
			@Override
			public void handleSuccess(List<Friend> result) {
				// After a parse error the API reports the failure and then a null list; the
				// failure has already been passed on.
				if (result == null) {
					return;
				}
				suggestedFriends = result;
				if (handler != null) {
					handler.sendSucessMessage(result);
				}
			}

			@Override
			public void handleFailure(Exception e) {
				Log.e(TAG, "Unable to retrieve suggested friends", e);
				if (handler != null) {
					handler.sendFailureMessage(e);
				}
			}
		});
	}
}
