package com.lorsato.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stands in for PubNub's network: the publish, subscribe (long poll), history and leave calls that
 * the PubNub Java client 3.7.10 makes, with messages kept per channel and handed to every subscriber
 * of that channel. The client reaches it through API.rebase, so each path starts with the PubNub
 * host it would have used (pubsub-N.pubnub.com).
 */
public class PubnubServer implements HttpHandler {
    /** A subscribe with nothing new is answered after this long, well inside the client's 310 s. */
    private static final long HOLD_MS = 30000;

    /** Channel name → messages in publish order, each {timetoken, message JSON}. */
    private final Map<String, List<Object[]>> channels = new HashMap<String, List<Object[]>>();
    private long lastTimetoken;

    /**
     * Mounts the handler on a server that also serves other paths. A held subscribe blocks its
     * thread, so the server gets a thread pool unless it already has an executor; call this before
     * server.start().
     */
    public static void register(HttpServer server) {
        server.createContext("/pubsub", new PubnubServer());
        if (server.getExecutor() == null) {
            server.setExecutor(Executors.newCachedThreadPool());
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // /{host}/... ; the raw path is split before decoding because the published message is one
        // encoded segment that may contain slashes.
        String[] parts = exchange.getRequestURI().getRawPath().split("/");
        String reply;
        int status = 200;
        try {
            if (parts.length == 9 && "publish".equals(parts[2])) {
                // publish/{pub-key}/{sub-key}/{signature}/{channel}/{callback}/{message}
                reply = "[1,\"Sent\",\"" + publish(decode(parts[6]), decode(parts[8])) + "\"]";
            } else if (parts.length == 7 && "subscribe".equals(parts[3])) {
                // v2/subscribe/{sub-key}/{channel,channel}/{callback}?tt={timetoken}
                String since = query(exchange.getRequestURI().getRawQuery(), "tt");
                reply = subscribe(decode(parts[5]).split(","), since == null ? 0 : Long.parseLong(since));
            } else if (parts.length == 8 && "history".equals(parts[3])) {
                // v2/history/sub-key/{sub-key}/channel/{channel}?count=N
                String count = query(exchange.getRequestURI().getRawQuery(), "count");
                reply = history(decode(parts[7]), count == null ? 100 : Integer.parseInt(count));
            } else if (parts.length > 3 && "presence".equals(parts[3]) && parts[parts.length - 1].equals("leave")) {
                reply = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
            } else {
                status = 404;
                reply = "{\"status\":404,\"message\":\"Not Found\",\"error\":true}";
            }
        } catch (InterruptedException e) {
            status = 500;
            reply = "{\"status\":500,\"message\":\"Interrupted\",\"error\":true}";
        }
        byte[] body = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private synchronized long publish(String channel, String message) {
        List<Object[]> messages = channels.get(channel);
        if (messages == null) {
            messages = new ArrayList<Object[]>();
            channels.put(channel, messages);
        }
        long timetoken = nextTimetoken();
        messages.add(new Object[]{timetoken, message});
        notifyAll();
        return timetoken;
    }

    /**
     * Timetoken 0 is the client connecting: it gets the current timetoken and no messages. Otherwise
     * the reply holds every message published on the channels after that timetoken, waiting for one
     * if there is none yet: [[message...],"last timetoken","channel of each message"].
     */
    private synchronized String subscribe(String[] names, long since) throws InterruptedException {
        if (since == 0) {
            return "[[],\"" + nextTimetoken() + "\"]";
        }
        long end = System.currentTimeMillis() + HOLD_MS;
        List<Object[]> found = newMessages(names, since);
        while (found.isEmpty() && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
            found = newMessages(names, since);
        }
        if (found.isEmpty()) {
            return "[[],\"" + since + "\"]";
        }
        StringBuilder messages = new StringBuilder();
        StringBuilder messageChannels = new StringBuilder();
        long last = since;
        for (Object[] item : found) {
            if (messages.length() > 0) {
                messages.append(',');
                messageChannels.append(',');
            }
            messages.append(item[2]);
            messageChannels.append(item[0]);
            last = Math.max(last, (Long) item[1]);
        }
        return "[[" + messages + "],\"" + last + "\"," + quote(messageChannels.toString()) + "]";
    }

    /** {channel, timetoken, message} of every message after since on those channels, oldest first. */
    private List<Object[]> newMessages(String[] names, long since) {
        List<Object[]> found = new ArrayList<Object[]>();
        for (String name : names) {
            List<Object[]> messages = channels.get(name);
            if (messages == null) {
                continue;
            }
            for (Object[] message : messages) {
                if ((Long) message[0] > since) {
                    found.add(new Object[]{name, message[0], message[1]});
                }
            }
        }
        Collections.sort(found, new Comparator<Object[]>() {
            @Override
            public int compare(Object[] a, Object[] b) {
                return ((Long) a[1]).compareTo((Long) b[1]);
            }
        });
        return found;
    }

    /** The last count messages of the channel, oldest first: [[message...],first timetoken,last timetoken]. */
    private synchronized String history(String channel, int count) {
        List<Object[]> messages = channels.get(channel);
        if (messages == null || messages.isEmpty() || count <= 0) {
            return "[[],0,0]";
        }
        List<Object[]> last = messages.subList(Math.max(0, messages.size() - count), messages.size());
        StringBuilder list = new StringBuilder();
        for (Object[] message : last) {
            list.append(list.length() > 0 ? "," : "").append(message[1]);
        }
        return "[[" + list + "]," + last.get(0)[0] + "," + last.get(last.size() - 1)[0] + "]";
    }

    /** PubNub timetokens count tenths of microseconds; each one handed out is larger than the last. */
    private long nextTimetoken() {
        lastTimetoken = Math.max(System.currentTimeMillis() * 10000, lastTimetoken + 1);
        return lastTimetoken;
    }

    private static String query(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(name + "=")) {
                    return pair.substring(name.length() + 1);
                }
            }
        }
        return null;
    }

    private static String decode(String segment) throws IOException {
        return URLDecoder.decode(segment, "UTF-8");
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
