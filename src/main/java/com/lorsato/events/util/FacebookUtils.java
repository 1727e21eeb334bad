/*
 * Turns Facebook session changes into app login state. getStatusCallback routes each state change
 * into onStatusChanged, which starts makeMeRequest once a session is opened. That request builds a
 * User from the Graph profile and passes it to link, which sends the session's access token to the
 * server API and completes login through HTLoginManager. A closed session logs the user out.
 * Invite dialogs send app requests to friends who are not members, in batches of up to 50.
 */
package com.lorsato.events.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Friend;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.Settings;
import com.lorsato.events.model.User;
import com.lorsato.events.model.UserLocation;
import com.lorsato.events.parsers.HTLoginParser;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook session handling: read and publish permission requests, reaction to session state,
 * linking the Facebook user to the LorsaTo account, and app request dialogs.
 */
public class FacebookUtils {

    public static final String TAG = FacebookUtils.class.getSimpleName();

    public static final String PERMISSION_PUBLISH = "publish_actions";
    public static final String PERMISSION_CREATE_EVENT = "create_event";
    /**
     * Fallback read permissions, used when server settings carry no list of their own.
     */
    public static final List<String> defaultReadPermissions = Arrays.asList(
            "email", "user_birthday", "user_location", "user_events",
            "user_photos", "user_likes", "friends_events", "read_stream");

    public static final int REQUEST_CODE_PUBLISH = 20;

    public static final String EVENT_NAME_ADDED_FRIEND = "Added Friends";
    public static final String EVENT_NAME_INCLUDED_FRIENDS = "Included Friends";
    public static final String EVENT_NAME_CLICKED_INTERESTED = "Clicked Interested";

    /**
     * Returns the server-supplied list when the app has settings and that list is not null, and
     * the defaults otherwise. The chosen list itself is returned, not a copy.
     */
    public static List<String> getReadPermissions() {
        List<String> perms = defaultReadPermissions;
        Settings settings = LorsaTo.theApp.getSettings();
        if (settings != null && settings.facebookReadPermissions != null) {
            perms = settings.facebookReadPermissions;
        }
        return perms;
    }

