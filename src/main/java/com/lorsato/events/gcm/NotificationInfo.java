/*
 * Holds one notification's fields as public mutable state, shared by the push handler, the
 * notification database and the tap-intent builder. Its kind string places it in the preference
 * groups the push handler checks: daily, reminder, invitation, friend request, friend activity and
 * chat. Each group is an exact string match against the constants, so a null or unrecognised kind
 * falls in no group. It also renders itself as text for logs and as JSON for intents.
 */
package com.lorsato.events.gcm;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationInfo {

		private static final String TAG = NotificationInfo.class.getSimpleName();
		
		public static final String KIND_DAILY = "daily";
		public static final String KIND_REMINDER = "reminder";
		public static final String KIND_SHARE = "share";
		public static final String KIND_CREATE_EVENT = "createEvent";
		public static final String KIND_FB_INVITE = "facebookInvite";
		public static final String KIND_JOIN = "join";
		public static final String KIND_FRIEND_ACCEPTED = "friendAccepted";
		public static final String KIND_FRIEND = "friend";
		public static final String KIND_CHAT_MESSAGE = "chatMessage";
		public static final String KIND_CHAT_INVITE = "chatInvite";
		public static final String KIND_IN = "in";
		public static final String KIND_HERE = "here";
		public static final String KIND_INTERESTED = "interested";

		/**
		 * One of the NotificationType codes; when posted, it is also the notification id and the
		 * pending-intent request code.
		 */
		public int type;
		/**
		 * Boxed so it can be absent; toString prints it only when it is not null.
		 */
		public Integer id;
		public String title;
		public String msg;
		public String eventId;
		public String userId;
		public String chatId;
		public String kind;
		/**
		 * Neither constructor sets it; toString prints it, but toJson leaves it out.
		 */
		public String data;
		/**
		 * Epoch milliseconds; it stays 0 unless assigned after construction.
		 */
		public long when;
		public boolean clicked;

		/**
		 * Constructor for unknown new notifications
		 * @param title the message to display
		 */
		public NotificationInfo(String title) {
			// Title-only form used for error reports: type NONE with every other field null.
			this(NotificationType.NONE, title, null, null, null, null, null);
   		}

		public NotificationInfo(int type, String title, String msg,
				String eventId, String userId, String chatId, String kind) {
			super();
			this.type = type;
			this.title = title;
			this.msg = msg;
			this.eventId = eventId;
			this.userId = userId;
			this.chatId = chatId;
			this.kind = kind;
		}
		
		/**
		 * Calling equals on the constant keeps these checks null-safe; a null kind gives false.
		 */
		public boolean isDaily() {
			return KIND_DAILY.equals(this.kind);
		}
		
		public boolean isEventReminder() {
			return KIND_REMINDER.equals(this.kind);
		}
		
		public boolean isEventInvitation() {
			return KIND_FB_INVITE.equals(this.kind) || KIND_SHARE.equals(this.kind) || KIND_CREATE_EVENT.equals(this.kind);
		}
		
		public boolean isFriendRequest() {
			return KIND_JOIN.equals(this.kind) || KIND_FRIEND_ACCEPTED.equals(this.kind) || KIND_FRIEND.equals(this.kind);
		}
		
		public boolean isFriendActivity() {
			return KIND_INTERESTED.equals(this.kind) || KIND_IN.equals(this.kind) || KIND_HERE.equals(this.kind);
		}
		

		public boolean isChatActivity() {
			return KIND_CHAT_INVITE.equals(this.kind) || KIND_CHAT_MESSAGE.equals(this.kind);
		}

		/**
		 * Null optional fields are skipped, but type, when and clicked are always printed, and
		 * each field ends with ", ". So an info holding only a title reads "NotificationInfo
		 * [type=-1, title=x, when=0, clicked=false, ]".
		 */
		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("NotificationInfo [");
			if (id != null) {
				builder.append("id=");
				builder.append(id);
				builder.append(", ");
			}
			builder.append("type=");
			builder.append(type);
			builder.append(", ");
			if (kind != null) {
				builder.append("kind=");
				builder.append(kind);
				builder.append(", ");
			}
			if (title != null) {
				builder.append("title=");
				builder.append(title);
				builder.append(", ");
			}
			if (msg != null) {
				builder.append("msg=");
				builder.append(msg);
				builder.append(", ");
			}
			if (eventId != null) {
				builder.append("eventId=");
				builder.append(eventId);
				builder.append(", ");
			}
			if (userId != null) {
				builder.append("userId=");
				builder.append(userId);
				builder.append(", ");
			}
			if (chatId != null) {
				builder.append("chatId=");
				builder.append(chatId);
				builder.append(", ");
			}
			builder.append("when=");
			builder.append(when);
			builder.append(", ");
			builder.append("clicked=");
			builder.append(clicked);
			builder.append(", ");
			if (data != null) {
				builder.append("data=");
				builder.append(data);
			}
			builder.append("]");
			return builder.toString();
		}
		/**
		 * Generate a JSON string for use in an Android Intent
		 * @return the JSON encoded notification
		 */
		public String toJson() {
			// eventId, title and msg are put even when null, which removes their keys; userId, id,
			// data and clicked are never written.
			JSONObject json = new JSONObject();

			try {
				json.put(IntentFields.TYPE, type);
				json.put(IntentFields.WHEN, when);
				json.put(IntentFields.EVENT_ID, eventId);
				json.put(IntentFields.TITLE, title);
				json.put(IntentFields.ALERT, msg);
				if (chatId != null)
					json.put(IntentFields.CHAT_ID, chatId);
				if (kind != null)
					json.put(IntentFields.KIND, kind);
			} catch (JSONException e) {
				Log.e(TAG, "Error encoding to json", e);
			}

			return json.toString();
		}
}
