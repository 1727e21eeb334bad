package com.lorsato.events.model.handler;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.login.HTLoginManager;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the music on the device to the server (POST /userMedia), so events can be matched to
 * the artists the user listens to.
 */
public class MediaHandler {

	private static final String TAG = MediaHandler.class.getSimpleName();

	private static final String[] PROJECTION = { MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.TITLE };

	private MediaHandler() {}

	/**
	 * Reads the music list in the background, posts it and stores the time of the sync.
	 * {"userId": id, "music": [{"artist", "album", "title"}, ...]}
	 */
	public static void syncMusicList(Context context) {
		final Context appContext = context.getApplicationContext();
		new AsyncTask<Void, Void, JSONObject>() {
			@Override
			protected JSONObject doInBackground(Void... params) {
				JSONArray music = new JSONArray();
				JSONObject body = new JSONObject();
				try {
					Cursor cursor = appContext.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
							PROJECTION, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null);
					if (cursor != null) {
						while (cursor.moveToNext()) {
							JSONObject song = new JSONObject();
							song.put("artist", cursor.getString(0));
							song.put("album", cursor.getString(1));
							song.put("title", cursor.getString(2));
							music.put(song);
						}
						cursor.close();
					}
					body.put("userId", HTLoginManager.getInstance().getUserId());
					body.put("music", music);
				} catch (SecurityException e) {
					// No permission to read media: nothing is sent and the next start tries again.
					Log.e(TAG, "Unable to read the music list", e);
					return null;
				} catch (JSONException e) {
					Log.e(TAG, "Unable to build the music list", e);
					return null;
				}
				return body;
			}

			@Override
			protected void onPostExecute(JSONObject body) {
				if (body == null) {
					return;
				}
				LorsaTo.theApp.getApi().sendMediaList(body, new APIResponse<JSONObject>() {
					@Override
					public void onSuccess(JSONObject response) {
						Preferences.get(appContext).setMusicLastSync(DateTime.now().getMillis());
					}

					@Override
					public void onError(Exception e) {
						Log.e(TAG, "Unable to send the music list", e);
					}
				});
			}
		}.execute();
	}
}
