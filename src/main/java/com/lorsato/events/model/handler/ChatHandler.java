package com.lorsato.events.model.handler;

import android.content.Context;
import android.util.Log;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.API;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.db.ChatsDatasource;
import com.lorsato.events.interfaces.ChatCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.interfaces.PubnubCallback;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.User;
import com.pubnub.api.Pubnub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the user's chats keyed by event id and then chat id, the time each chat was last read
 * (kept in ChatsDatasource) and the one PubNub client shared by every chat screen.
 */
public class ChatHandler {

	private static final String TAG = ChatHandler.class.getSimpleName();

	private static ChatHandler instance;

	private Map<String, Map<String, Chat>> chats = new LinkedHashMap<String, Map<String, Chat>>();
	/**
	 * Chat id to last read time in ms. Loaded from the database on first use; ChatFragment writes
	 * to it from PubNub's thread, hence the concurrent map.
	 */
	private Map<String, Long> lastReadAts = null;
	private Pubnub pubnub = null;

	// Builds no Chat here: Chat's constructor calls back into getInstance().
	private ChatHandler() {}

	public static synchronized ChatHandler getInstance() {
		if (instance == null) {
			instance = new ChatHandler();
		}
		return instance;
	}

	public synchronized Map<String, Long> getLastReadAts() {
		if (lastReadAts == null) {
			updateLastReadAts(LorsaTo.theApp);
		}
		return lastReadAts;
	}

	public synchronized void updateLastReadAts(Context context) {
		ChatsDatasource datasource = new ChatsDatasource(context);
		datasource.open();
		lastReadAts = new ConcurrentHashMap<String, Long>(datasource.getAllChatsLastRead());
		datasource.close();
	}

	public synchronized void addLastReadAt(Context context, String chatId, long lastReadAt) {
		getLastReadAts().put(chatId, lastReadAt);
		ChatsDatasource datasource = new ChatsDatasource(context);
		datasource.open();
		datasource.addLastReadAt(chatId, lastReadAt);
		datasource.close();
	}

	/**
	 * Replaces the cached chats with the server's list (GET /chats.json). The callback may be null.
	 */
	public void updateChats(final DoneCallback callback) {
		LorsaTo.theApp.getApi().getChats(new APIResponse<Map<String, Map<String, Chat>>>() {
			@Override
			public void onSuccess(Map<String, Map<String, Chat>> response) {
				synchronized (ChatHandler.this) {
					chats = response;
				}
				if (callback != null) {
					callback.done(null);
				}
			}

			@Override
			public void onError(Exception e) {
				if (callback != null) {
					callback.done(e);
				}
			}
		});
	}

