/*
 * Shared base for API implementations. It turns endpoint paths into full URLs on the environment
 * bases from API, and it sends Volley requests through execute, which widens the timeout, logs the
 * URL and adds the request to the app's queue. The URL getters only concatenate strings, so IDs
 * and query values go into the URL exactly as given; only the location-search input is
 * URL-encoded.
 */
package com.lorsato.events.api.impl;

import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.api.API;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseApiImpl implements API {
    /**
     * Log tag used by execute and setTimeout.
     */
    static final String TAG = "API";
    static final boolean DEBUG = true;

    protected String getEventsSearchEndpoint() {
        return API_BASE.getUrl("/events/search");
    }

    protected String getEventsEndpoint(String eventId) {
        return API_BASE.getUrl("/events/" + eventId);
    }

    protected String getSettingsEndpoint() {
        return API_BASE.getUrl("/settings");
    }

    protected String getAuthenticateEndpoint() {
        return API_BASE.getUrl("/authenticate");
    }

    protected String getSuggestedFriendsEndpoint() {
        return API_BASE.getUrl("/suggestedFriends");
    }

    /**
     * The boolean goes out as xmpp=1 or xmpp=0.
     */
    protected String getIncludedFriendsEndpoint(boolean XMPP) {
        return API_BASE.getUrl("/includedFriends?xmpp=" + (XMPP ? "1" : "0"));
    }

    protected String getUserEndpoint(String userID) {
        return API_BASE.getUrl("/users/" + userID);
    }

    protected String getVenueEndpoint(String venueId) {
        return API_BASE.getUrl("/locations/" + venueId);
    }

    protected String getUserCategoriesEndpoint(String userID) {
        return API_BASE.getUrl("/users/" + userID + "/categories.json");
    }

    protected String getFriendsEndpoint(String userId) {
        return API_BASE.getUrl("/users/" + userId + "/friends");
    }

    protected String getRelationStatusEndpoint(String userId) {
        return API_BASE.getUrl("/users/" + userId + "/relation");
    }

    /**
     * Same path as getUserCategoriesEndpoint without the .json suffix. It reads user.userId, so a
     * null user throws NullPointerException.
     */
    protected String getAddInterestsEndpoint(User user) {
        return API_BASE.getUrl("/users/" + user.userId + "/categories");
    }

    protected String getInterestsEndpoint() {
        return API_BASE.getUrl("/categories");
    }

    protected String getInviteContactEndpoint() {
        return API_BASE.getUrl("/invite");
    }

    protected String getSyncContactEndpoint() {
        return API_BASE.getUrl("/contacts");
    }

    protected String getInterestEventUrl(Event event) {
        return API_BASE.getUrl("/events/" + event.eventId + "/interest");
    }

    protected String getActionsEndpoint() {
        return API_BASE.getUrl("/actions");
    }

    protected String getUserMediaEndpoint() {
        return API_BASE.getUrl("/userMedia");
    }

    protected String getRegisterEndpoint() {
        return API_BASE.getUrl("/register");
    }

    protected String getShareEndpoint() {
        return API_BASE.getUrl("/share");
    }

    /**
     * Content type and length are appended unencoded, so a value such as image/jpeg lands in the
     * query as is.
     */
    protected String getImageUploadURL(String contentType, String contentLength) {
        return IMG_BASE.getUrl("/img/upload?contentType=" + contentType + "&contentLength=" + contentLength);
    }

    protected String getCreateEventEndpoint() {
        return API_BASE.getUrl("/events/create");
    }

    protected String getInviteToEventUrl() {
        return API_BASE.getUrl("/events/invite");
    }

    protected String getLocationSearchURL(HashMap<String, String> params, String input) {
        String inputUtf8 = "";
        try {
            // If encoding fails, inputUtf8 stays empty and the request still goes out with a blank
            // input. A space encodes as +, so "coffee shop" becomes coffee+shop.
            inputUtf8 = URLEncoder.encode(input, "utf8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String full = API_BASE.getUrl("/places/autocomplete?input=" + inputUtf8);
        // Extra params are appended raw in HashMap iteration order, which is unspecified. For
        // example, input "a b" with {types=geocode} gives
        // .../places/autocomplete?input=a+b&types=geocode.
        for (Map.Entry<String, String> param : params.entrySet())
            full += "&" + param.getKey() + "=" + param.getValue();

        return full;
    }

    protected String getPlaceDetailsURL(String reference) {
        return API_BASE.getUrl("/places/details?reference=" + reference);
    }

    protected String getReversePlaceDetailsURL(LatLng currentLocation) {
        // Coordinates use Java's double-to-string conversion, so (40.7, -74.0) yields
        // latlng=40.7,-74.0.
        return API_BASE.getUrl("/places/geocode?latlng=" + currentLocation.latitude + "," + currentLocation.longitude);
    }

    @Override
    public String getPersonUrl(Person person) {
        // Person and event page links use WEB_BASE, while getEventShareUrl uses SHARING_BASE, so
        // share and browse links can point at different hosts.
        return WEB_BASE.getUrl("/users/" + person.userId);
    }

    @Override
    public String getEventUrl(Event event) {
        return WEB_BASE.getUrl("/events/" + event.eventId);
    }

    @Override
    public String getEventShareUrl(Event event) {
        return SHARING_BASE.getUrl("/events/" + event.eventId);
    }

    /**
     * The chat URLs from here down are built on SHARING_BASE, not API_BASE; in STAGING the two
     * bases have the same host and path.
     */
    public String getChatKeysUrl() {
        return SHARING_BASE.getUrl("/channel/open");
    }

    public String getChatsUrl() {
        return SHARING_BASE.getUrl("/chats.json");
    }

    public String getCreateChatUrl() {
        return SHARING_BASE.getUrl("/chats");
    }

    public String getMessagesForChatUrl(String chatId) {
        return SHARING_BASE.getUrl("/chats/" + chatId + "/messages");
    }

    public String getMembersForChatUrl(String chatId) {
        return SHARING_BASE.getUrl("/chats/" + chatId + "/members");
    }

    public String getRemoveMembersForChatUrl(String chatId) {
        return SHARING_BASE.getUrl("/chats/" + chatId + "/members/delete");
    }

    protected void execute(Request<?> request) {
        // The timeout is widened before the request is queued, so the larger value already covers
        // the first attempt.
        setTimeout(request);
        if (DEBUG && request.getMethod() == Request.Method.GET) {

        }
        Log.d(TAG, request.getUrl());
        // The queue is fetched through NetworkManager.getInstance with the application context on
        // every call.
        NetworkManager.getInstance(LorsaTo.theApp.getContext()).getRequestQueue().add(request);
    }

    // Quadruples the request's current timeout, keeping its retry count
    public void setTimeout(Request<?> req) {

        // Reads the policy already on the request, so calling this twice multiplies the timeout by
        // 16. With Volley's default starting timeout of 2500 ms, one call gives 10000 ms.
        RetryPolicy retryPolicy = req.getRetryPolicy();
        Log.i(TAG, "Current timeout=[" + retryPolicy.getCurrentTimeout() + "]");
        // The backoff multiplier is reset to DefaultRetryPolicy.DEFAULT_BACKOFF_MULT, whatever the
        // old policy used.
        req.setRetryPolicy(new DefaultRetryPolicy(retryPolicy.getCurrentTimeout() * 4,
                retryPolicy.getCurrentRetryCount(),
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

    }

}
