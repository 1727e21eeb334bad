/*
 * Represents one chat message, built either from fields or from a server JSON object, and turned
 * back into JSON with toJSON. Times travel as seconds with a fractional part and are held as a
 * Date in milliseconds. parseMessages turns a JSON array into a list, dropping entries whose
 * content fails Utils.safeNullCheck. getFormattedTime gives a relative or calendar label for the
 * UI, and compareTo orders messages oldest first.
 */
package com.lorsato.events.model;

import android.util.Log;

import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessage implements Comparable<ChatMessage> {
    public static final String TAG = ChatMessage.class.getSimpleName();
    /**
     * These thresholds, in milliseconds, are used by getFormattedTime.
     */
    public static final long ONE_MINUTE = 60 * 1000L;
    public static final long ONE_HOUR = 60 * ONE_MINUTE;

    public ChatMessage() {

    }

    public ChatMessage(String authorName, String authorId, String content, Date sentAt) {
        this.authorName = authorName;
        this.authorId = authorId;
        this.content = content;
        this.sentAt = sentAt;
    }

    /**
     * Sender fields are optional and stay null when there is no sender object. A missing text or
     * sentAt raises JSONException, which is logged and leaves the later fields unset.
     */
    public ChatMessage(JSONObject messageObject) {
        try {
            if (messageObject.has("sender")) {
                this.authorName = messageObject.getJSONObject("sender").getString("name");
                this.authorId = messageObject.getJSONObject("sender").getString("userId");
            }
            this.content = messageObject.getString("text");
            double sentAtDouble = messageObject.getDouble("sentAt");
            // Scales the seconds value to milliseconds, so 12.5 becomes 12500.
            long sentAtMillis = (long) (1000.0 * sentAtDouble);
            this.sentAt = new Date(sentAtMillis);
            if (messageObject.has("isSystem")) {
                this.isSystem = messageObject.getBoolean("isSystem");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing JSON object for ChatMessage...", e);
        }
    }

    private String authorName, authorId, content, chatId;
    private Date sentAt;
    private boolean isSystem = false;

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public String getAuthorId() {
        return authorId;
    }

    public void setAuthorId(String authorId) {
        this.authorId = authorId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getSentAt() {
        return sentAt;
    }

    public void setSentAt(Date sentAt) {
        this.sentAt = sentAt;
    }

    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean isSystem) {
        this.isSystem = isSystem;
    }

    /**
     * Compares the author id with the logged-in user's id from HTLoginManager. A message with no
     * author, such as one parsed without a sender, returns false.
     */
    public boolean isFromCurrentUser() {
        return (authorId == null) ? false : authorId.equals(HTLoginManager.getInstance().getUserId());
    }

    /**
     * Picks the first label that matches the message's age. Under a minute gives Now, under an
     * hour gives whole minutes, and under four hours gives whole hours. After that it gives Today
     * at, Yesterday at, or month and day with the time. For example, 90 minutes ago becomes 1h ago
     * because the division truncates. A null sentAt returns null.
     */
    public String getFormattedTime() {
        String stringTimestamp = null;

        if (sentAt != null) {
            DateTime now = new DateTime();
            DateTime yesterday = now.minusDays(1);
            DateTime sentAtDT = new DateTime(sentAt);
            // A sentAt later than now makes this negative, which falls into the Now branch.
            long millisDiff = new Date().getTime() - sentAt.getTime();

            if (millisDiff < ONE_MINUTE) {
                stringTimestamp = "Now";
            } else if (millisDiff < ONE_HOUR) {
                int minsAgo = (int) (millisDiff / ONE_MINUTE);
                stringTimestamp = minsAgo + " min ago";
            } else if (millisDiff < 4 * ONE_HOUR) {
                int hoursAgo = (int) (millisDiff / ONE_HOUR);
                stringTimestamp = hoursAgo + "h ago";
            } else if (now.withTimeAtStartOfDay().equals(sentAtDT.withTimeAtStartOfDay())) {
                stringTimestamp = new SimpleDateFormat("'Today at' HH:mm", Locale.US).format(sentAt);
            } else if (yesterday.withTimeAtStartOfDay().equals(sentAtDT.withTimeAtStartOfDay())) {
                stringTimestamp = new SimpleDateFormat("'Yesterday at' HH:mm", Locale.US).format(sentAt);
            } else {
                stringTimestamp = new SimpleDateFormat("MMM dd 'at' HH:mm", Locale.US).format(sentAt);
            }
        }

        return stringTimestamp;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ChatMessage [");
        if (authorName != null) {
            sb.append("author=").append(authorName).append(", ");
        }
        if (sentAt != null) {
            sb.append("sentAt=").append(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(sentAt)).append(", ");
        }
        if (content != null) {
            sb.append("content=").append(content).append(", ");
        }
        sb.append("isSystem=").append(isSystem);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes the same keys the JSON constructor reads, converting milliseconds back to fractional
     * seconds; chatId is not included. On JSONException the result is null.
     */
    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", this.content);
            double sentAtDouble = ((double) sentAt.getTime()) / 1000.0;
            jsonObject.put("sentAt", sentAtDouble);
            JSONObject sender = new JSONObject();
            sender.put("userId", this.authorId);
            sender.put("name", this.authorName);
            jsonObject.put("sender", sender);
            jsonObject.put("isSystem", isSystem);
        } catch (JSONException e) {
            e.printStackTrace();
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * An element that is not an object is skipped after its stack trace is printed, and the
     * remaining elements are still parsed.
     */
    public static List<ChatMessage> parseMessages(JSONArray messagesArray) {
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        for (int i = 0; i < messagesArray.length(); i++) {
            try {
                JSONObject messageJSON = messagesArray.getJSONObject(i);
                ChatMessage message = new ChatMessage(messageJSON);
                if (Utils.safeNullCheck(message.getContent())) {
                    messages.add(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return messages;
    }

    @Override
    public int compareTo(ChatMessage another) {
        return Long.compare(this.sentAt.getTime(), another.sentAt.getTime());
    }
}
