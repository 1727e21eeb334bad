/*
 * Sends the app's server calls through Volley and turns the replies into model objects. Most
 * public methods build a JSON body or URL, queue one request through the inherited execute, and
 * report back through an APIResponse, TaskHandler or ListCallback. Larger replies (event lists,
 * single events, friends, relations, interests, categories, user info) are parsed in an AsyncTask,
 * and the handler is called from onPostExecute; smaller replies are handled inside the Volley
 * listener. Tracking actions collect in one static JSON array until flushTracking posts them and
 * starts a new array. Creating an event with an image chains three steps: get a signed upload URL,
 * PUT the JPEG to it, then post the event with the picture URL.
 */
package com.lorsato.events.api.impl;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.async.TaskHandler;
import com.lorsato.events.interfaces.ListCallback;
import com.lorsato.events.interfaces.TrackingHandler;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.ChatMessage;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.Interest.State;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Settings;
import com.lorsato.events.model.TicketSeller;
import com.lorsato.events.model.User;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.model.Venue;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.parsers.AddressParser;
import com.lorsato.events.parsers.EventListParser;
import com.lorsato.events.parsers.EventParser;
import com.lorsato.events.parsers.FriendsListParser;
import com.lorsato.events.parsers.IncludedFriendsParser;
import com.lorsato.events.parsers.InterestsParser;
import com.lorsato.events.parsers.SettingsParser;
import com.lorsato.events.parsers.SuggestedFriendsParser;
import com.lorsato.events.parsers.UserParser;
import com.lorsato.events.parsers.VenueParser;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.RelationManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * execute and the endpoint getters are inherited from BaseApiImpl. This class assembles request
 * bodies, picks the request class (Auth*, HT* or plain Volley) and routes each result or error to
 * the caller's handler.
 */
public class APIImpl extends BaseApiImpl {