    /*
     * Requests the publish permission through the Activity if it is missing.
     * Returns true only when the permission is already granted.
     */
    public static boolean requestPublishPermissions(Activity activity, String permission, int requestCode, Session.StatusCallback callback) {
        // Without an open active session, nothing is requested and false is returned. The callback
        // is added to the session before the request, so the outcome of the permission request
        // reaches it as a later state change.
        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            List<String> perms = session.getPermissions();
            if (!perms.contains(permission)) {
                session.addCallback(callback);
                Session.NewPermissionsRequest newPermissionsRequest = new Session
                        .NewPermissionsRequest(activity, permission)
                        .setRequestCode(requestCode);
                session.requestNewPublishPermissions(newPermissionsRequest);
            } else {
                // already granted permissions
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the whole list as a publish permission request on the given session, which must not be
     * null.
     */
    public static void requestPermissions(Activity activity, Session session, List<String> permissions) {
        Session.NewPermissionsRequest newPermissionsRequest = new Session
                .NewPermissionsRequest(activity, permissions);
        session.requestNewPublishPermissions(newPermissionsRequest);
    }

    /**
     * Forwards each state change to onStatusChanged with the captured activity, so the activity
     * stays referenced while the callback is registered.
     */
    public static Session.StatusCallback getStatusCallback(final FragmentActivity activity) {
        return new Session.StatusCallback() {
            @Override
            public void call(Session session, SessionState state, Exception exception) {
                FacebookUtils.onStatusChanged(activity, session, state, exception);
            }
        };
    }

    /**
     * Exceptions are handled before state. Every exception is logged, but a dialog appears only
     * when its message mentions a changed password; other exceptions get no further action.
     * Without an exception, OPENED starts the profile request and any closed state logs the user
     * out. Other states, such as opening, do nothing.
     */
    public static void onStatusChanged(final FragmentActivity activity, final Session session, SessionState state, Exception exception) {
        // When Facebook session is opened then we need initiate the linking workflow
        if (exception != null) {
            Log.e(TAG, "exception while logging in to facebook", exception);
            if (exception.getMessage() != null && exception.getMessage().contains("changed password")) {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.facebook_connection_issues)
                        .setMessage(R.string.facebook_connection_issues_message)
                        .setCancelable(true)
                        .setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Choosing later reports a skipped social login through a local
                                // broadcast, while cancelling the dialog finishes the activity.
                                LorsaTo.theApp.broadcastLocalMessage(BroadcastMessage.SKIPPED_SOCIAL_LOGIN);
                            }
                        })
                        .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Try again clears the old token and the local login, then opens a
                                // fresh session with the login UI allowed. The new session's
                                // callback is empty, so its state changes are not handled here.
                                session.closeAndClearTokenInformation();
                                Session.setActiveSession(null);
                                HTLoginManager.getInstance().logoutUser(activity);
                                Session.openActiveSession(activity, true, new Session.StatusCallback() {
                                    // callback when session changes state
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {}
                                });
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                activity.finish();
                            }
                        })
                        .show();
            }
        } else if (state.equals(SessionState.OPENED)) {
            // With an opened Facebook session we are able to call the me endpoint
            makeMeRequest(session, state, exception);
        } else if (state.isClosed()) {
            HTLoginManager.getInstance().logoutUser(activity);
        }
    }

    public static void makeMeRequest(final Session session, SessionState state, Exception exception) {
        // when session is open then we can create a me request and link on the server
        Request meRequest = Request.newMeRequest(session,
                new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(
                            GraphUser fbUser,
                            Response response) {
                        // checking if this call is for the current session.
                        User user = null;
                        // The profile is used only if this request's session is still the active
                        // one and a profile came back. Otherwise user stays null, but link is
                        // still called with it.
                        if (session == Session.getActiveSession() && fbUser != null) {
                            UserLocation userLoc = null;
                            // A location is built only when both the location page and its inner
                            // location are present; otherwise the user gets a null location.
                            if (fbUser.getLocation() != null && fbUser.getLocation().getLocation() != null) {
                                userLoc = new UserLocation(
                                        fbUser.getLocation().getLocation().getLatitude(),
                                        fbUser.getLocation().getLocation().getLongitude(),
                                        fbUser.getLocation().getLocation().getCity(),
                                        fbUser.getLocation().getLocation().getZip(),
                                        fbUser.getLocation().getLocation().getCountry());
                            }

                            user = new User(fbUser.getId(), fbUser.getName(),
                                    fbUser.getFirstName(), fbUser.getLastName(),
                                    fbUser.getBirthday(), userLoc);
                        }
                        // A link failure is sent to Crashlytics and announced with an
                        // AUTHENTICATION_FAILED local broadcast.
                        link(user, session, new DoneCallback() {
                            @Override
                            public void done(Exception e) {
                                if (e != null) {
                                    Crashlytics.logException(e);
                                    Intent intent = new Intent(BroadcastMessage.AUTHENTICATION_FAILED.toString());
                                    LocalBroadcastManager.getInstance(LorsaTo.theApp.getContext()).sendBroadcast(intent);
                                }
                            }
                        });

                        // A Graph error is logged and tracked after link has started, so it does
                        // not stop the link attempt.
                        if (response.getError() != null) {
                            Log.e(TAG, "Error in Facebook Me request.", response.getError().getException());
                            TrackingHelper.trackError("FB Me Request", response.getError().getErrorMessage());
                        }
                    }
                });
        meRequest.executeAsync();
    }

    /**
     * The token and the expiry, in milliseconds since the epoch, are read from the session before
     * the call, so the session needs a non-null expiration date. Auth params are reset before the
     * request goes out. The callback runs once: with null after parsing and login finish, with the
     * JSONException if parsing fails, or with the API error.
     */
    public static void link(final User user, final Session session, final DoneCallback callback) {
        final String accessToken = session.getAccessToken();
        final long expiration = session.getExpirationDate().getTime();

        HTLoginManager.getInstance().resetAuthParams();
        // Send authentication request
        LorsaTo.theApp.getApi().authenticateUser(accessToken, expiration, Utils.getDeviceInfo(), new APIResponse<JSONObject>() {
            @Override
            public void onSuccess(JSONObject data) {
                Log.d(TAG, "Response from authenticate received");
                Exception ex = null;
                try {
                    User linkedUser = new HTLoginParser(user).parse(data, true);
                    // The token is stored only after parsing succeeds, so a malformed response
                    // stores no new token.
                    HTLoginManager.getInstance().setFacebookAccessToken(accessToken);
                    HTLoginManager.getInstance().finishAuthentication(linkedUser);
                } catch (JSONException e) {
                    ex = e;
                    Log.e(TAG, "Error while parsing HT authentication response", e);
                }
                callback.done(ex);
            }

            @Override
            public void onError(Exception e) {
                Log.e(TAG, "Error while authenticating with HT server", e);
                callback.done(e);
            }
        });
    }

    /**
     * Invites the friends in persons who are not members, up to 50 per dialog. The set is
     * consumed: each person the loop passes is removed, including anyone skipped for not being a
     * Friend or for already being a member, so the set must support iterator removal. After a send
     * succeeds, the method calls itself on what remains, so 120 eligible friends give dialogs of
     * 50, 50 and 20. A null or empty set does nothing.
     */
    public static void sendRequestNotifications(final Activity activity, final Event event, final Set<Person> persons) {
        if (persons != null && !persons.isEmpty()) {
            Bundle params = new Bundle();
            params.putString("message", event.creator.name + " invited you to the event " + event.name);
            params.putString("data", "{\"eventId\":" + event.eventId + "}");
            String to = "";
            // i counts the slots left in this batch; once it reaches zero the loop stops, and the
            // unvisited persons stay in the set for the next batch.
            int i = 50;
            final Iterator<Person> iterator = persons.iterator();
            while (iterator.hasNext() && i > 0) {
                Person person = iterator.next();
                if (person instanceof Friend && !person.lorsatoMember) {
                    to += person.userId + ",";
                    i--;
                }
                iterator.remove();
            }
            // The trailing comma is dropped, and the to parameter is set only when at least one id
            // was collected.
            if (to.endsWith(",")) {
                to = to.substring(0, to.length() - 1);
                params.putString("to", to);
            }
            // The dialog is built only when Utils.safeNullCheck accepts the joined id string.
            if (Utils.safeNullCheck(to)) {
                WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity, Session.getActiveSession(), params))
                        .setTitle("Invite Friends")
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                            @Override
                            public void onComplete(Bundle values, FacebookException error) {
                                if (error != null) {
                                    Log.e(TAG, "Facebook request failed...", error);
                                } else {
                                    // Only a returned request id shows the toast and starts the
                                    // next batch; an error or a missing id ends the chain.
                                    final String requestId = values.getString("request");
                                    if (requestId != null) {
                                        Utils.showToast(activity, "Request sent");
                                        sendRequestNotifications(activity, event, persons);
                                    } else {
                                        Log.e(TAG, "Facebook request cancelled...", error);
                                    }
                                }
                            }
                        })
                        .build();
                requestsDialog.show();
            }
        }
    }


}
