/*
 * Declares the client contract for the event backend together with the settings every
 * implementation shares. The PRODUCTION flag picks the production or staging base for each of the
 * four URL enums. Each enum's getUrl passes its base through rebase before appending an endpoint
 * path. Network methods return nothing and deliver their results later through an APIResponse,
 * TaskHandler or ListCallback argument; only the URL builders return a String directly. A few
 * tracking methods take no callback at all, so callers get no notice of success or failure.
 */
package com.lorsato.events.api;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.interfaces.ListCallback;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.ChatMessage;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Settings;
import com.lorsato.events.model.TicketSeller;
import com.lorsato.events.model.User;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.model.Venue;
import com.lorsato.events.util.RelationManager;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public interface API {
    /**
     * Header names; RequestHelper matches them case-insensitively against existing header keys, so
     * entries such as "cookie" or "user-agent" are also found.
     */
    String COOKIE = "Cookie";
    String SET_COOKIE = "Set-Cookie";
    String USER_AGENT = "User-Agent";

    /**
     * A compile-time constant: setting it to false switches all four bases below to their STAGING
     * entries at once.
     */
    boolean PRODUCTION = true;
    /**
     * Base for the mobile JSON endpoints built in BaseApiImpl. WEB_BASE serves user and event page
     * links, IMG_BASE image uploads, and SHARING_BASE share links and the chat endpoints.
     */
    MobileAPI API_BASE = PRODUCTION ? MobileAPI.PROD : MobileAPI.STAGING;
    Web WEB_BASE = PRODUCTION ? Web.PROD : Web.STAGING;
    ImageAPI IMG_BASE = PRODUCTION ? ImageAPI.PROD : ImageAPI.STAGING;
    SharingAPI SHARING_BASE = PRODUCTION ? SharingAPI.PROD : SharingAPI.STAGING;

    /**
     * Cookie name for the session: RequestHelper sends it as s=<id> and looks for a pair named
     * exactly this in Set-Cookie headers.
     */
    static final String SESSION_COOKIE = "s";

    /**
     * The one setting that moves the app to a replacement server: when the system property
     * lorsato.server is set (e.g. http://127.0.0.1:8080), every base and the PubNub client go there,
     * with the original host as the first path segment. Without it the addresses stay as they are.
     */
    static String rebase(String url) {
        // The property is read on every call, so setting it at runtime redirects URLs built
        // afterwards, while URLs built earlier keep their old host.
        String server = System.getProperty("lorsato.server");
        return server == null ? url : url.replaceFirst("^https?://", server + "/");
    }

    /**
     * BaseApiImpl builds the chat membership, message and chat-list URLs from SHARING_BASE rather
     * than API_BASE.
     */
    void removeChatMembers(String chatId, Collection<Person> members, boolean autoAdded, ListCallback<Person> callback);

    void addChatMembers(String chatId, Collection<Person> members, ListCallback<Person> callback);

    String getEventImageUrl(String id, int size);

    String getEventImageUrl(String id, int size, boolean redirect);

    void sendServerCreateEvent(JSONObject eventJSON, Bitmap image, APIResponse<JSONObject> callback);

    void inviteFriendsToEvent(String eventID, Collection<Person> friends, APIResponse<Chat> callback);

    void authenticateUser(String token, Long expiresAt, String deviceInfo, APIResponse<JSONObject> callback);

    void getIncludedFriends(boolean includeXMPP, TaskHandler<List<Friend>> execute);

    String getPersonUrl(Person person);

    String getPersonProfileImageUrl(String userId, int size);

    String getPersonProfileImageUrl(String userId, int size, boolean redirect);

    void getLocationFromReference(String reference, APIResponse<JSONObject> callback);

    void getLocationSearchResults(HashMap<String, String> params, String input, APIResponse<JSONObject> callback);

    void getAddressFromLatLng(LatLng currentLocation, APIResponse<String> callback);

    void getUserInfo(String userId, TaskHandler<User> handler);

    void getSuggestedFriends(TaskHandler<List<Friend>> execute);

    void getFriends(String userId, TaskHandler<List<Friend>> execute);

    void getRelations(String userId, TaskHandler<Map<String, List<? extends Person>>> worker);

    void getInterests(TaskHandler<List<UserInterest>> handler);

    void pullUserCategories(String userId, TaskHandler<List<String>> handler);

    void updateInterests(User user, List<String> list, APIResponse<String> callback);

    void updateRelationStatus(String userId, List<RelationManager.RelationUpdate> relationUpdateList, APIResponse<String> callback);

    void syncContacts(Collection<Contact> contacts, APIResponse<String> callback);

    void inviteContacts(Collection<Contact> contacts, APIResponse<String> callback);

    void authenticateUserForGoogle(String authCode, String userId, String deviceInfo, APIResponse<JSONObject> callback);

    /**
     * This call, sendFriendTracking and sendGetTicketsTracking take no callback, so the caller is
     * not told whether the report reached the server.
     */
    void sendEventTracking(Set<Event> events, String eventOrigin, String action);

    void sendMediaList(JSONObject json, APIResponse<JSONObject> apiResponse);

    void sendShareTracking(Event event, String channel, APIResponse<String> response);

    void registerDevice(Map<String, String> params, APIResponse<String> apiResponse);

    void getVenueInfo(String placeId, TaskHandler<Venue> handler);

    void flushTracking(APIResponse<JSONObject> handler);

    void sendFriendTracking(Set<Person> people, String pane, String type, String eventId);

    /**
     * inEvent, hereEvent and interestEvent share a signature; the new state is passed in
     * alongside the event rather than read from it.
     */
    void inEvent(Event event, Interest.State state, Collection<Person> extraFriends, final boolean sendSmsFromServer, APIResponse<Chat> callback);

    void hereEvent(Event event, Interest.State state, Collection<Person> extraFriends, final boolean sendSmsFromServer, APIResponse<Chat> callback);

    void interestEvent(Event event, Interest.State state, Collection<Person> extraFriends, final boolean sendSmsFromServer, APIResponse<Chat> callback);

    void deleteEvent(String eventUid, APIResponse<String> callback);

    void hideEvent(Event event, boolean sendSmsFromServer, APIResponse<Chat> callback);

    void getEvents(Map<String, Object> params, TaskHandler<List<Event>> loadworker);

    void getEvent(String eventId, TaskHandler<Event> loadworker);

    void getSettings(APIResponse<Settings> callback);

    String getEventUrl(Event event);

    String getEventShareUrl(Event event);

    void sendGetTicketsTracking(TicketSeller seller, String eventId, long timestamp);

    void getChatKeys(APIResponse<String[]> callback);

    void getChats(APIResponse<Map<String, Map<String, Chat>>> callback);

    void getChatMessages(String chatId, ListCallback<ChatMessage> callback);

    void createChatMessage(String chatId, ChatMessage chatMessage, APIResponse<String> callback);

    void createChat(String eventId, List<Person> members, APIResponse<Chat> callback);

}