    @Override
    public void getEvents(Map<String, Object> params, final TaskHandler<List<Event>> parseHandler) {
        // Builds the search body from params. If building throws, postData stays null and the
        // request below is still queued with no JSON body; the debug log is skipped because the
        // exception fires first.
        JSONObject postData = null;
        try {
            postData = createPostData(params);
            Log.d("API", "Post data: " + postData.toString());
        } catch (JSONException e) {
            Log.e("API", "Error creating post data", e);
        }
        // The listener starts an AsyncTask so that EventListParser does not run on the response
        // thread. The caller hears back only from onPostExecute or from sendFailureMessage, never
        // from the listener itself.
        JsonObjectRequest req = new AuthJsonObjectRequest(Method.POST, getEventsSearchEndpoint(), postData, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                new AsyncTask<Void, Void, List<Event>>() {

                  @Override
                  protected List<Event> doInBackground(Void... params) {
                    List<Event> events = new ArrayList<Event>();
                    try {

                        EventListParser parser = new EventListParser();
                        events = parser.parse(response);
                    } catch (Exception ex) {
                      Log.e("API", "Error getting events", ex);

                      // The failure goes to the handler's thread; null then skips the success.
                      if (parseHandler != null) {
                        parseHandler.sendFailureMessage(ex);
                      }
                      events = null;
                    }
                    return events;
                  }

                  protected void onPostExecute(java.util.List<Event> events) {
                    if (parseHandler != null && events != null) {
                      parseHandler.handleSuccess(events);
                    }
                  }
                }.execute();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError ex) {
                // Volley network and HTTP errors take the same sendFailureMessage route as parse
                // failures, so the handler gets failures from both sources on one path.
                if (parseHandler != null) {
                    parseHandler.sendFailureMessage(ex);
                }
            }
        });
        execute(req);
    }

    /**
     * Query keys that createPostData copies from the caller's map into the "query" object. A map
     * key not listed here is ignored. lat and lng are not in this list because they go into the
     * nested viewerLocation object.
     */
    final static String[] PARAM_NAMES = new String[]{"startDate", "days", "suggestedLimit",
            "limit", "text", "attendeeLimit", "filter", "minimalFill", "backfill", "starfill",
            "timezone", "startHour", "followStatusLimit", "categoryFilter", "ticketedEvents"
    };

    /**
     * Produces {"query": {..., "viewerLocation": {"lat", "lng"}}}. The nested objects are attached
     * to their parents before they are filled; this works because put keeps the object reference,
     * so later puts still appear in data. Example: params {lat=1.5, lng=2.5, days=7} gives
     * {"query":{"viewerLocation":{"lat":1.5,"lng":2.5},"days":7}}.
     */
    private JSONObject createPostData(Map<String, Object> params) throws JSONException {
        JSONObject data = new JSONObject();
        JSONObject query = new JSONObject();
        JSONObject loc = new JSONObject();

        data.put("query", query);
        query.put("viewerLocation", loc);

        addParam(loc, params, "lat");
        addParam(loc, params, "lng");

        for (String name : PARAM_NAMES) {
            addParam(query, params, name);
        }

        return data;
    }

    /**
     * JSONObject.put with a null value removes the key, so a name absent from params is left out
     * instead of being sent as JSON null. A non-finite Double (NaN or infinity) makes put throw
     * JSONException, and that aborts the whole body in createPostData.
     */
    protected void addParam(JSONObject jsObj, Map<String, Object> params, String name) throws JSONException {
        jsObj.put(name, params.get(name));
    }

    @Override
    public void getEvent(String eventId, final TaskHandler<Event> eventHandler) {
        // Fetches one event by id with the constructor that takes no method argument, unlike the
        // POST used by getEvents. EventParser runs in the background. deleteEvent sends DELETE to
        // this same per-event URL.
        JsonObjectRequest req = new AuthJsonObjectRequest(getEventsEndpoint(eventId), null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
               new AsyncTask<Void, Void, Event>() {

                @Override
                protected Event doInBackground(Void... params) {
                  Event event = null;
                  try {
                    //convert json to event
                    event = new EventParser().parse(response, true);
                  } catch (Exception ex) {
                    Log.e("API", "Error getting event", ex);

                    if (eventHandler != null) {
                        eventHandler.handleFailure(ex);
                    }
                  }
                  return event;
                }

                protected void onPostExecute(Event event) {
                  if (eventHandler != null) {
                    eventHandler.handleSuccess(event);
                  }
                }

               }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Log.e("API", "Error while getting event", ex);
                if (eventHandler != null) {
                    eventHandler.sendFailureMessage(ex);
                }

            }
        });
        execute(req);
    }

    @Override
    public void authenticateUser(String token, Long expiresAt, String deviceInfo, final APIResponse<JSONObject> responseHandler) {
        // jsonBody is null when token is null or when building the body throws, and the POST below
        // is still sent in either case. A null expiresAt or deviceInfo removes that key, because
        // put with null removes it.
        JSONObject jsonBody = null;
        if (token != null) {
            try {
                jsonBody = new JSONObject();
                jsonBody.put("access_token", token);
                jsonBody.put("expires", expiresAt);
                jsonBody.put("deviceInfo", deviceInfo);
                Log.d("API", "Authenticating user");
            } catch (JSONException e) {
                Log.e("API", "Error creating json request", e);
                jsonBody = null;
            }
        }

        // Uses HTJsonObjectRequest instead of the Auth* request classes that the other calls use.
        // The raw reply object goes to onSuccess unparsed, so the caller reads its fields.
        JsonObjectRequest req = new HTJsonObjectRequest(Method.POST, getAuthenticateEndpoint(), jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (responseHandler != null) {
                    responseHandler.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                if (responseHandler != null) {
                    responseHandler.onError(ex);
                }
            }
        });
        execute(req);
    }

    @Override
    public void authenticateUserForGoogle(String authCode, String userId, String deviceInfo, final APIResponse<JSONObject> responseHandler) {
        // Uses the same endpoint and request class as authenticateUser; only the body differs,
        // carrying google_code and userId in place of access_token and expires. A null userId or
        // deviceInfo drops that key from the body.
        JSONObject jsonBody = null;
        if (authCode != null) {
            try {
                jsonBody = new JSONObject();
                jsonBody.put("google_code", authCode);
                jsonBody.put("userId", userId);
                jsonBody.put("deviceInfo", deviceInfo);
                Log.d("API", "Authenticating with Google");
            } catch (JSONException e) {
                Log.e("API", "Error creating json request", e);
                jsonBody = null;
            }
        }

        JsonObjectRequest req = new HTJsonObjectRequest(Method.POST, getAuthenticateEndpoint(), jsonBody, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                if (responseHandler != null) {
                    responseHandler.onSuccess(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                if (responseHandler != null) {
                    responseHandler.onError(ex);
                }
            }
        });
        execute(req);
    }

    @Override
    public void getSettings(final APIResponse<Settings> responseHandler) {
        // Parses directly in the listener, with no AsyncTask. Only JSONException is caught. If it
        // is thrown, settings stays null and onSuccess is still called with it, so handlers must
        // accept a null Settings.
        JsonObjectRequest req = new AuthJsonObjectRequest(Method.GET, getSettingsEndpoint(), null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                Settings settings = null;
                SettingsParser parser = new SettingsParser();
                try {
                    settings = parser.parse(response);

                } catch (JSONException ex) {
                    Log.e("API", "Error getting events", ex);
                }
                if (responseHandler != null) {
                    responseHandler.onSuccess(settings);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                if (responseHandler != null) {
                    responseHandler.onError(ex);
                }
            }
        });
        execute(req);
    }

    @Override
    public void getFriends(String userId, final TaskHandler<List<Friend>> friendsHandler) {
        // FriendsListParser.parseList reads the bare JSON array in the background. Any Exception
        // is caught, not just JSONException, and handleFailure is then called directly from
        // doInBackground, so it runs on the background thread, unlike sendFailureMessage in the
        // error listener.
        JsonArrayRequest req = new AuthJsonArrayRequest(getFriendsEndpoint(userId), new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(final JSONArray response) {
              new AsyncTask<Void, Void, List<Friend>>() {

                @Override
                protected List<Friend> doInBackground(Void... params) {
                  List<Friend> friends;
                  try {
                    FriendsListParser parser = new FriendsListParser();
                    friends = parser.parseList(response);

                  } catch (Exception ex) {
                    Log.e("API", "Error getting friends", ex);

                    if (friendsHandler != null) {
                      friendsHandler.handleFailure(ex);
                    }
                    friends = null;
                  }
                  return friends;
                }

                protected void onPostExecute(List<Friend> friends) {
                  if (friendsHandler != null) {
                    friendsHandler.handleSuccess(friends);
                  }
                }

              }.execute();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Log.e("API", "Error while getting friends", ex);
                if (friendsHandler != null) {
                    friendsHandler.sendFailureMessage(ex);
                }

            }
        });
        execute(req);
    }

    @Override
    public void getSuggestedFriends(final TaskHandler<List<Friend>> friendsHandler) {
        JsonArrayRequest req = new AuthJsonArrayRequest(getSuggestedFriendsEndpoint(), new Response.Listener<JSONArray>() {

          @Override
          public void onResponse(final JSONArray response) {
            new AsyncTask<Void, Void, List<Friend>>() {

              @Override
              protected List<Friend> doInBackground(Void... params) {
                // The endpoint returns a bare array. It is wrapped as {"friends": [...]} because
                // SuggestedFriendsParser.parse takes a JSONObject. Only JSONException is caught
                // here, and on failure friends stays null.
                List<Friend> friends = null;
                try {
                  SuggestedFriendsParser parser = new SuggestedFriendsParser();
                  JSONObject o = new JSONObject();
                  o.put("friends", response);
                  friends = parser.parse(o);
                } catch (JSONException e) {
                  Log.e("API", "Error getting suggested friend: ", e);
                  if (friendsHandler != null) {
                    friendsHandler.handleFailure(e);
                  }
                }

                return friends;
              }

              protected void onPostExecute(List<Friend> friends) {
                if (friendsHandler != null) {
                  friendsHandler.handleSuccess(friends);
                }
              }

            }.execute();
          }
        }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e("API", "Error while getting suggested friends 2", error);

            if (friendsHandler != null) {
              friendsHandler.sendFailureMessage(error);
            }
          }
        });
        execute(req);

    }

    @Override
    public void getIncludedFriends(boolean useXmpp, final TaskHandler<List<Friend>> friendsHandler) {
        // useXmpp only selects the endpoint URL. Parsing and callbacks match getSuggestedFriends,
        // and IncludedFriendsParser receives the same {"friends": [...]} wrapper.
        JsonArrayRequest req = new AuthJsonArrayRequest(getIncludedFriendsEndpoint(useXmpp), new Response.Listener<JSONArray>() {

          @Override
          public void onResponse(final JSONArray response) {
            new AsyncTask<Void, Void, List<Friend>>() {

              @Override
              protected List<Friend> doInBackground(Void... params) {
                List<Friend> friends = null;
                try {
                  IncludedFriendsParser parser = new IncludedFriendsParser();
                  JSONObject o = new JSONObject();
                  o.put("friends", response);
                  friends = parser.parse(o);
                } catch (JSONException e) {
                  Log.e("API", "Error getting suggested friend: ", e);

                  if (friendsHandler != null) {
                    friendsHandler.handleFailure(e);
                  }
                }

                return friends;}

              protected void onPostExecute(List<Friend> friends) {
                if (friendsHandler != null) {
                  friendsHandler.handleSuccess(friends);
                }}

            }.execute();
          }
        }, new Response.ErrorListener() {

          @Override
          public void onErrorResponse(VolleyError error) {
            Log.e("API", "Error while getting suggested friends 2", error);

            if (friendsHandler != null) {
              friendsHandler.sendFailureMessage(error);
            }
          }
        });
        execute(req);

    }

    @Override
    public void getRelations(String userid, final TaskHandler<Map<String, List<? extends Person>>> handler) {
        AuthJsonObjectRequest req = new AuthJsonObjectRequest(getRelationStatusEndpoint(userid), null, new Response.Listener<JSONObject>() {

          @Override
          public void onResponse(final JSONObject response) {

            new AsyncTask<Void, Void, Map<String, List<? extends Person>>>() {

                  @Override
                  protected Map<String, List<? extends Person>> doInBackground(Void... params) {

                    // Builds one list per relation key, each parsed by the same FriendsListParser,
                    // so every entry is a list of Friend whatever the relation type.
                    Map<String, List<? extends Person>> map = new HashMap<String, List<? extends Person>>();
                    FriendsListParser parser = new FriendsListParser();
                    try {
                      // Every key must be present as an array. getJSONArray throws on the first
                      // one that is missing, which ends the loop, and the map then holds only the
                      // keys before it. Example: a reply with facebook and friends but no leads
                      // yields a map with just those two entries. These names are also the type
                      // strings that updateRelationStatus writes.
                      String[] keys = {"facebook", "friends", "leads", "follows", "invites", "requests"};
                      for (String key : keys) {
                        List<Friend> friends = parser.parseList(response.getJSONArray(key));
                        map.put(key, friends);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                      if (handler != null) {
                        handler.handleFailure(e);
                      }
                    }
                    return map;
                  }

                  protected void onPostExecute(Map<String, List<? extends Person>> map) {
                    if (handler != null) {
                          handler.handleSuccess(map);
                    }
                  }

             }.execute();

          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (handler != null) {
              handler.sendFailureMessage(error);
              handler.handleFailure(error);
            }
            Log.i("API", "GET RELATIONS FAILED \n");
            error.printStackTrace();
          }
        });

        execute(req);
    }

    @Override
    public String getPersonProfileImageUrl(String userid, int imageSize) {
        // Passes redirect=false to the three-argument overload.
        return getPersonProfileImageUrl(userid, imageSize, false);
    }

    @Override
    public String getPersonProfileImageUrl(String userId, int imageSize, boolean redirect) {
        // Returns null for a null id without building anything. Otherwise the path is resolved by
        // IMG_BASE.getUrl. Example: userId "u42", imageSize 100, redirect true gives the path
        // "/img/user/picture/u42?size=100&redirect=true". The id is appended as is, not
        // URL-encoded.
        if (userId == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("/img/user/picture/")
                .append(userId)
                .append("?size=")
                .append(imageSize);
        if (redirect) {
            buf.append("&redirect=true");
        } else {
            buf.append("&redirect=false");
        }
        return IMG_BASE.getUrl(buf.toString());
    }

    @Override
    public String getEventImageUrl(String eventId, int imageSize) {
        return getEventImageUrl(eventId, imageSize, false);
    }

    @Override
    public String getEventImageUrl(String eventId, int imageSize, boolean redirect) {
        // Same scheme as the profile image URL, under /img/event/picture/. Example: eventId "e1",
        // size 300, redirect false gives "/img/event/picture/e1?size=300&redirect=false".
        if (eventId == null) {
            return null;
        }
        StringBuilder buf = new StringBuilder();
        buf.append("/img/event/picture/")
                .append(eventId)
                .append("?size=")
                .append(imageSize);
        if (redirect) {
            buf.append("&redirect=true");
        } else {
            buf.append("&redirect=false");
        }
        return IMG_BASE.getUrl(buf.toString());
    }



    @Override
    public void getInterests(final TaskHandler<List<UserInterest>> interestsHandler) {
        JsonArrayRequest req = new AuthJsonArrayRequest(getInterestsEndpoint(), new Response.Listener<JSONArray>() {

            @Override
            public void onResponse(final JSONArray response) {

               new AsyncTask<Void, Void, List<UserInterest>>() {

                 @Override
                 protected List<UserInterest> doInBackground(Void... params) {
                   InterestsParser parser = new InterestsParser();
                   // Each array element is parsed separately by InterestsParser. An exception on
                   // one element stops the loop, and the list still holds the interests parsed
                   // before it.
                   List<UserInterest> interests = new ArrayList<UserInterest>();
                   try {
                     for (int i = 0; i < response.length(); i++) {
                       UserInterest userInterest = parser.parse(response.getJSONObject(i));
                       interests.add(userInterest);
                     }
                   } catch (Exception ex) {
                     Log.e("API", "Error getting interests", ex);

                     if (interestsHandler != null) {
                       interestsHandler.handleFailure(ex);
                     }
                   }
                   return interests;
                 }

                 protected void onPostExecute(List<UserInterest> interests) {
                    if (interestsHandler != null) {
                      interestsHandler.handleSuccess(interests);
                    }
                 }

               }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Log.e("API", "Error while getting categories", ex);
                if (interestsHandler != null) {
                    interestsHandler.sendFailureMessage(ex);
                }
            }
        });
        execute(req);
    }

    @Override
    public void pullUserCategories(String userId, final TaskHandler<List<String>> taskHandler) {

        AuthJsonArrayRequest req = new AuthJsonArrayRequest(getUserCategoriesEndpoint(userId), new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(final JSONArray response) {

              new AsyncTask<Void, Void, List<String>>() {

                @Override
                protected List<String> doInBackground(Void... params) {

                  List<String> categories = new ArrayList<String>();
                  // The try sits inside the loop, so an element that getString cannot read is
                  // logged and skipped while the rest are still collected. No failure is reported
                  // for it, and the handler receives the list.
                  for (int i = 0; i < response.length(); i++) {
                    try {
                      categories.add(response.getString(i));

                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }
                  return categories;
                }

                protected void onPostExecute(List<String> categories) {
                  if (taskHandler != null) {
                    taskHandler.handleSuccess(categories);
                  }
                }

              }.execute();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Log.e("API", "Error while getting user Categories", ex);
                ex.printStackTrace();
                if (taskHandler != null) {
                    taskHandler.sendFailureMessage(ex);
                }
            }
        });
        execute(req);
    }

    @Override
    public void hereEvent(Event event, State state, Collection<Person> invited, boolean sendSmsFromServer, APIResponse<Chat> handler) {
        // The new status is sent first. When the chosen state is POSITIVE, a second request
        // sends NEGATIVE for the event's current interest status. That second request has no
        // invitees and no handler, so only the first request ever reports back to the caller.
        updateEventStatus(event, Interest.HERE, state.ordinal(), invited, sendSmsFromServer, handler);

        //Withdraws the event's current interest status
        if (state == State.POSITIVE) {
            updateEventStatus(event, event.getUserInterestStatus(), State.NEGATIVE.ordinal(), null, sendSmsFromServer, null);
        }
    }

    @Override
    public void interestEvent(Event event, State state, Collection<Person> invited, boolean sendSmsFromServer, APIResponse<Chat> handler) {
        // Follows the two-request pattern of hereEvent with Interest.INTERESTED. The status to
        // withdraw is read from event.getUserInterestStatus() at call time, and this method does
        // not change that value on the event.
        updateEventStatus(event, Interest.INTERESTED, state.ordinal(), invited, sendSmsFromServer, handler);

        //Withdraws the event's current interest status
        if (state == State.POSITIVE) {
            updateEventStatus(event, event.getUserInterestStatus(), State.NEGATIVE.ordinal(), null, sendSmsFromServer, null);
        }
    }

    @Override
    public void inEvent(Event event, State state, Collection<Person> invited, boolean sendSmsFromServer, APIResponse<Chat> handler) {
        // Same pattern with Interest.IN. For any state other than POSITIVE only this first request
        // is sent.
        updateEventStatus(event, Interest.IN, state.ordinal(), invited, sendSmsFromServer, handler);

        //Withdraws the event's current interest status
        if (state == State.POSITIVE) {
            updateEventStatus(event, event.getUserInterestStatus(), State.NEGATIVE.ordinal(), null, sendSmsFromServer, null);
        }
    }

    @Override
    public void hideEvent(Event event, boolean sendSmsFromServer, APIResponse<Chat> handler) {
        // Unlike the RSVP methods, the hide is always sent with the POSITIVE state, and the
        // withdrawal on the next line is sent every time, not only for POSITIVE. The two requests
        // are queued one after the other, and nothing here makes the second wait for the first.
        updateEventStatus(event, Interest.NOT_INTERESTED, State.POSITIVE.ordinal(), null, sendSmsFromServer, handler);
        updateEventStatus(event, event.getUserInterestStatus(), State.NEGATIVE.ordinal(), null, sendSmsFromServer, null);
    }

    /*Works for usual RSVP states & Hidden*/
    void updateEventStatus(final Event event, Interest status, int state, Collection<Person> invited, boolean sendSmsFromServer, final APIResponse<Chat> handler) {
        //populate the post data
        JSONObject jsonBody = new JSONObject();
        // state is an Interest.State ordinal, so the number sent depends on the enum's declaration
        // order, and reordering State changes what the server receives. A JSONException is only
        // logged, and the request is still sent with whatever fields were set before it.
        try {
          jsonBody.put("eventId", event.eventId);
          jsonBody.put("status", status.getStatus());
          jsonBody.put("state", state);
          jsonBody.put("users", Person.listToSimpleJSON(invited));
          jsonBody.put("sendShares", sendSmsFromServer);
        } catch (JSONException e) {
          Log.e("API", "Error while setting parms", e);
        }

        // The URL is built from the whole event, not only its id. On success the ChatHandler
        // singleton turns the reply into the current user's Chat. That parse happens only when a
        // handler is present, so the withdrawal calls, which pass a null handler, skip it.
        JsonObjectRequest req = new AuthJsonObjectRequest(Method.POST, getInterestEventUrl(event), jsonBody, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject jsonObject) {
                Log.i("API", "Successfully updated event [" + event.eventId + "]");
                if (handler != null) {
                  Chat relatedChat = ChatHandler.getInstance().parseCurrentUserChat(jsonObject);
                  handler.onSuccess(relatedChat);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError ex) {
                Log.e("API", "Error while updating interest for event [" + event.eventId + "]", ex);
                if (handler != null) {
                    handler.onError(ex);
                }
            }
        });
        execute(req);
    }

  @Override
  public void inviteContacts(Collection<Contact> contacts, final APIResponse<String> responseHandler) {
    // Each contact becomes {"name", "phone"}, with the phone passed through
    // FormatUtils.formatPhone. A contact whose encoding throws is not appended. contacts must not
    // be null, because the loop iterates it directly.
    JSONArray contactArray = new JSONArray();
    JSONObject outer = new JSONObject();
    for (Contact contact : contacts) {
      JSONObject inner = new JSONObject();
      try {
        inner.put("name", contact.name);
        inner.put("phone", FormatUtils.formatPhone(contact.phone));
        contactArray.put(inner);

      } catch (JSONException e) {
        Log.e("API", "Error while inviting contacts: ", e);
        if (responseHandler != null) {
          responseHandler.onError(e);
        }
      }
    }

    try {
      outer.put("contacts", contactArray);
      outer.put("msg", "");

    } catch (JSONException e) {
      Log.e("API", "Error while inviting contacts: ", e);
      if (responseHandler != null) {
        responseHandler.onError(e);
      }

    }
    // msg is sent as an empty string. The reply body is ignored, and success is reported as an
    // empty string.
    AuthJsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getInviteContactEndpoint(), outer, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (responseHandler != null) {
          responseHandler.onSuccess("");
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (responseHandler != null) {
          responseHandler.onError(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void syncContacts(Collection<Contact> contacts, final APIResponse<String> responseHandler) {
    // A null or empty collection returns at once, with no request and no callback.
    if (contacts == null || contacts.isEmpty()) {
      return;
    }

    //sync address book
    JSONObject jsonBody = new JSONObject();
    JSONArray contactArray = new JSONArray();
    for (Contact contact : contacts) {
      JSONObject jsonContact = new JSONObject();
      try {
        jsonContact.put("name", contact.name);
        jsonContact.put("phone", FormatUtils.formatPhone(contact.phone));
        contactArray.put(jsonContact);
      } catch (JSONException e) {
        Log.e("API", "Error while parsing a contact: ", e);
      }
    }
    // The body has the same shape as in inviteContacts but goes to the sync endpoint. If every
    // contact failed to encode, nothing is sent and the handler is not called.
    if (contactArray.length() > 0) {
      try {
        jsonBody.put("contacts", contactArray);
        jsonBody.put("msg", "");

      } catch (JSONException e) {
        Log.e("API", "Error while syncing contacts: ", e);
        if (responseHandler != null) {
          responseHandler.onError(e);
        }

      }

      AuthJsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getSyncContactEndpoint(), jsonBody, new Response.Listener<JSONObject>() {

        @Override
        public void onResponse(JSONObject response) {
          if (responseHandler != null) {
            responseHandler.onSuccess("");
          }
        }
      }, new Response.ErrorListener() {

        @Override
        public void onErrorResponse(VolleyError error) {
          Log.e("API", "Error while sending contacts to server: ", error);

          if (responseHandler != null) {
            responseHandler.onError(error);
          }
        }
      });
      execute(req);
    }
  }

  @Override
  public void registerDevice(Map<String, String> params, final APIResponse<String> responseHandler) {
      // Each entry of params is copied into the body as a string field, so params must not be
      // null. AuthStringRequest sends this JSON and returns the raw response text, which goes to
      // onSuccess unchanged.
      JSONObject postData = null;
      try {
          postData = new JSONObject();
          for (Map.Entry<String, String> entry : params.entrySet()) {
              postData.put(entry.getKey(), entry.getValue());
          }
          Log.d("API", "Post data: " + postData.toString());
      } catch (JSONException e) {
          Log.e("API", "Error creating post data", e);
          postData = null;
      }
      AuthStringRequest req = new AuthStringRequest(Request.Method.POST, getRegisterEndpoint(), postData, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
              if (responseHandler != null) {
                  responseHandler.onSuccess(response);
              }
          }
      }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
              if (responseHandler != null) {
                  responseHandler.onError(error);
              }
          }
      });
      execute(req);
  }

  @Override
  public void updateInterests(User user, List<String> names, final APIResponse<String> responseHandler) {

    // names becomes the "data" array and is sent with PUT. Example: ["music", "art"] sends
    // {"data":["music","art"]}. user is used only to build the endpoint URL.
    JSONArray jsNamesArray = new JSONArray(names);
    JSONObject outer = new JSONObject();
    try {
      outer.put("data", jsNamesArray);
    } catch (JSONException e) {
      Log.e("API", "error encoding json", e);
    }
    Log.d("API", "Categories post data: " + outer.toString());

    AuthStringRequest req = new AuthStringRequest(Request.Method.PUT, getAddInterestsEndpoint(user), outer, new Response.Listener<String>() {

      @Override
      public void onResponse(String response) {
        if (responseHandler != null) {
          responseHandler.onSuccess(response);
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        if (responseHandler != null) {
          responseHandler.onError(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void updateRelationStatus(String userId, List<RelationManager.RelationUpdate> people, final APIResponse<String> responseHandler) {

      // Each RelationUpdate becomes one object in the "users" array. type is a single-bit code
      // mapped to a relation name, and any other value, including a combination of bits, leaves
      // the type as an empty string. Example: userId "u7", type 4, enable false gives
      // {"userId":"u7","type":"leads","value":false}.
      JSONArray jsFriendsArray = new JSONArray();
      JSONObject outer = new JSONObject();
      for(RelationManager.RelationUpdate otherPerson : people) {
          JSONObject obj = new JSONObject();
          try {
              obj.put("userId", otherPerson.userId);
              String typeStr = "";
              switch(otherPerson.type) {
                  case 1: typeStr = "facebook"; break;
                  case 2: typeStr = "follows"; break;
                  case 4: typeStr = "leads"; break;
                  case 8: typeStr = "friends"; break;
                  case 16: typeStr = "requests"; break;
                  case 32: typeStr = "invites"; break;
              }
              obj.put("type", typeStr);
              obj.put("value", otherPerson.enable);
              jsFriendsArray.put(obj);
          } catch(JSONException e) {
              Log.e("API", "Error while updating FB friends' relation: ", e);
              if(responseHandler != null) {
                  responseHandler.onError(e);
              }
          }
      }
      try {
        outer.put("users", jsFriendsArray);

      } catch (JSONException e) {
        Log.e("API", "error encoding json", e);
        e.printStackTrace();

        if (responseHandler != null) {
            responseHandler.onError(e);
        }
      }
      // Posts to the same relation status URL that getRelations reads. The response text is passed
      // on unparsed.
      AuthStringRequest req = new AuthStringRequest(Request.Method.POST, getRelationStatusEndpoint(userId), outer, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            if (responseHandler != null) {
              responseHandler.onSuccess(response);
            }
          }
      }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (responseHandler != null) {
              responseHandler.onError(error);
            }
          }
      });
      execute(req);
  }

  @Override
  public void getUserInfo(String userId, final TaskHandler<User> responseHandler) {
    AuthJsonObjectRequest req = new AuthJsonObjectRequest(getUserEndpoint(userId), null, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(final JSONObject response) {
        new AsyncTask<Void, Void, User>() {

          @Override
          protected User doInBackground(Void... params) {
            // UserParser runs in the background. A JSONException leaves user null, and
            // onPostExecute still passes that null to handleSuccess, so handlers must check for
            // it.
            User user = null;
            try {
              Log.d("API", "Parsing user info");
              user = new UserParser().parse(response);

            } catch (JSONException e) {
              Log.e("API", "error while getting user info", e);
            }

            return user;
          }

          protected void onPostExecute(User user) {
            if (responseHandler != null) {
              responseHandler.handleSuccess(user);
            }
          }

        }.execute();

      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        Log.e("API", "error while getting user info", error);

        if (responseHandler != null) {
          responseHandler.sendFailureMessage(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void getVenueInfo(String venueId, final TaskHandler<Venue> responseHandler) {
    // Uses a plain JsonObjectRequest, not an Auth variant, and parses in the listener itself with
    // no AsyncTask. handleSuccess is reached only when VenueParser succeeds. Volley errors go to
    // handleFailure directly rather than through sendFailureMessage.
    JsonObjectRequest req = new JsonObjectRequest(getVenueEndpoint(venueId), null, new Response.Listener<JSONObject>() {

      @Override
      public void onResponse(JSONObject response) {
        VenueParser parser = new VenueParser();
        try {
          if (responseHandler != null) {
            responseHandler.handleSuccess(parser.parse(response));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (responseHandler != null) {
          responseHandler.handleFailure(error);
        }
      }
    });
    execute(req);
  }

  /**
   * Static buffer of pending tracking actions, shared by all instances. recordTracking and
   * sendGetTicketsTracking append to it, and flushTracking posts it and swaps in a new empty
   * array. Nothing in it is sent until flushTracking runs.
   */
  private static JSONArray packets = new JSONArray();

    /*{
        "type" : "ticket",
        "eventId" : "3bd73692-b225-b8a6-5ddf-c3c6a82813fb",
        "timestamp" : 1384804803468,
        "source" : "ticketmaster",
            "pane" : "event"
    }*/

  @Override
  public void sendEventTracking(Set<Event> events, final String feedName, final String type) {
    // Only buffers, sending nothing. Each event becomes one packet with its id, its timeStamp, the
    // given type and feedName, and its friend ids. Example: an event with friend ids ["a","b"]
    // gives friends ["a","b"] and friendCount 2. feedName and type are final so the anonymous
    // packer can capture them.
    recordTracking(events, new TrackingHandler<Event>() {
      @Override
      public JSONObject pack(Event event) throws JSONException {
        JSONObject jEvent = new JSONObject();
        JSONArray friends = new JSONArray();
        List<String> friendIds = event.getFriendIDList();
        for (String id : friendIds) {
          friends.put(id);
        }
        jEvent.put("eventId", event.eventId);
        jEvent.put("timestamp", event.timeStamp);
        jEvent.put("type", type);
        jEvent.put("friends", friends);
        jEvent.put("friendCount", friendIds.size());
        jEvent.put("feed", feedName);
        return jEvent;
      }
    });
  }

  @Override
  public void sendFriendTracking(Set<Person> people, final String pane, final String type, final String eventId) {
    // Each person becomes one packet carrying the pane and eventId passed here. The timestamp is
    // the person's own timeStamp, not the time of the call. A null eventId removes that key from
    // the packet.
    recordTracking(people, new TrackingHandler<Person>() {
      @Override
      public JSONObject pack(Person person) throws JSONException {
        JSONObject jPerson = new JSONObject();
        jPerson.put("userId", person.userId);
        jPerson.put("type", type);
        jPerson.put("pane", pane);
        jPerson.put("eventId", eventId);
        jPerson.put("timestamp", person.timeStamp);
        return jPerson;
      }
    });
  }

  @Override
  public void sendGetTicketsTracking(TicketSeller clicked, final String eventId, final long timestamp) {
    final String pane = "event";
    try {
      // Packs the single clicked seller at once and appends it straight to the buffer, without
      // going through recordTracking. The packet has type "ticket", pane "event", the seller's
      // name as source and the timestamp argument, in the shape of the sample packet above.
      packets.put(new TrackingHandler<TicketSeller>() {
        @Override
        public JSONObject pack(TicketSeller ticketSeller) throws JSONException {
          JSONObject jTicket = new JSONObject();
          jTicket.put("type", "ticket");
          jTicket.put("pane", pane);
          jTicket.put("eventId", eventId);
          jTicket.put("source", ticketSeller.getName());
          jTicket.put("timestamp", timestamp);
          return jTicket;
        }
      }.pack(clicked));
    } catch (JSONException je) {
      je.printStackTrace();
    }
  }

  @Override
  public void sendShareTracking(Event event, String media, final APIResponse<String> responseHandler) {
    // Unlike the other tracking calls, this one is sent at once and not buffered. If any put
    // throws, postData becomes null and the request is still queued with null post data.
    JSONObject postData = null;
    try {
      postData = new JSONObject();
      postData.put("eventId", event.eventId);
      postData.put("media", media);

      // shareContents copies each entry of event.shareMessages as a field and is left out of the
      // body when the map is null or empty.
      if (event.shareMessages != null && !event.shareMessages.isEmpty()) {
        JSONObject shareContents = new JSONObject();
        Iterator it = event.shareMessages.entrySet().iterator();
        Map.Entry<String, String> pairs;
        while (it.hasNext()) {
          // The raw Iterator's entries are cast unchecked to Map.Entry<String, String>, so this
          // relies on shareMessages holding string keys and values.
          pairs = (Map.Entry<String, String>) it.next();
          shareContents.put(pairs.getKey(), pairs.getValue());
        }

        postData.put("shareContents", shareContents);
      }

    } catch (JSONException e) {
      Log.e("API", "Error creating post data", e);
      postData = null;
    }
    AuthStringRequest req = new AuthStringRequest(Request.Method.POST, getShareEndpoint(), postData, new Response.Listener<String>() {
      @Override
      public void onResponse(String response) {
        if (responseHandler != null) {
          responseHandler.onSuccess(response);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (responseHandler != null) {
          responseHandler.onError(error);
        }
      }
    });
    execute(req);
  }

  /* Tracking packets are collected internally until flushTracking sends them */
  public <T> void recordTracking(Set<T> packages, TrackingHandler<T> packer) {
    // packer turns each item into one JSON packet. A JSONException stops the loop: items packed
    // before it stay in the buffer, and the failing item and those after it are dropped. Set
    // iteration order decides which items those are.
    try {
      for (T packet : packages) {
        packets.put(packer.pack(packet));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /* Send out the acumulated tracking data */
  @Override
  public void flushTracking(final APIResponse<JSONObject> responseHandler) {
    JSONObject postData = new JSONObject();
    try {
      postData.put("actions", packets);
      // Volley's JsonObjectRequest turns postData into its body string when it is constructed, so
      // replacing packets afterwards cannot change what this request sends, and actions recorded
      // later go into the fresh array. An empty buffer still posts {"actions": []}. This is a
      // plain JsonObjectRequest, not an Auth variant.
      JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, getActionsEndpoint(), postData, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
          if (responseHandler != null) {
            responseHandler.onSuccess(response);
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          if (responseHandler != null) {
            responseHandler.onError(error);
          }
        }
      });
      execute(req);
      packets = new JSONArray(); // reset the packets for the next set of events
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  @Override
  public void sendMediaList(final JSONObject mediaList, final APIResponse<JSONObject> handler) {
    // mediaList is posted exactly as given, through a plain JsonObjectRequest, and the reply
    // object goes straight to the handler.
    JsonObjectRequest req = new JsonObjectRequest(
            Request.Method.POST,
            getUserMediaEndpoint(),
            mediaList, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if (handler != null) {
          handler.onSuccess(response);
        }
      }
    },
    new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        if (handler != null) {
          handler.onError(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void sendServerCreateEvent(final JSONObject json, final Bitmap image, final APIResponse<JSONObject> response) {
    // With an image, the event is created only after the picture upload succeeds. Without one, the
    // event is posted immediately.
    if (image != null) {
      uploadAndSendCreateEvent(json, image, response);
    } else {
      sendEventToServer(json, response);
    }
  }

  private void uploadAndSendCreateEvent(final JSONObject json, final Bitmap image, final APIResponse<JSONObject> handler) {

    (new Runnable() {

      @Override
      public void run() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Compresses at quality 100. The length of this byte array goes to getImageUploadURL
        // together with the content type, and the same array is the body of the later PUT.
        image.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final byte[] imageArray = baos.toByteArray();

        // Sends an empty JSONObject as the body argument. The reply must hold signedUrl, the
        // upload target, and unsignedUrl, the address stored on the event. If signedUrl is absent,
        // the handler gets an error and nothing is uploaded. If unsignedUrl is missing, getString
        // throws and the handler also gets onError.
        AuthJsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.GET, getImageUploadURL("image/jpeg", String.valueOf(imageArray.length)), new JSONObject(), new Response.Listener<JSONObject>() {
          @Override
          public void onResponse(JSONObject response) {
            if (response.has("signedUrl")) {
              try {
                final String signedurl = response.getString("signedUrl");
                final String unsignedurl = response.getString("unsignedUrl");

                new AsyncTask<Void, Void, Void>() {

                  @Override
                  protected Void doInBackground(Void... voids) {

                    // The upload bypasses Volley and uses Apache HttpClient inside doInBackground,
                    // because execute blocks. The signed URL is used as is, and the headers give
                    // the JPEG content type and a public-read ACL.
                    HttpClient client = new DefaultHttpClient(new BasicHttpParams());
                    HttpPut put = new HttpPut(signedurl);

                    put.addHeader("Content-Type", "image/jpeg");
                    put.addHeader("x-amz-acl", "public-read");
                    put.setEntity(new ByteArrayEntity(imageArray));

                    try {
                      // An error status fails the upload as an IO error does.
                      HttpResponse reply = client.execute(put);
                      if (reply.getStatusLine().getStatusCode() >= 300) {
                        throw new IOException("Image upload failed: " + reply.getStatusLine());
                      }

                    } catch (IOException e) {
                      e.printStackTrace();
                      // Cancelled, the task skips onPostExecute: no event is created with a
                      // picture that was never stored.
                      cancel(false);
                      if (handler != null) {
                        handler.onError(e);
                      }
                    }
                    return null;
                  }

                  // Runs only after a successful PUT. The json passed in must contain an "event"
                  // object, whose picture is set to the unsigned URL before the whole package is
                  // posted.
                  protected void onPostExecute(Void aVoid) {
                    try {
                      json.getJSONObject("event").put("picture", unsignedurl);
                    } catch (JSONException e) {
                      e.printStackTrace();
                      if (handler != null) {
                        handler.onError(e);
                      }
                    }
                    sendEventToServer(json, handler);
                    super.onPostExecute(aVoid);
                  }

                }.execute();
              } catch (JSONException e) {
                e.printStackTrace();
                if (handler != null) {
                  handler.onError(e);
                }
              }
            } else {
              if (handler != null) {
                handler.onError(new Exception("No signed URL in response..."));
              }
            }
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError error) {
            if (handler != null) {
              handler.onError(error);
            }
          }
        });
        execute(req);
      }
    }).run();
  }
  /**
   * On success the sent package is added to the reply under "event", so the handler sees both the
   * server's answer and what was sent. An "event" field already in the reply is replaced.
   */
  private void sendEventToServer(final JSONObject eventPackage, final APIResponse<JSONObject> handler) {
    AuthJsonObjectRequest req = new AuthJsonObjectRequest(getCreateEventEndpoint(), eventPackage, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        try {
          response.put("event", eventPackage);
          if (handler != null) {
            handler.onSuccess(response);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if (handler != null) {
            handler.onError(e);
          }
        }
      }
    }, new Response.ErrorListener() {

      @Override
      public void onErrorResponse(VolleyError error) {
        if (handler != null) {
          handler.onError(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void deleteEvent(String eventId, final APIResponse<String> responseHandler) {
    // Sends DELETE to the per-event URL that getEvent reads, and passes the response text to
    // onSuccess unchanged.
    AuthStringRequest req = new AuthStringRequest(Request.Method.DELETE, getEventsEndpoint(eventId), new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          if (responseHandler != null) {
            responseHandler.onSuccess(response);
          }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          if (responseHandler != null) {
            responseHandler.onError(error);
          }
        }
    });
    execute(req);
  }

  @Override
  public void getLocationSearchResults(HashMap<String, String> params, String input, final APIResponse<JSONObject> responseHandler) {
    // getLocationSearchURL builds the URL from params and input, and the whole reply object is
    // passed on unchanged.
    AuthJsonObjectRequest req = new AuthJsonObjectRequest(getLocationSearchURL(params, input), null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        if( responseHandler != null ) {
          responseHandler.onSuccess(response);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    });
    execute(req);
  }

  @Override
  public void inviteFriendsToEvent(final String eventId, final Collection<Person> friends, final APIResponse<Chat> responseHandler) {
    //populate the post data
    JSONObject jsonBody = new JSONObject();
    // Each friend is serialised with the full toJSON, not toSimpleJSON, and stamped with the
    // INVITED attendance status. A null friends collection sends an empty attendees array.
    try {
      JSONArray attendees = new JSONArray();
      if (friends != null) {
        for (Person friend : friends) {
          JSONObject jPerson = friend.toJSON();
          jPerson.put("status", Attendance.INVITED.getStatus());
          attendees.put(jPerson);
        }
      }
      jsonBody.put("eventId", eventId);
      jsonBody.put("attendees", attendees);

    } catch (JSONException e) {
      Log.e("API", "Error while creating request to invite friends to event", e);
    }

    // The reply body is ignored, and onSuccess receives null rather than a Chat.
    JsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getInviteToEventUrl(), jsonBody, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObject) {
        if (responseHandler != null) {
          responseHandler.onSuccess(null);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError ex) {
        Log.e("API", "Error while sending invites to event [" + eventId + "]", ex);
        if (responseHandler != null) {
          responseHandler.onError(ex);
        }
      }
    });
    execute(req);
  }

  @Override
  public void getLocationFromReference(String reference, final APIResponse<JSONObject> responseHandler) {
    AuthJsonObjectRequest req = new AuthJsonObjectRequest(getPlaceDetailsURL(reference), null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(final JSONObject response) {
        // Only the reply's "result" object is handed to the handler, not the whole reply.
        if (response.has("result")) {
          try {
            if (responseHandler != null) {
              responseHandler.onSuccess(response.getJSONObject("result"));
            }
          } catch (JSONException e) {
            e.printStackTrace();
            if (responseHandler != null) {
              responseHandler.onError(e);
            }
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        if (responseHandler != null) {
          responseHandler.onError(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void getAddressFromLatLng(LatLng point, final APIResponse<String> handler) {

    AuthJsonObjectRequest req = new AuthJsonObjectRequest(getReversePlaceDetailsURL(point), null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(final JSONObject response) {
        try {
          // Reads only the first entry of results and hands its address_components array to
          // AddressParser, which turns it into one string.
          JSONArray address = response.getJSONArray("results").getJSONObject(0).getJSONArray("address_components");
          if (handler != null) {
            handler.onSuccess(new AddressParser().parseArray(address));
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {

      }
    });
    execute(req);
  }

  @Override
  public void getChatKeys(final APIResponse<String[]> responseHandler) {
    AuthJsonObjectRequest req = new AuthJsonObjectRequest(getChatKeysUrl(), null, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject response) {
        // Both keys must be present, otherwise the JSONException goes to onError. The array passed
        // on holds the publish key at index 0 and the subscribe key at index 1.
        try {
          String publishKey = response.getString("publishKey");
          String subscribeKey = response.getString("subscribeKey");
          if (responseHandler != null) {
            responseHandler.onSuccess(new String[]{publishKey, subscribeKey});
          }
        } catch (JSONException e) {
          e.printStackTrace();
          if (responseHandler != null) {
            responseHandler.onError(e);
          }
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError error) {
        error.printStackTrace();
        if (responseHandler != null) {
          responseHandler.onError(error);
        }
      }
    });
    execute(req);
  }

  @Override
  public void createChat(final String eventId, final List<Person> members, final APIResponse<Chat> responseHandler) {
    //populate the post data
    JSONObject jsonBody = new JSONObject();
    // Members are sent in their simple JSON form, and null members sends an empty array.
    try {
      JSONArray jMembers = new JSONArray();
      if (members != null) {
        for (Person person : members) {
          jMembers.put(person.toSimpleJSON());
        }
      }
      jsonBody.put("eventId", eventId);
      jsonBody.put("members", jMembers);

    } catch (JSONException e) {
      Log.e("API", "Error while creating request to initiate a chat", e);
    }

    // The reply is wrapped directly in a new Chat, unlike updateEventStatus, which goes through
    // ChatHandler.
    JsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getCreateChatUrl(), jsonBody, new Response.Listener<JSONObject>() {
      @Override
      public void onResponse(JSONObject jsonObject) {
        if (responseHandler != null) {
          responseHandler.onSuccess(new Chat(jsonObject));
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError ex) {
        Log.e("API", "Error while creating chat for event [" + eventId + "]", ex);
        if (responseHandler != null) {
          responseHandler.onError(ex);
        }
      }
    });
    execute(req);
  }

  @Override
  public void getChats(final APIResponse<Map<String, Map<String, Chat>>> responseHandler) {
    JsonArrayRequest req = new AuthJsonArrayRequest(getChatsUrl(), new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(final JSONArray response) {
        if (responseHandler != null) {
          // The ChatHandler singleton parses the replies on the listener's thread, and only when a
          // handler is present. The result is a two-level map of chats whose keys are set by
          // parseChats.
          Map<String, Map<String, Chat>> chats = ChatHandler.getInstance().parseChats(response);
          responseHandler.onSuccess(chats);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError ex) {
        Log.e("API", "Error while getting chats for current user", ex);
        if (responseHandler != null) {
          responseHandler.onError(ex);
        }
      }
    });
    execute(req);
  }

  @Override
  public void getChatMessages(final String chatId, final ListCallback<ChatMessage> callback) {
    JsonArrayRequest req = new AuthJsonArrayRequest(getMessagesForChatUrl(chatId), new Response.Listener<JSONArray>() {
      @Override
      public void onResponse(JSONArray response) {
        if (callback != null) {
          // Messages are sorted by ChatMessage's natural ordering before delivery. ListCallback
          // gets (list, null) on success and (null, error) on failure, the same convention the
          // member methods below use.
          List<ChatMessage> messages = ChatMessage.parseMessages(response);
          Collections.sort(messages);
          callback.done(messages, null);
        }
      }
    }, new Response.ErrorListener() {
      @Override
      public void onErrorResponse(VolleyError ex) {
        Log.e("API", "Error while getting messages for chat " + chatId, ex);
        if (callback != null) {
          callback.done(null, ex);
        }
      }
    });
    execute(req);
  }

  @Override
  public void createChatMessage(final String chatId, final ChatMessage message, final APIResponse<String> responseHandler) {
    // A null message sends nothing and calls nothing. The message is posted to the same URL that
    // getChatMessages reads, and the reply body is ignored.
    if (message != null) {
      JsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getMessagesForChatUrl(chatId), message.toJSON(), new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
          if (responseHandler != null) {
            responseHandler.onSuccess("");
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError ex) {
          Log.e("API", "Error while creating message for chat [" + chatId + "]", ex);
          if (responseHandler != null) {
            responseHandler.onError(ex);
          }
        }
      });
      execute(req);
    }
  }

  @Override
  public void addChatMembers(final String chatId, final Collection<Person> members, final ListCallback<Person> callback) {
    // Null or empty members returns without a request or a callback.
    if (members != null && members.size() > 0) {
      //populate the post data
      JSONObject jsonBody = new JSONObject();
      try {
        JSONArray jMembers = new JSONArray();
        if (members != null) {
          for (Person person : members) {
            jMembers.put(person.toSimpleJSON());
          }
        }
        jsonBody.put("members", jMembers);

      } catch (JSONException e) {
        Log.e("API", "Error while adding chat members...", e);
        if (callback != null) {
          callback.done(null, e);
        }
      }

      JsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getMembersForChatUrl(chatId), jsonBody, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
          if (callback != null) {
            List<Person> addedMembers = new ArrayList<Person>();
            try {
              // The reply's members object is keyed by userId. Each requested member is looked up
              // there for its name and rebuilt as a new Person, in the order of members. If an id
              // is missing, the loop stops, and the callback gets the members built before it,
              // with a null error.
              JSONObject returnedMembers = jsonObject.getJSONObject("members");
              for (Person person : members) {
                addedMembers.add(new Person(person.userId, returnedMembers.getJSONObject(person.userId).getString("name")));
              }

            } catch (JSONException e) {
              Log.e("API", "Failed to parse response from server after adding chat members...", e);

            }
            callback.done(addedMembers, null);
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError ex) {
          Log.e("API", "Error while adding chat members...", ex);
          if (callback != null) {
            callback.done(null, ex);
          }
        }
      });
      execute(req);
    }
  }

  @Override
  public void removeChatMembers(String chatId, final Collection<Person> members, boolean autoAdded, final ListCallback<Person> callback) {
    if (members != null && members.size() > 0) {
      //populate the post data
      JSONObject jsonBody = new JSONObject();
      try {
        JSONArray jMembers = new JSONArray();
        if (members != null) {
          for (Person person : members) {
            jMembers.put(person.toSimpleJSON());
          }
        }
        jsonBody.put("members", jMembers);
        // context is 2 when autoAdded is true and 1 otherwise, and is sent as that number.
        jsonBody.put("context", autoAdded ? 2 : 1);

      } catch (JSONException e) {
        Log.e("API", "Error while removing chat members...", e);
        if (callback != null) {
          callback.done(null, e);
        }
      }

      JsonObjectRequest req = new AuthJsonObjectRequest(Request.Method.POST, getRemoveMembersForChatUrl(chatId), jsonBody, new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject jsonObject) {
          if (callback != null) {
            List<Person> removedMembers = new ArrayList<Person>();
            try {
              // Parses the same way as addChatMembers: names come from the reply's members object
              // keyed by userId, and a missing id cuts the returned list short.
              JSONObject returnedMembers = jsonObject.getJSONObject("members");
              for (Person person : members) {
                removedMembers.add(new Person(person.userId, returnedMembers.getJSONObject(person.userId).getString("name")));
              }

            } catch (JSONException e) {
              Log.e("API", "Failed to parse response from server after adding chat members...", e);

            }
            callback.done(removedMembers, null);
          }
        }
      }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError ex) {
          Log.e("API", "Error while removing chat members...", ex);
          if (callback != null) {
            callback.done(null, ex);
          }
        }
      });
      execute(req);
    }
  }
}
