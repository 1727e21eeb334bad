package com.lorsato.backend;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The backend replacement's data: users and their relations, categories, venues, events, chats
 * and sessions, filled from seed.json and changed only by the requests Backend serves.
 * Every read and write happens under Backend's lock on this object.
 */
public class Store {
    // Relation bits as the app reads them (model/Relation): each user holds the mask it has
    // towards every other user.
    public static final int FACEBOOK = 1, FOLLOWS = 2, LEADS = 4, FRIENDS = 8, REQUESTS = 16, INVITES = 32;
    static final String[] RELATION_NAMES = {"facebook", "follows", "leads", "friends", "requests", "invites"};

    public static class User {
        public String id, firstName, lastName, email, gender, birthday, phone, fbToken, googleCode;
        public Double lat, lng;
        public long joinedAt;
        public boolean isNew;
        public List<String> categories = new ArrayList<String>();
        /** Other user id → relation mask from this user's side. */
        public Map<String, Integer> relations = new LinkedHashMap<String, Integer>();
        /** Synced address book: phone → name. */
        public Map<String, String> contacts = new LinkedHashMap<String, String>();
        public List<String> devices = new ArrayList<String>();

        public String name() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }

        public int relation(String other) {
            Integer mask = relations.get(other);
            return mask == null ? 0 : mask;
        }
    }

    public static class Venue {
        public String id, name, street, city, state, zip;
        public double lat, lng;
    }

    public static class Event {
        public String id, name, description, link, picture, venueId, address, creatorId, privacy;
        public long start, end;
        public double lat, lng;
        public List<String> tags = new ArrayList<String>();
        public JSONArray sellers = new JSONArray(), offers = new JSONArray(), images = new JSONArray();
        /** userId → Attendance code (20 invited, 30 interested, 50 going, 60 here). */
        public Map<String, Integer> status = new LinkedHashMap<String, Integer>();
        /** userId → the user's own Interest code (5 hidden, 45 interested, 55 in, 65 here). */
        public Map<String, Integer> interests = new LinkedHashMap<String, Integer>();
        public int views, invitesSent, shares;
    }

    public static class Chat {
        public String id, eventId, creatorId, name;
        public int status = 10;
        /** userId → chatStatus (10 active, 20 removed). */
        public Map<String, Integer> members = new LinkedHashMap<String, Integer>();
        /** MessageJSON objects in the order received; sentAt in seconds. */
        public List<JSONObject> messages = new ArrayList<JSONObject>();
    }

    public final Map<String, User> users = new LinkedHashMap<String, User>();
    public final Map<String, Venue> venues = new LinkedHashMap<String, Venue>();
    public final Map<String, Event> events = new LinkedHashMap<String, Event>();
    public final Map<String, Chat> chats = new LinkedHashMap<String, Chat>();
    /** categoryId → display name. */
    public final Map<String, String> categories = new LinkedHashMap<String, String>();
    /** Session id (the `s` cookie) → user id. */
    public final Map<String, String> sessions = new LinkedHashMap<String, String>();
    /** Upload key → signature, then key → picture bytes once PUT. */
    public final Map<String, String> uploads = new LinkedHashMap<String, String>();
    public final Map<String, byte[]> pictures = new LinkedHashMap<String, byte[]>();
    /** What the app handed to the server: tracking packets, media lists, shares, contact invites. */
    public final List<JSONObject> actions = new ArrayList<JSONObject>();
    public final List<JSONObject> userMedia = new ArrayList<JSONObject>();
    public final List<JSONObject> shares = new ArrayList<JSONObject>();
    public final List<JSONObject> texts = new ArrayList<JSONObject>();
    public JSONObject settings, center, pubnub;
    private int nextId = 100;

    public static Store seed() throws Exception {
        InputStream in = Store.class.getResourceAsStream("seed.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        Store store = new Store();
        store.load(new JSONObject(out.toString("UTF-8")));
        return store;
    }

    void load(JSONObject seed) throws Exception {
        settings = seed.getJSONObject("settings");
        center = seed.getJSONObject("center");
        pubnub = seed.getJSONObject("pubnub");
        JSONArray list = seed.getJSONArray("categories");
        for (int i = 0; i < list.length(); i++) {
            categories.put(list.getJSONObject(i).getString("categoryId"), list.getJSONObject(i).getString("name"));
        }
        list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            User u = new User();
            u.id = o.getString("userId");
            u.firstName = o.optString("firstName");
            u.lastName = o.optString("lastName");
            u.email = o.optString("email", null);
            u.gender = o.optString("gender", null);
            u.birthday = o.optString("birthday", null);
            u.phone = o.optString("phone", null);
            u.fbToken = o.optString("fbToken", null);
            u.googleCode = o.optString("googleCode", null);
            u.lat = o.has("lat") ? o.getDouble("lat") : null;
            u.lng = o.has("lng") ? o.getDouble("lng") : null;
            u.joinedAt = System.currentTimeMillis() - 90L * 24 * 3600 * 1000;
            u.categories.addAll(strings(o.optJSONArray("categories")));
            JSONObject contacts = o.optJSONObject("contacts");
            for (Iterator<?> it = contacts == null ? null : contacts.keys(); it != null && it.hasNext(); ) {
                String phone = (String) it.next();
                u.contacts.put(phone, contacts.getString(phone));
            }
            users.put(u.id, u);
        }
        list = seed.getJSONArray("relations");
        for (int i = 0; i < list.length(); i++) {
            JSONArray r = list.getJSONArray(i);
            relate(r.getString(0), r.getString(1), r.getString(2), true);
        }
        list = seed.getJSONArray("venues");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Venue v = new Venue();
            v.id = o.getString("id");
            v.name = o.getString("name");
            v.street = o.getString("street");
            v.city = o.getString("city");
            v.state = o.getString("state");
            v.zip = o.getString("zip");
            v.lat = o.getDouble("lat");
            v.lng = o.getDouble("lng");
            venues.put(v.id, v);
        }
        // Seed times are days from today plus a local clock time, so the events always lie ahead.
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        list = seed.getJSONArray("events");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Event e = new Event();
            e.id = o.getString("eventId");
            e.name = o.getString("name");
            e.description = o.optString("description", null);
            e.creatorId = o.getString("creatorId");
            e.privacy = o.optString("privacy", "OPEN");
            Venue v = venues.get(o.getString("venueId"));
            e.venueId = v.id;
            e.address = v.name;
            e.lat = v.lat;
            e.lng = v.lng;
            String[] time = o.getString("time").split(":");
            Calendar start = (Calendar) today.clone();
            start.add(Calendar.DAY_OF_MONTH, o.getInt("day"));
            start.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0]));
            start.set(Calendar.MINUTE, Integer.parseInt(time[1]));
            e.start = start.getTimeInMillis();
            e.end = e.start + o.getInt("hours") * 3600000L;
            e.tags.addAll(strings(o.optJSONArray("tags")));
            if (o.has("sellers")) {
                e.sellers = o.getJSONArray("sellers");
            }
            if (o.has("offers")) {
                e.offers = o.getJSONArray("offers");
            }
            if (o.has("images")) {
                e.images = o.getJSONArray("images");
            }
            putCodes(e.status, o.optJSONObject("status"));
            putCodes(e.interests, o.optJSONObject("interests"));
            events.put(e.id, e);
        }
        list = seed.getJSONArray("chats");
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            Chat c = newChat(o.getString("chatId"), events.get(o.getString("eventId")), o.getString("creatorId"),
                    strings(o.getJSONArray("members")));
            JSONArray messages = o.getJSONArray("messages");
            for (int m = 0; m < messages.length(); m++) {
                JSONObject msg = messages.getJSONObject(m);
                double sentAt = System.currentTimeMillis() / 1000.0 - msg.getInt("minutesAgo") * 60;
                c.messages.add(message(users.get(msg.getString("sender")), msg.getString("text"), sentAt));
            }
            chats.put(c.id, c);
        }
    }

    private static void putCodes(Map<String, Integer> map, JSONObject codes) throws Exception {
        for (Iterator<?> it = codes == null ? null : codes.keys(); it != null && it.hasNext(); ) {
            String key = (String) it.next();
            map.put(key, codes.getInt(key));
        }
    }

    static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            out.add(array.optString(i));
        }
        return out;
    }

    public synchronized String newId(String prefix) {
        return prefix + (nextId++);
    }

    public User newUser(String firstName, String lastName) {
        User u = new User();
        u.id = newId("u");
        u.firstName = firstName;
        u.lastName = lastName;
        u.isNew = true;
        u.joinedAt = System.currentTimeMillis();
        users.put(u.id, u);
        return u;
    }

    /**
     * One relation change by user a towards user b, applied to both sides: a follow shows as
     * FOLLOWS on a's side and LEADS on b's; a friend request as REQUESTS on a's side and INVITES on
     * b's; a request that answers b's own request makes both friends.
     */
    public void relate(String a, String b, String type, boolean value) {
        User ua = users.get(a), ub = users.get(b);
        if (ua == null || ub == null || a.equals(b)) {
            return;
        }
        if ("facebook".equals(type)) {
            flag(ua, b, FACEBOOK, value);
            flag(ub, a, FACEBOOK, value);
        } else if ("follows".equals(type)) {
            flag(ua, b, FOLLOWS, value);
            flag(ub, a, LEADS, value);
        } else if ("leads".equals(type)) {
            flag(ua, b, LEADS, value);
            flag(ub, a, FOLLOWS, value);
        } else if ("friends".equals(type) || ("requests".equals(type) && value && (ua.relation(b) & INVITES) != 0)
                || ("invites".equals(type) && value && (ua.relation(b) & REQUESTS) != 0)) {
            flag(ua, b, FRIENDS, value);
            flag(ub, a, FRIENDS, value);
            flag(ua, b, REQUESTS | INVITES, false);
            flag(ub, a, REQUESTS | INVITES, false);
        } else if ("requests".equals(type)) {
            flag(ua, b, REQUESTS, value && (ua.relation(b) & FRIENDS) == 0);
            flag(ub, a, INVITES, value && (ua.relation(b) & FRIENDS) == 0);
        } else if ("invites".equals(type)) {
            flag(ua, b, INVITES, value);
            flag(ub, a, REQUESTS, value);
        }
    }

    private static void flag(User u, String other, int bits, boolean on) {
        int mask = on ? u.relation(other) | bits : u.relation(other) & ~bits;
        if (mask == 0) {
            u.relations.remove(other);
        } else {
            u.relations.put(other, mask);
        }
    }

    /**
     * An Interest code set (state 1) or withdrawn (state 0) by a user. A withdrawal only removes
     * the status it names, so the app's "withdraw the old status" request cannot undo the new one.
     */
    public void setInterest(Event e, String userId, int interest, int state) {
        Integer attendance = null;
        if (interest == 45 || interest == 55 || interest == 65) {
            attendance = interest == 45 ? 30 : interest == 55 ? 50 : 60;
        }
        if (state == 1) {
            e.interests.put(userId, interest);
            if (attendance != null) {
                e.status.put(userId, attendance);
            } else if (interest == 5) {
                e.status.remove(userId);
            }
        } else if (Integer.valueOf(interest).equals(e.interests.get(userId))) {
            e.interests.remove(userId);
            if (attendance != null && attendance.equals(e.status.get(userId))) {
                e.status.remove(userId);
            }
        }
    }

    /** Marks known users as invited, leaving anyone who already has a status as they are. */
    public int invite(Event e, List<String> userIds) {
        int count = 0;
        for (String id : userIds) {
            if (users.containsKey(id) && !e.status.containsKey(id)) {
                e.status.put(id, 20);
                count++;
            }
        }
        e.invitesSent += count;
        return count;
    }

    public Chat newChat(String id, Event e, String creatorId, List<String> members) {
        Chat c = new Chat();
        c.id = id;
        c.eventId = e.id;
        c.creatorId = creatorId;
        c.name = e.name;
        c.members.put(creatorId, 10);
        for (String m : members) {
            if (users.containsKey(m)) {
                c.members.put(m, 10);
            }
        }
        chats.put(c.id, c);
        return c;
    }

    public static JSONObject message(User sender, String text, double sentAt) throws Exception {
        JSONObject from = new JSONObject();
        from.put("userId", sender.id);
        from.put("name", sender.firstName);
        JSONObject msg = new JSONObject();
        msg.put("text", text);
        msg.put("sentAt", sentAt);
        msg.put("sender", from);
        msg.put("isSystem", false);
        return msg;
    }
}
