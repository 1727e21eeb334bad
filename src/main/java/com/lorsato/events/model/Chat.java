/*
 * Models a group chat tied to an event: its ids and names, its status, its active members, and
 * locally tracked read state. The JSON constructor parses a server response and carries over
 * lastReadAt, unreadCount and lastMessage from an earlier Chat, or takes the read time stored in
 * ChatHandler. It then recounts unread messages and picks the newest message from the server list.
 * compareTo orders chats so the most recent conversation sorts first, and getFormattedMembers
 * builds a short member line for display.
 */
package com.lorsato.events.model;

import android.util.Log;

import com.lorsato.events.model.handler.ChatHandler;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements Comparable<Chat> {
    public static final String TAG = Chat.class.getSimpleName();

    /**
     * These status codes are compared against both the chat's own status and each member's
     * chatStatus.
     */
    public static final int STATUS_ACTIVE = 10;
    public static final int STATUS_PENDING = 15;
    public static final int STATUS_INACTIVE = 20;

    private String id, eventId, eventName, creatorId, creatorName, name;
    /**
     * Stays inactive until a status is parsed or set.
     */
    private int status = STATUS_INACTIVE;

    /**
     * Epoch milliseconds of the last message the user read; at 0, every server message counts as
     * unread.
     */
    private long lastReadAt = 0;
    private int unreadCount = 0;

    private ChatMessage lastMessage = null;

    private Set<Person> members = new HashSet<Person>();

    public Chat(String id, String eventId, String creatorId, String name) {
        this.id = id;
        this.eventId = eventId;
        this.creatorId = creatorId;
        this.name = name;
    }

    public Chat(JSONObject responseJSON) {
        this(responseJSON, null);
    }

    /**
     * Any JSONException is logged and stops parsing, leaving the fields set so far and defaults
     * for the rest.
     */
    public Chat(JSONObject responseJSON, Chat oldChat) {
        try {
            this.id = responseJSON.getString("chatId");
            this.eventId = responseJSON.getString("eventId");
            this.eventName = responseJSON.getString("eventName");
            this.creatorId = responseJSON.getString("creatorId");
            this.creatorName = responseJSON.getString("creatorName");
            this.name = responseJSON.getString("name");
            this.status = responseJSON.getInt("status");
            // Create Persons from JSON array of member objects
            JSONArray groupMemberArray = responseJSON.getJSONArray("members");
            // Only members whose chatStatus equals STATUS_ACTIVE are added; pending or inactive
            // members are left out.
            for (int i = 0; i < groupMemberArray.length(); i++) {
                JSONObject memberObject = groupMemberArray.getJSONObject(i);
                if (memberObject.getInt("chatStatus") == Chat.STATUS_ACTIVE) {
                    Person person = new Person(memberObject.getString("userId"), memberObject.getString("name"));
                    this.members.add(person);
                }
            }
            // Update locally saved lastReadAt, unreadCount, and lastMessage.

            Map<String, Long> lastReadAtMap = ChatHandler.getInstance().getLastReadAts();
            // A previous Chat takes priority over the stored map, so a refresh keeps the in-memory
            // read state. The map is consulted only when no earlier Chat is passed.
            if (oldChat != null) {
                this.lastReadAt = oldChat.getLastReadAt();
                this.unreadCount = oldChat.unreadCount;
                this.lastMessage = oldChat.lastMessage;
            } else if (lastReadAtMap.containsKey(id)) {
                this.lastReadAt = lastReadAtMap.get(id);
            }
            if (responseJSON.has("messagesFromServer")) {
                JSONArray messagesArray = responseJSON.getJSONArray("messagesFromServer");
                // Calculate the unread count
                this.unreadCount = 0;
                for (int i = 0; i < messagesArray.length(); i++) {
                    JSONObject messageObject = messagesArray.getJSONObject(i);
                    // sentAt arrives in seconds with a fractional part and is scaled to
                    // milliseconds to match lastReadAt and Date, so 1.5 becomes 1500.
                    long sentAt = (long) (1000.0 * messageObject.getDouble("sentAt"));
                    if (sentAt > this.lastReadAt) {
                        this.unreadCount++;
                    }
                    // Keeps whichever message is newest, including one carried over from oldChat,
                    // so an older server message does not replace a newer one.
                    if (lastMessage == null || lastMessage.getSentAt().getTime() < sentAt) {
                        lastMessage = new ChatMessage(messageObject);
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error while parsing JSON object for Chat...", e);
        }
    }

    /**
     * Names at most two members and summarises the rest. One member gives A; two give A and B;
     * three give A, B and C; five give A, B and 3 others. The order follows HashSet iteration,
     * which is not fixed.
     */
    public String getFormattedMembers() {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Person friend : members) {
            switch (i++) {
                case 0:
                    sb.append(friend.name);
                    break;
                case 1:
                    if (members.size() == 2) {
                        sb.append(" and ").append(friend.name);
                    } else {
                        sb.append(", ").append(friend.name);
                    }
                    break;
                default:
                    if (members.size() == 3) {
                        sb.append(" and ").append(friend.name);
                    } else {
                        sb.append(" and ").append(members.size() - 2).append(" others");
                    }
                    return sb.toString();
            }
        }
        return sb.toString();
    }

    public boolean isActive() {
        return this.status == STATUS_ACTIVE;
    }


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getLastReadAt() {
        return lastReadAt;
    }

    public void setLastReadAt(long lastReadAt) {
        this.lastReadAt = lastReadAt;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public ChatMessage getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(ChatMessage lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Set<Person> getMembers() {
        return members;
    }

    public void setMembers(Set<Person> members) {
        this.members = members;
    }

    public void addMember(Person member) {
        this.members.add(member);
    }

    @Override
    public int compareTo(Chat another) {
        // Chats with no last message, or no time on it, sort after those that have one. Otherwise
        // the later sentAt comes first, so sorting puts the most recent conversation at the top.
        if ((this.lastMessage == null || this.lastMessage.getSentAt() == null) &&
                (another == null || another.getLastMessage() == null || another.getLastMessage().getSentAt() == null)) {
            return 0;
        } else if (this.lastMessage == null || this.lastMessage.getSentAt() == null) {
            return 1;
        } else if (another == null || another.getLastMessage() == null || another.getLastMessage().getSentAt() == null) {
            return -1;
        } else if (another.getLastMessage().getSentAt().getTime() >= this.lastMessage.getSentAt().getTime()) {
            if (another.getLastMessage().getSentAt().getTime() == this.lastMessage.getSentAt().getTime()) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Chat [");
        sb.append("chatId=").append(id).append(", ");
        sb.append("eventId=").append(eventId).append(", ");
        sb.append("eventName=").append(eventName).append(", ");
        sb.append("creatorId=").append(creatorId).append(", ");
        sb.append("creatorName=").append(creatorName).append(", ");
        sb.append("lastReadAt=").append(lastReadAt).append(", ");
        sb.append("unreadCount=").append(unreadCount).append(", ");
        // Reports only the member count, not the names; status, name and lastMessage are left out.
        sb.append("membersCount=").append(members.size()).append("]");
        return sb.toString();
    }
}
