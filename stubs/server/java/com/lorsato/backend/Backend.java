package com.lorsato.backend;

import com.lorsato.backend.Store.Chat;
import com.lorsato.backend.Store.Event;
import com.lorsato.backend.Store.User;
import com.lorsato.backend.Store.Venue;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stands in for the app's own backend: the MobileAPI, ImageAPI, SharingAPI and Web bases, reached
 * through API.rebase as http://127.0.0.1:PORT/{host}/{path}. Every reply is computed from the
 * request and the Store that seed.json fills. The PubNub replacement is mounted on the same server.
 */
public class Backend implements HttpHandler {
    static final String JSON = "application/json; charset=utf-8";
    static final double NEARBY_MILES = 25;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");

    private static Backend instance;

    public volatile Store store;
    public final HttpServer server;
    /** http://127.0.0.1:PORT, the value of the lorsato.server property. */
    public final String url;
    private final SecureRandom random = new SecureRandom();

    private Backend(Store store, HttpServer server) {
        this.store = store;
        this.server = server;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Starts the server once (per class loader) on an ephemeral port of 127.0.0.1 and points the
     * app at it by setting the lorsato.server property, which every call re-asserts.
     */
    public static synchronized Backend start() {
        return start(0);
    }

    static synchronized Backend start(int port) {
        if (instance == null) {
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "backend");
                        t.setDaemon(true);
                        return t;
                    }
                }));
                instance = new Backend(Store.seed(), server);
                server.createContext("/", instance);
                PubnubServer.register(server);
                server.start();
            } catch (Exception e) {
                throw new IllegalStateException("Backend did not start", e);
            }
        }
        System.setProperty("lorsato.server", instance.url);
        return instance;
    }

    /** Manual run: java ... com.lorsato.backend.Backend [port] */
    public static void main(String[] args) throws Exception {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("lorsato.server=" + backend.url);
        Thread.sleep(Long.MAX_VALUE);
    }

    static class Reply {
        int code = 200;
        String type = JSON;
        byte[] body;
        String cookie;

        Reply(Object json) {
            body = String.valueOf(json).getBytes(StandardCharsets.UTF_8);
        }
    }

    static class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = read(ex.getRequestBody());
            synchronized (store) {
                reply = route(ex, body);
            }
        } catch (Fail f) {
            reply = new Reply("{\"error\":" + JSONObject.quote(f.getMessage()) + "}");
            reply.code = f.code;
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply("{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}");
            reply.code = 400;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.cookie != null) {
            ex.getResponseHeaders().add("Set-Cookie", reply.cookie);
        }
        ex.sendResponseHeaders(reply.code, reply.body.length == 0 ? -1 : reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    private Reply route(HttpExchange ex, byte[] raw) throws Exception {
        String method = ex.getRequestMethod();
        List<String> path = new ArrayList<String>(Arrays.asList(ex.getRequestURI().getRawPath().substring(1).split("/")));
        String host = path.remove(0);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        User me = viewer(ex.getRequestHeaders().getFirst("Cookie"));
        String[] s = path.toArray(new String[0]);
        if (host.equals("img.appsite.example")) {
            return images(method, s, q, raw, me);
        }
        if (host.equals("www.appsite.example")) {
            return web(s, me);
        }
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, "UTF-8"));
        if (host.equals("m.appsite.example")) {
            return chats(method, s, body, me);
        }
        if (host.equals("api.appsite.example") && s.length > 1 && s[0].equals("mobile")) {
            return api(method, Arrays.copyOfRange(s, 1, s.length), q, body, me);
        }
        throw new Fail(404, "no route " + ex.getRequestURI());
    }

    // ---- MobileAPI: https://api.appsite.example/mobile ----

    private Reply api(String m, String[] s, Map<String, String> q, JSONObject body, User me) throws Exception {
        String r = s[0];
        if (r.equals("authenticate")) {
            return authenticate(body);
        } else if (r.equals("settings")) {
            return new Reply(store.settings);
        } else if (r.equals("events") && s.length == 2 && s[1].equals("search")) {
            return new Reply(search(me, body.getJSONObject("query")));
        } else if (r.equals("events") && s.length == 2 && s[1].equals("create")) {
            return new Reply(new JSONObject().put("id", create(need(me), body.getJSONObject("event")).id));
        } else if (r.equals("events") && s.length == 2 && s[1].equals("invite")) {
            Event e = event(body.getString("eventId"));
            need(me);
            List<String> ids = new ArrayList<String>();
            JSONArray attendees = body.getJSONArray("attendees");
            for (int i = 0; i < attendees.length(); i++) {
                ids.add(attendees.getJSONObject(i).getString("userId"));
            }
            return new Reply(new JSONObject().put("invited", store.invite(e, ids)));
        } else if (r.equals("events") && s.length == 2 && m.equals("DELETE")) {
            Event e = event(s[1]);
            if (!e.creatorId.equals(need(me).id)) {
                throw new Fail(403, "only the host deletes an event");
            }
            store.events.remove(e.id);
            return new Reply(new JSONObject());
        } else if (r.equals("events") && s.length == 2) {
            Event e = event(s[1]);
            if (!visible(e, me)) {
                throw new Fail(404, "no event " + e.id);
            }
            e.views++;
            return new Reply(eventJson(e, me, me == null ? null : me.lat, me == null ? null : me.lng));
        } else if (r.equals("events") && s.length == 3 && s[2].equals("interest")) {
            return new Reply(interest(event(s[1]), need(me), body));
        } else if (r.equals("users") && s.length >= 2) {
            return new Reply(users(m, s, body, me));
        } else if (r.equals("includedFriends")) {
            JSONArray out = new JSONArray();
            for (User f : related(need(me), Store.FRIENDS | Store.FACEBOOK | Store.FOLLOWS)) {
                JSONObject o = new JSONObject().put("name", f.name()).put("userId", f.id).put("membership", 1);
                if (f.lat != null) {
                    o.put("locationFilter", new JSONObject().put("lat", f.lat).put("lng", f.lng));
                }
                out.put(o);
            }
            return new Reply(out);
        } else if (r.equals("suggestedFriends")) {
            return new Reply(suggested(need(me)));
        } else if (r.equals("categories")) {
            JSONArray out = new JSONArray();
            for (Map.Entry<String, String> c : store.categories.entrySet()) {
                out.put(new JSONObject().put("categoryId", c.getKey()).put("name", c.getValue())
                        .put("picture", img("/img/category/picture/" + c.getKey() + "?size=200")));
            }
            return new Reply(out);
        } else if (r.equals("invite")) {
            // The server texts each contact the invite message on the user's behalf.
            need(me);
            JSONArray contacts = body.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                text(me, contacts.getJSONObject(i));
            }
            return new Reply(new JSONObject().put("sent", contacts.length()));
        } else if (r.equals("contacts")) {
            need(me);
            JSONArray contacts = body.getJSONArray("contacts");
            for (int i = 0; i < contacts.length(); i++) {
                me.contacts.put(digits(contacts.getJSONObject(i).optString("phone")), contacts.getJSONObject(i).optString("name"));
            }
            return new Reply(new JSONObject().put("contacts", me.contacts.size()));
        } else if (r.equals("register")) {
            need(me).devices.add(body.getString("deviceId"));
            return new Reply(new JSONObject());
        } else if (r.equals("share")) {
            need(me);
            store.shares.add(body.put("userId", me.id));
            Event e = store.events.get(body.optString("eventId"));
            if (e != null) {
                e.shares++;
            }
            return new Reply(new JSONObject());
        } else if (r.equals("actions")) {
            JSONArray actions = body.getJSONArray("actions");
            for (int i = 0; i < actions.length(); i++) {
                store.actions.add(actions.getJSONObject(i));
            }
            return new Reply(new JSONObject().put("received", actions.length()));
        } else if (r.equals("userMedia")) {
            store.userMedia.add(body);
            return new Reply(new JSONObject());
        } else if (r.equals("locations") && s.length == 2) {
            return new Reply(venueJson(venue(s[1])));
        } else if (r.equals("places") && s.length == 2) {
            return new Reply(places(s[1], q));
        }
        throw new Fail(404, "no endpoint /" + r);
    }

    private Reply authenticate(JSONObject body) throws Exception {
        User user = null;
        if (body.has("access_token")) {
            user = find("fb", body.getString("access_token"));
        } else if (body.has("google_code")) {
            user = find("google", body.getString("google_code"));
        }
        if (user == null) {
            // An unknown token or code signs up a new user with it; no body signs in anonymously.
            String kind = body.has("google_code") ? "Google" : body.has("access_token") ? "Facebook" : "Guest";
            user = store.newUser(kind, kind.equals("Guest") ? "" : "User");
            user.fbToken = body.optString("access_token", null);
            user.googleCode = body.optString("google_code", null);
        }
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        store.sessions.put(session, user.id);
        JSONObject location = new JSONObject().put("city", store.center.getString("city"))
                .put("country", store.center.getString("country")).put("region", store.center.getString("region"))
                .put("zip", store.center.getString("zip")).put("addr", "127.0.0.1")
                .put("lat", user.lat != null ? user.lat : store.center.getDouble("lat"))
                .put("lng", user.lng != null ? user.lng : store.center.getDouble("lng"));
        Reply reply = new Reply(new JSONObject().put("user", userJson(user, user)).put("location", location)
                .put("statsId", "stats-" + user.id));
        user.isNew = false;
        reply.cookie = "s=" + session + "; Path=/; HttpOnly";
        return reply;
    }

    private User find(String kind, String token) {
        for (User u : store.users.values()) {
            if (token.equals(kind.equals("fb") ? u.fbToken : u.googleCode)) {
                return u;
            }
        }
        return null;
    }

    private JSONObject search(User me, JSONObject query) throws Exception {
        JSONObject loc = query.optJSONObject("viewerLocation");
        Double lat = null, lng = null;
        if (loc != null && loc.has("lat") && loc.has("lng")) {
            lat = loc.getDouble("lat");
            lng = loc.getDouble("lng");
            if (me != null) {
                me.lat = lat;
                me.lng = lng;
            }
        } else if (me != null && me.lat != null) {
            lat = me.lat;
            lng = me.lng;
        }
        // startDate is the local date at 00:00 UTC; the timezone (hours) moves it to local midnight.
        long from = query.has("startDate") ? parseTime(query.getString("startDate")) - query.optInt("timezone") * 3600000L
                : midnight();
        long to = from + Integer.parseInt(query.optString("days", "1")) * 86400000L;
        String text = query.optString("text").toLowerCase();
        String category = query.optString("categoryFilter", null);
        String ticketed = query.optString("ticketedEvents", null);
        boolean nearby = "nearby".equals(query.optString("filter")) && lat != null;
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (Event e : store.events.values()) {
            if (e.start >= to || Math.max(e.start, e.end) < from || !visible(e, me)
                    || !(e.name + " " + e.description + " " + e.address).toLowerCase().contains(text)
                    || (category != null && !e.tags.contains(category))
                    || (ticketed != null && (!e.tags.contains(ticketed) || e.sellers.length() == 0))
                    || (nearby && miles(lat, lng, e.lat, e.lng) > NEARBY_MILES)
                    || (query.has("followStatusLimit") && friendsGoing(e, me) == 0)) {
                continue;
            }
            found.add(eventJson(e, me, lat, lng));
        }
        JSONArray sections = new JSONArray().put(new JSONObject().put("id", query.optString("filter", "all")).put("sortScore", 0));
        return new JSONObject().put("sections", sections).put("events", new JSONArray(found));
    }

    private Event create(User me, JSONObject ev) throws Exception {
        Event e = new Event();
        e.id = store.newId("e");
        e.name = ev.getString("name");
        e.description = ev.optString("description", null);
        e.link = ev.optString("link", null);
        e.start = parseTime(ev.getString("startTime"));
        long end = ev.has("endTime") ? parseTime(ev.getString("endTime")) : 0;
        e.end = end > e.start ? end : 0;
        e.address = ev.optString("location", null);
        e.lat = ev.optDouble("lat", store.center.getDouble("lat"));
        e.lng = ev.optDouble("lng", store.center.getDouble("lng"));
        e.creatorId = me.id;
        e.privacy = ev.optString("privacy", "OPEN");
        e.tags.addAll(Store.strings(ev.optJSONArray("tags")));
        e.picture = ev.optString("picture", null);
        e.status.put(me.id, 50);
        e.interests.put(me.id, 55);
        List<String> invited = new ArrayList<String>();
        JSONArray attendees = ev.optJSONArray("attendees");
        for (int i = 0; attendees != null && i < attendees.length(); i++) {
            invited.add(attendees.getJSONObject(i).getString("userId"));
        }
        store.invite(e, invited);
        store.events.put(e.id, e);
        return e;
    }

    /** Sets or withdraws the user's status; included friends are invited and join the user's chat. */
    private JSONObject interest(Event e, User me, JSONObject body) throws Exception {
        int state = body.getInt("state");
        store.setInterest(e, me.id, body.getInt("status"), state);
        List<String> users = Store.strings(body.optJSONArray("users"));
        JSONObject reply = new JSONObject();
        if (state == 1 && !users.isEmpty()) {
            // Contacts come as {name, phone} objects; with sendShares the server texts them.
            JSONArray entries = body.getJSONArray("users");
            for (int i = 0; body.optBoolean("sendShares") && i < entries.length(); i++) {
                if (entries.get(i) instanceof JSONObject) {
                    text(me, entries.getJSONObject(i));
                }
            }
            store.invite(e, users);
            Chat chat = null;
            for (Chat c : store.chats.values()) {
                if (c.eventId.equals(e.id) && c.creatorId.equals(me.id)) {
                    chat = c;
                }
            }
            if (chat == null) {
                chat = store.newChat(store.newId("c"), e, me.id, users);
            }
            for (String id : users) {
                if (store.users.containsKey(id)) {
                    chat.members.put(id, 10);
                }
            }
            reply.put("chat", chatJson(chat));
        }
        return reply;
    }

    /** Texts a contact the invite message on the user's behalf. */
    private void text(User me, JSONObject contact) throws JSONException {
        String text = store.settings.optString("sms_invite_link").replace("|name|", me.name());
        store.texts.add(new JSONObject().put("from", me.id).put("name", contact.optString("name"))
                .put("phone", digits(contact.optString("phone"))).put("text", text));
    }

    private Object users(String m, String[] s, JSONObject body, User me) throws Exception {
        User u = user(s[1]);
        if (s.length == 2) {
            return userJson(u, me);
        } else if (s[2].equals("friends")) {
            JSONArray out = new JSONArray();
            for (String id : u.relations.keySet()) {
                out.put(friendJson(store.users.get(id), u.relation(id), u));
            }
            return out;
        } else if (s[2].equals("relation") && m.equals("POST")) {
            need(me);
            JSONArray changes = body.getJSONArray("users");
            for (int i = 0; i < changes.length(); i++) {
                JSONObject c = changes.getJSONObject(i);
                store.relate(me.id, c.getString("userId"), c.getString("type"), c.getBoolean("value"));
            }
            return new JSONObject();
        } else if (s[2].equals("relation")) {
            JSONObject out = new JSONObject();
            for (int bit = 0; bit < Store.RELATION_NAMES.length; bit++) {
                JSONArray list = new JSONArray();
                for (User f : related(u, 1 << bit)) {
                    list.put(friendJson(f, u.relation(f.id), u));
                }
                out.put(Store.RELATION_NAMES[bit], list);
            }
            return out;
        } else if (s[2].equals("categories.json")) {
            return new JSONArray(u.categories);
        } else if (s[2].equals("categories")) {
            need(me).categories.clear();
            me.categories.addAll(Store.strings(body.getJSONArray("data")));
            return new JSONObject();
        }
        throw new Fail(404, "no endpoint /users/{id}/" + s[2]);
    }

    /** Users not yet friends with me whose phone is in my synced contacts, or Facebook friends only. */
    private JSONArray suggested(User me) throws Exception {
        JSONArray out = new JSONArray();
        for (User u : store.users.values()) {
            String contact = u.phone == null ? null : me.contacts.get(digits(u.phone));
            boolean facebookOnly = (me.relation(u.id) & (Store.FACEBOOK | Store.FRIENDS)) == Store.FACEBOOK;
            if (u != me && (me.relation(u.id) & Store.FRIENDS) == 0 && (contact != null || facebookOnly)) {
                out.put(new JSONObject().put("userId", u.id).put("facebookName", u.name())
                        .put("contactName", contact != null ? contact : ""));
            }
        }
        return out;
    }

    private JSONObject places(String kind, Map<String, String> q) throws Exception {
        if (kind.equals("autocomplete")) {
            final String[] near = q.containsKey("location") ? q.get("location").split(",") : null;
            List<Venue> list = new ArrayList<Venue>();
            String input = q.containsKey("input") ? q.get("input").toLowerCase() : "";
            for (Venue v : store.venues.values()) {
                // Matches the input as a plain lowercase substring of a stored venue's name,
                // street and city. Only the input and location parameters are read. Google's
                // autocomplete instead ranks places by its own relevance and honours further
                // parameters such as a radius.
                if ((v.name + " " + v.street + " " + v.city).toLowerCase().contains(input)) {
                    list.add(v);
                }
            }
            if (near != null) {
                Collections.sort(list, new Comparator<Venue>() {
                    @Override
                    public int compare(Venue a, Venue b) {
                        double lat = Double.parseDouble(near[0]), lng = Double.parseDouble(near[1]);
                        return Double.compare(miles(lat, lng, a.lat, a.lng), miles(lat, lng, b.lat, b.lng));
                    }
                });
            }
            JSONArray predictions = new JSONArray();
            for (Venue v : list) {
                predictions.put(new JSONObject().put("description", v.name + ", " + address(v)).put("reference", v.id));
            }
            // The status is OK even when no venue matched and predictions is empty, whereas Google
            // reports ZERO_RESULTS for an empty prediction list.
            return new JSONObject().put("predictions", predictions).put("status", "OK");
        } else if (kind.equals("details")) {
            Venue v = store.venues.get(q.get("reference"));
            if (v == null) {
                return new JSONObject().put("status", "NOT_FOUND");
            }
            JSONObject geometry = new JSONObject().put("location", new JSONObject().put("lat", v.lat).put("lng", v.lng));
            // Only geometry, name and formatted_address are filled, a small subset of the fields
            // in a Google place-details result.
            return new JSONObject().put("status", "OK").put("result", new JSONObject().put("geometry", geometry)
                    .put("name", v.name).put("formatted_address", address(v)));
        } else if (kind.equals("geocode")) {
            // The nearest venue's address stands for the address at the point.
            String[] at = q.get("latlng").split(",");
            double lat = Double.parseDouble(at[0]), lng = Double.parseDouble(at[1]);
            Venue best = null;
            // The nearest venue wins at any distance, so a point far from every venue still gets
            // that venue's address. results holds at most one entry, where Google's reverse
            // geocoder may list several addresses for a point.
            for (Venue v : store.venues.values()) {
                if (best == null || miles(lat, lng, v.lat, v.lng) < miles(lat, lng, best.lat, best.lng)) {
                    best = v;
                }
            }
            JSONArray results = new JSONArray();
            if (best != null) {
                String[] street = best.street.split(" ", 2);
                // The country component is always US, whatever the point, unlike Google's
                // geocoder, which reports the country found at the location.
                JSONArray parts = new JSONArray().put(part("street_number", street[0])).put(part("route", street[1]))
                        .put(part("locality", best.city)).put(part("administrative_area_level_1", best.state))
                        .put(part("country", "US")).put(part("postal_code", best.zip));
                results.put(new JSONObject().put("address_components", parts).put("formatted_address", address(best)));
            }
            return new JSONObject().put("results", results).put("status", results.length() > 0 ? "OK" : "ZERO_RESULTS");
        }
        throw new Fail(404, "no endpoint /places/" + kind);
    }

    private static JSONObject part(String type, String name) throws Exception {
        return new JSONObject().put("types", new JSONArray().put(type)).put("long_name", name).put("short_name", name);
    }

    private static String address(Venue v) {
        return v.street + ", " + v.city + ", " + v.state + " " + v.zip;
    }

    // ---- SharingAPI: https://m.appsite.example (chat) ----

    private Reply chats(String m, String[] s, JSONObject body, User me) throws Exception {
        need(me);
        if (s[0].equals("channel") && s.length == 2 && s[1].equals("open")) {
            return new Reply(new JSONObject().put("publishKey", store.pubnub.getString("publishKey"))
                    .put("subscribeKey", store.pubnub.getString("subscribeKey")));
        } else if (s[0].equals("chats.json")) {
            JSONArray out = new JSONArray();
            for (Chat c : store.chats.values()) {
                if (Integer.valueOf(10).equals(c.members.get(me.id))) {
                    out.put(chatJson(c));
                }
            }
            return new Reply(out);
        } else if (s[0].equals("chats") && s.length == 1) {
            Chat c = store.newChat(store.newId("c"), event(body.getString("eventId")), me.id,
                    Store.strings(body.optJSONArray("members")));
            return new Reply(chatJson(c));
        }
        Chat c = store.chats.get(s.length > 2 && s[0].equals("chats") ? s[1] : null);
        if (c == null) {
            throw new Fail(404, "no chat");
        } else if (s[2].equals("messages") && m.equals("GET")) {
            return new Reply(new JSONArray(c.messages));
        } else if (s[2].equals("messages")) {
            c.messages.add(body);
            return new Reply(body);
        } else if (s[2].equals("members")) {
            // Adding sets chatStatus active, /members/delete sets it inactive.
            JSONObject members = new JSONObject();
            for (String id : Store.strings(body.getJSONArray("members"))) {
                User u = store.users.get(id);
                if (u != null) {
                    c.members.put(id, s.length == 3 ? 10 : 20);
                    members.put(id, new JSONObject().put("name", u.name()));
                }
            }
            return new Reply(new JSONObject().put("members", members));
        }
        throw new Fail(404, "no chat endpoint");
    }

    // ---- ImageAPI: https://img.appsite.example ----

    private Reply images(String m, String[] s, Map<String, String> q, byte[] raw, User me) throws Exception {
        if (s[1].equals("upload")) {
            // An S3-style pair: the app PUTs the JPEG to the signed URL and shows the unsigned one.
            need(me);
            String key = store.newId("p") + ".jpg";
            String signature = Long.toHexString(random.nextLong());
            store.uploads.put(key, signature);
            String at = img("/img/uploads/" + key);
            return new Reply(new JSONObject().put("signedUrl", at + "?signature=" + signature).put("unsignedUrl", at));
        }
        Reply reply;
        if (s[1].equals("uploads") && m.equals("PUT")) {
            // Unlike an S3 presigned URL, this signature has no expiry: it stays valid for as long
            // as the store keeps the key, so the same signed URL can be PUT to again later.
            if (!q.containsKey("signature") || !q.get("signature").equals(store.uploads.get(s[2]))) {
                throw new Fail(403, "bad signature");
            }
            store.pictures.put(s[2], raw);
            reply = new Reply("");
        } else if (s[1].equals("uploads")) {
            if (!store.pictures.containsKey(s[2])) {
                throw new Fail(404, "no picture");
            }
            reply = new Reply("");
            reply.body = store.pictures.get(s[2]);
            reply.type = "image/jpeg";
        } else if (s.length == 4 && s[2].equals("picture")) {
            Event e = s[1].equals("event") ? store.events.get(s[3]) : null;
            String upload = e != null && e.picture != null ? e.picture.substring(e.picture.lastIndexOf('/') + 1) : null;
            reply = new Reply("");
            if (upload != null && store.pictures.containsKey(upload)) {
                reply.body = store.pictures.get(upload);
                reply.type = "image/jpeg";
            } else {
                reply.body = picture(s[1] + s[3] + q.get("photo"), q.containsKey("size") ? Integer.parseInt(q.get("size")) : 100);
                reply.type = "image/png";
            }
        } else {
            throw new Fail(404, "no image endpoint");
        }
        return reply;
    }

    /** A square PNG whose colours are picked from the key, so each user or event has its own. */
    private static byte[] picture(String key, int size) throws IOException {
        size = Math.max(16, Math.min(size, 512));
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        int hash = key.hashCode();
        g.setColor(new Color(hash & 0xffffff));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(~hash & 0xffffff));
        g.fillOval(size / 4, size / 4, size / 2, size / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- Web: https://www.appsite.example (pages opened in the web view) ----

    private Reply web(String[] s, User me) throws Exception {
        String html;
        if (s.length >= 2 && s[0].equals("events")) {
            Event e = event(s[1]);
            if (s.length == 3 && s[2].equals("analytics")) {
                if (me == null || !me.id.equals(e.creatorId)) {
                    throw new Fail(403, "hosts only");
                }
                html = "<h1>" + e.name + "</h1><p>Views: " + e.views + "</p><p>Invites sent: " + e.invitesSent
                        + "</p><p>Shares: " + e.shares + "</p><p>Attendees: " + e.status.size() + "</p>";
            } else {
                html = "<h1>" + e.name + "</h1><p>" + Instant.ofEpochMilli(e.start) + " at " + e.address + "</p><p>"
                        + e.description + "</p>";
            }
        } else if (s.length == 2 && s[0].equals("users")) {
            User u = user(s[1]);
            html = "<h1>" + u.name() + "</h1><p>" + u.relations.size() + " connections</p>";
        } else {
            throw new Fail(404, "no page");
        }
        Reply reply = new Reply("<html><body>" + html + "</body></html>");
        reply.type = "text/html; charset=utf-8";
        return reply;
    }

    // ---- JSON the app's parsers read ----

    JSONObject eventJson(Event e, User me, Double lat, Double lng) throws Exception {
        JSONObject o = new JSONObject().put("eventId", e.id).put("name", e.name).put("description", e.description)
                .put("picture", e.picture != null ? e.picture : img("/img/event/picture/" + e.id + "?size=400"))
                .put("link", e.link).put("privacy", e.privacy).put("startTime", Instant.ofEpochMilli(e.start).toString())
                .put("location", e.address).put("locationId", e.venueId).put("lat", e.lat).put("lng", e.lng);
        if (e.end > 0) {
            o.put("endTime", Instant.ofEpochMilli(e.end).toString());
        }
        if (lat != null) {
            o.put("distance", Math.round(miles(lat, lng, e.lat, e.lng) * 10) / 10.0);
        }
        User creator = store.users.get(e.creatorId);
        if (creator != null) {
            o.put("creator", new JSONObject().put("name", creator.name()).put("userId", creator.id));
        }
        if (me != null && e.status.containsKey(me.id)) {
            o.put("userStatus", e.status.get(me.id));
        }
        if (me != null && e.interests.containsKey(me.id)) {
            o.put("userInterests", new JSONArray().put(e.interests.get(me.id)));
        }
        JSONArray statusMap = new JSONArray(), attendees = new JSONArray();
        Map<String, Integer> counts = new HashMap<String, Integer>();
        int active = 0;
        for (Map.Entry<String, Integer> st : e.status.entrySet()) {
            User u = store.users.get(st.getKey());
            if (u == null) {
                continue;
            }
            statusMap.put(new JSONObject().put("userId", u.id).put("status", st.getValue()));
            attendees.put(new JSONObject().put("userId", u.id).put("name", u.name())
                    .put("relation", new JSONObject().put("status", me == null ? 0 : me.relation(u.id))).put("membership", 1));
            String code = String.valueOf(st.getValue());
            counts.put(code, counts.containsKey(code) ? counts.get(code) + 1 : 1);
            active += st.getValue() >= 30 ? 1 : 0;
        }
        o.put("statusMap", statusMap).put("attendees", attendees).put("attendanceCount", new JSONObject(counts));
        o.put("sortScore", 10 + 5 * active + 20 * friendsGoing(e, me));
        JSONArray images = new JSONArray();
        for (int i = 0; i < e.images.length(); i++) {
            JSONObject im = e.images.getJSONObject(i);
            images.put(new JSONObject().put("created_time", im.getString("created_time")).put("username", im.getString("username"))
                    .put("url", img("/img/event/picture/" + e.id + "?size=600&photo=" + i)));
        }
        JSONArray offers = new JSONArray();
        for (int i = 0; i < e.offers.length(); i++) {
            JSONObject deal = new JSONObject(e.offers.getJSONObject(i).toString());
            String picture = img("/img/deal/picture/" + deal.optString("offerId") + "?size=");
            offers.put(deal.put("image", picture + 100).put("image_big", picture + 400));
        }
        o.put("images", images).put("offers", offers).put("duplicateInfo", e.sellers);
        String link = "https://www.appsite.example/events/" + e.id;
        o.put("shareContents", new JSONObject().put("title", e.name).put("message", "Join me at " + e.name + ": " + link)
                .put("emailSubject", e.name).put("emailBody", e.name + " at " + e.address + "\n\n" + link)
                .put("twitter", e.name + " " + link).put("facebook", link).put("copyLink", link));
        if (me != null && me.id.equals(e.creatorId)) {
            int opened = 0;
            for (Map.Entry<String, Integer> st : e.status.entrySet()) {
                opened += st.getValue() >= 30 && !st.getKey().equals(e.creatorId) ? 1 : 0;
            }
            int score = e.views + 2 * opened;
            JSONObject countsJson = new JSONObject().put("invite_sent", new JSONObject().put("total", e.invitesSent))
                    .put("invite_open", new JSONObject().put("total", opened)).put("view", new JSONObject().put("total", e.views));
            o.put("analytics", new JSONObject().put("analysis", new JSONObject().put("overall", score >= 10 ? "A" : score >= 3 ? "B" : "C"))
                    .put("counts", countsJson));
        }
        return o;
    }

    JSONObject userJson(User u, User me) throws Exception {
        JSONObject o = new JSONObject().put("userId", u.id).put("firstName", u.firstName).put("lastName", u.lastName)
                .put("name", u.name()).put("email", u.email).put("gender", u.gender).put("birthday", u.birthday)
                .put("locale", "en_US").put("picture", img("/img/user/picture/" + u.id + "?size=200"))
                .put("isNewUser", u.isNew).put("joinedAt", Instant.ofEpochMilli(u.joinedAt).toString())
                .put("statsId", "stats-" + u.id);
        List<Event> mine = new ArrayList<Event>();
        for (Event e : store.events.values()) {
            Integer st = e.status.get(u.id);
            if ((u.id.equals(e.creatorId) || (st != null && st >= 30)) && visible(e, me)) {
                mine.add(e);
            }
        }
        Collections.sort(mine, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(a.start, b.start);
            }
        });
        JSONArray events = new JSONArray();
        for (Event e : mine) {
            events.put(eventJson(e, me, me == null ? null : me.lat, me == null ? null : me.lng));
        }
        o.put("events", events);
        JSONObject relation = new JSONObject().put("status", me == null ? 0 : me.relation(u.id));
        String[] keys = {"friends", "follows", "leads"};
        int[] bits = {Store.FRIENDS | Store.FACEBOOK, Store.FOLLOWS, Store.LEADS};
        for (int i = 0; i < keys.length; i++) {
            JSONArray list = new JSONArray();
            for (User f : related(u, bits[i])) {
                list.put(friendJson(f, me == null ? 0 : me.relation(f.id), me));
            }
            relation.put(keys[i], list);
        }
        o.put("relation", relation);
        if (u == me) {
            // Only my own categories: the app stores them as the device's interests.
            StringBuilder csv = new StringBuilder();
            for (String c : u.categories) {
                csv.append(csv.length() > 0 ? "," : "").append(c);
            }
            o.put("categories", csv.toString());
        }
        return o;
    }

    /** score counts the events both users have a status in. */
    JSONObject friendJson(User f, int mask, User of) throws Exception {
        int score = 0;
        for (Event e : store.events.values()) {
            score += of != null && e.status.containsKey(f.id) && e.status.containsKey(of.id) ? 1 : 0;
        }
        return new JSONObject().put("name", f.name()).put("userId", f.id).put("status", mask).put("score", score)
                .put("membership", 1);
    }

    JSONObject chatJson(Chat c) throws Exception {
        Event e = store.events.get(c.eventId);
        User creator = store.users.get(c.creatorId);
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Integer> m : c.members.entrySet()) {
            members.put(new JSONObject().put("userId", m.getKey()).put("name", store.users.get(m.getKey()).name())
                    .put("chatStatus", m.getValue()));
        }
        // Newest first.
        List<JSONObject> messages = new ArrayList<JSONObject>(c.messages);
        Collections.reverse(messages);
        return new JSONObject().put("chatId", c.id).put("eventId", c.eventId).put("eventName", e != null ? e.name : c.name)
                .put("creatorId", c.creatorId).put("creatorName", creator.name()).put("name", c.name)
                .put("status", c.status).put("members", members).put("messagesFromServer", new JSONArray(messages));
    }

    JSONObject venueJson(Venue v) throws Exception {
        JSONArray events = new JSONArray(), images = new JSONArray();
        for (Event e : store.events.values()) {
            if (v.id.equals(e.venueId) && visible(e, null) && Math.max(e.start, e.end) > System.currentTimeMillis()) {
                JSONObject o = eventJson(e, null, null, null);
                events.put(o);
                for (int i = 0; i < o.getJSONArray("images").length(); i++) {
                    images.put(o.getJSONArray("images").get(i));
                }
            }
        }
        return new JSONObject().put("id", v.id).put("name", v.name).put("street", v.street).put("city", v.city)
                .put("state", v.state).put("zip", v.zip).put("lat", v.lat).put("lng", v.lng)
                .put("picture", img("/img/venue/picture/" + v.id + "?size=400")).put("images", images).put("events", events);
    }

    // ---- helpers ----

    private String img(String path) {
        return url + "/img.appsite.example" + path;
    }

    private boolean visible(Event e, User me) {
        return !"SECRET".equals(e.privacy) || (me != null && (me.id.equals(e.creatorId) || e.status.containsKey(me.id)));
    }

    /** Friends, Facebook friends and people I follow who are interested, going or there. */
    private int friendsGoing(Event e, User me) {
        int n = 0;
        for (Map.Entry<String, Integer> st : e.status.entrySet()) {
            n += me != null && st.getValue() >= 30
                    && (me.relation(st.getKey()) & (Store.FRIENDS | Store.FOLLOWS | Store.FACEBOOK)) != 0 ? 1 : 0;
        }
        return n;
    }

    private List<User> related(User u, int bits) {
        List<User> out = new ArrayList<User>();
        for (Map.Entry<String, Integer> r : u.relations.entrySet()) {
            if ((r.getValue() & bits) != 0) {
                out.add(store.users.get(r.getKey()));
            }
        }
        return out;
    }

    private User viewer(String cookie) {
        for (String part : cookie == null ? new String[0] : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals("s") && kv.length == 2 && store.sessions.containsKey(kv[1])) {
                return store.users.get(store.sessions.get(kv[1]));
            }
        }
        return null;
    }

    private static User need(User me) {
        if (me == null) {
            throw new Fail(401, "no session");
        }
        return me;
    }

    private Event event(String id) {
        Event e = store.events.get(id);
        if (e == null) {
            throw new Fail(404, "no event " + id);
        }
        return e;
    }

    private User user(String id) {
        User u = store.users.get(id);
        if (u == null) {
            throw new Fail(404, "no user " + id);
        }
        return u;
    }

    private Venue venue(String id) {
        Venue v = store.venues.get(id);
        if (v == null) {
            throw new Fail(404, "no venue " + id);
        }
        return v;
    }

    static long parseTime(String text) {
        return OffsetDateTime.parse(text, TIME).toInstant().toEpochMilli();
    }

    private static long midnight() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The last ten digits, so "(512) 555-0101" and "15125550101" match "5125550101". */
    static String digits(String phone) {
        String d = phone.replaceAll("[^0-9]", "");
        return d.length() > 10 ? d.substring(d.length() - 10) : d;
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return q;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