	/**
	 * Parses the /chats.json array. A chat already known keeps its local last message, unread
	 * count and read time. Elements that fail to parse are left out.
	 */
	public Map<String, Map<String, Chat>> parseChats(JSONArray array) {
		Map<String, Map<String, Chat>> result = new LinkedHashMap<String, Map<String, Chat>>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject chatObject = array.optJSONObject(i);
			if (chatObject == null) {
				continue;
			}
			Chat oldChat = getSpecificChat(chatObject.optString("eventId", null), chatObject.optString("chatId", null));
			Chat chat = new Chat(chatObject, oldChat);
			if (chat.getId() == null || chat.getEventId() == null) {
				Log.e(TAG, "Skipping chat without id: " + chatObject);
				continue;
			}
			put(result, chat);
		}
		return result;
	}

	/**
	 * The interest reply carries the chat the server started for the current user under "chat";
	 * null when it started none. The chat is not added to the cache here.
	 */
	public Chat parseCurrentUserChat(JSONObject reply) {
		JSONObject chatObject = reply == null ? null : reply.optJSONObject("chat");
		if (chatObject == null) {
			return null;
		}
		Chat chat = new Chat(chatObject);
		return chat.getId() == null ? null : chat;
	}

	/**
	 * Looks in the event's chats first; with an unknown or null event id every event is searched.
	 */
	public synchronized Chat getSpecificChat(String eventId, String chatId) {
		if (chatId == null) {
			return null;
		}
		Map<String, Chat> eventChats = eventId == null ? null : chats.get(eventId);
		if (eventChats != null && eventChats.containsKey(chatId)) {
			return eventChats.get(chatId);
		}
		for (Map<String, Chat> map : chats.values()) {
			if (map.containsKey(chatId)) {
				return map.get(chatId);
			}
		}
		return null;
	}

	/**
	 * The chat of this event that the given user created, or null.
	 */
	public synchronized Chat getSpecificChat(String eventId, User user) {
		Map<String, Chat> eventChats = chats.get(eventId);
		if (eventChats == null || user == null || user.userId == null) {
			return null;
		}
		for (Chat chat : eventChats.values()) {
			if (user.userId.equals(chat.getCreatorId())) {
				return chat;
			}
		}
		return null;
	}

	public synchronized void addChat(Chat chat) {
		put(chats, chat);
	}

	public synchronized Map<String, Chat> getChatsForEvent(String eventId) {
		return chats.get(eventId);
	}

	/**
	 * Starts a chat with no members (POST /chats). It is cached before the callback runs, so the
	 * chat screen opened from the callback finds it.
	 */
	public void createChat(final String eventId, final ChatCallback callback) {
		LorsaTo.theApp.getApi().createChat(eventId, null, new APIResponse<Chat>() {
			@Override
			public void onSuccess(Chat chat) {
				addChat(chat);
				if (callback != null) {
					callback.done(chat, null);
				}
			}

			@Override
			public void onError(Exception e) {
				if (callback != null) {
					callback.done(null, e);
				}
			}
		});
	}

	/**
	 * Hands over the shared PubNub client, created on first use with the keys from /channel/open.
	 */
	public void initializePubnub(final PubnubCallback callback) {
		if (pubnub != null) {
			callback.done(pubnub, null);
			return;
		}
		LorsaTo.theApp.getApi().getChatKeys(new APIResponse<String[]>() {
			@Override
			public void onSuccess(String[] keys) {
				if (pubnub == null) {
					pubnub = new Pubnub(keys[0], keys[1]) {
						@Override
						protected String getPubnubUrl() {
							return API.rebase(super.getPubnubUrl());
						}
					};
				}
				callback.done(pubnub, null);
			}

			@Override
			public void onError(Exception e) {
				callback.done(null, e);
			}
		});
	}

	/**
	 * Every chat of every event, newest last message first; with activeOnly only active chats.
	 */
	public synchronized List<Chat> getAllChatsForUser(boolean activeOnly) {
		List<Chat> list = new ArrayList<Chat>();
		for (Map<String, Chat> eventChats : chats.values()) {
			for (Chat chat : eventChats.values()) {
				if (!activeOnly || chat.isActive()) {
					list.add(chat);
				}
			}
		}
		Collections.sort(list);
		return list;
	}

	/**
	 * Number of active chats with unread messages.
	 */
	public synchronized int getUnreadChats() {
		int count = 0;
		for (Chat chat : getAllChatsForUser(true)) {
			if (chat.getUnreadCount() > 0) {
				count++;
			}
		}
		return count;
	}

	/**
	 * A push told of a new message in this chat: a cached chat counts one more unread message,
	 * an unknown one makes the chats load again. Called from GcmIntentService's worker thread.
	 */
	public void updateChat(String eventId, String chatId) {
		synchronized (this) {
			Chat chat = getSpecificChat(eventId, chatId);
			if (chat != null) {
				chat.setUnreadCount(chat.getUnreadCount() + 1);
				return;
			}
		}
		updateChats(null);
	}

	private static void put(Map<String, Map<String, Chat>> map, Chat chat) {
		Map<String, Chat> eventChats = map.get(chat.getEventId());
		if (eventChats == null) {
			eventChats = new LinkedHashMap<String, Chat>();
			map.put(chat.getEventId(), eventChats);
		}
		eventChats.put(chat.getId(), chat);
	}
}
