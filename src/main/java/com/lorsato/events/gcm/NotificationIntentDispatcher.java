/*
 * Maps a notification type to the screen a tap opens. fillIntent prepares the broadcast intent
 * with an action, common extras and, for detail types, a data URI and an id. dispatchIntent later
 * reads the type back from that intent, retargets it at an activity and starts it. Detail types
 * open EventActivity; all other types open MainFragmentActivity.
 */
package com.lorsato.events.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.User;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.activity.MainFragmentActivity;

public class NotificationIntentDispatcher {

    public void dispatchIntent(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        int notificationType = NotificationType.NONE;
        if (extras != null) {
            // getInt returns 0 when extras exist but lack the key, and 0 is EVENT_DETAILS, so such
            // an intent opens EventActivity; only null extras give NONE.
            notificationType = extras.getInt(IntentFields.TYPE);
        }
        Class<? extends Activity> targetActivity = getTargetActivity(notificationType);
        intent.setClass(context, targetActivity);
        setFlags(intent, notificationType);
        context.startActivity(intent);
    }

    public static Class<? extends Activity> getTargetActivity(int notificationType) {
        switch (notificationType) {
        case NotificationType.USER_DETAILS:
        case NotificationType.FRIEND_DETAILS:
        case NotificationType.EVENT_DETAILS:
        case NotificationType.DAILY_DIGEST:
            return EventActivity.class;
        case NotificationType.NONE:
        default:
            return MainFragmentActivity.class;
        }
    }

    public void setFlags(Intent intent, int notificationType) {
        // The type is not used. NEW_TASK is needed to start an activity from a receiver's
        // non-activity context, and CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
        // target instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /**
     * A null intent is replaced by a new one. Detail types need their id: USER_DETAILS or
     * FRIEND_DETAILS without userId, or EVENT_DETAILS without eventId, returns null, although the
     * passed intent already holds the action and common extras. DAILY_DIGEST and other types get
     * only the common extras.
     */
    public Intent fillIntent(Context context, NotificationInfo nofiticationInfo, Intent intent) {
        if (intent == null)
            intent = new Intent();
        intent.setAction(getIntentAction(context, nofiticationInfo.type));
        intent.putExtra(IntentFields.WHEN, nofiticationInfo.when);
        intent.putExtra(IntentFields.SOURCE, "notification drawer");
        intent.putExtra(IntentFields.TYPE, nofiticationInfo.type);
        switch (nofiticationInfo.type) {
        case NotificationType.USER_DETAILS:
        case NotificationType.FRIEND_DETAILS: {
            User user = new User();
            user.userId = nofiticationInfo.userId;
            if (user.userId == null) {
                intent = null;
            } else {
                intent.setData(Uri.parse(LorsaTo.theApp.getApi().getPersonUrl(user)));
                intent.putExtra(IntentFields.USER_ID, nofiticationInfo.userId);
            }
            break;
        }
        case NotificationType.EVENT_DETAILS: {
            Event event = new Event();
            event.eventId = nofiticationInfo.eventId;
            if (event.eventId == null) {
                intent = null;
            } else {
                intent.setData(Uri.parse(LorsaTo.theApp.getApi().getEventUrl(event)));
                intent.putExtra(IntentFields.EVENT_ID, nofiticationInfo.eventId);
            }
            break;
        }
        case NotificationType.DAILY_DIGEST:
            break;

        }
        return intent;
    }

    /**
     * Both user types share the userDetails action. For example, type 0 in package p gives
     * "p.eventDetails", while NONE or any unlisted type falls back to ACTION_MAIN.
     */
    public static String getIntentAction(Context context, int notificationType) {
        switch (notificationType) {
        case NotificationType.USER_DETAILS:
            return context.getPackageName() + ".userDetails";
        case NotificationType.FRIEND_DETAILS:
            return context.getPackageName() + ".userDetails";
        case NotificationType.EVENT_DETAILS:
            return context.getPackageName() + ".eventDetails";
        case NotificationType.DAILY_DIGEST:
            return context.getPackageName() + ".friendsEvents";
        default:
            return Intent.ACTION_MAIN;
        }
    }
}
