/*
 * Handles each incoming push on a worker thread: it reads the message type, builds a
 * NotificationInfo from the extras and posts a system notification whose tap sends a broadcast to
 * NotificationBroadcastReceiver. Regular messages first update the chat state and are stored in
 * the notifications database before they are shown, while send-error and deleted-message reports
 * are only shown. Sound, vibration and light follow the user's preferences, and a per-kind
 * preference can make a notification silent without hiding it. The wake lock taken by the
 * launching receiver is released after each intent whose handling does not throw.
 */
package com.lorsato.events.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.util.BroadcastMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * 
 * A {@link WakefulBroadcastReceiver} holds a partial wake lock for this
 * service while the service does its work. When the service is finished, it
 * calls completeWakefulIntent() to release the wake lock.
 */
public class GcmIntentService extends IntentService {

    public static final String TAG = GcmIntentService.class.getSimpleName();
    private static final String EVENT = "event";
    private static final String USER = "user";
    private NotificationManager mNotificationManager;
    private NotificationIntentDispatcher dispatcher = new NotificationIntentDispatcher();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    /**
     * IntentService runs this on its worker thread, one intent at a time, so the database and
     * notification work below stays off the main thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);

        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
            /*
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Error and deletion reports become type NONE notifications that are neither
                // stored nor applied to chat; their when stays 0, so the tap extras carry 0.
                sendNotification(new NotificationInfo("Send error: "
                        + extras.toString()));
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification(new NotificationInfo(
                        "Deleted messages on server: " + extras.toString()));
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {

                Log.i(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // The push carries the type as a string. A missing key gives NONE, but a value
                // that is not a decimal integer makes Integer.valueOf throw NumberFormatException,
                // which skips the rest of this method, including the wake lock release.
                Integer notificationType = extras.containsKey(IntentFields.TYPE) ? Integer
                        .valueOf(extras.getString(IntentFields.TYPE))
                        : NotificationType.NONE;
                // Strips a leading "? ". "? hi" becomes "hi", but a bare "? " is kept unchanged. A
                // push without an alert reads as empty text, which the stored row needs.
                String message = extras.getString(IntentFields.ALERT, "");
                if (message.startsWith("? ") && message.length() > 2) {
                	message = message.substring(2);
                }
				// Event and user ids are read from the push keys "event" and "user", not from the
				// eventId and userId keys used on intents; a missing key leaves the field null.
				NotificationInfo notificationInfo = new NotificationInfo(
                        notificationType,
                        extras.getString(IntentFields.TITLE),
                        message, 
                        extras.getString(EVENT), 
                        extras.getString(USER),
                        extras.getString(IntentFields.CHAT_ID), 
                        extras.getString(IntentFields.KIND));
                // Stamped before saving so the stored row and the tap intent's when extra share
                // one receipt time.
                notificationInfo.when = System.currentTimeMillis();
                saveAndSendNotification(notificationInfo);
                Log.i(TAG, "Received: " + extras.toString());
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);

    }

    // Put the message into a notification and post it.
    private void sendNotification(NotificationInfo notificationInfo) {
        // The displayed time comes from a new clock reading, not from notificationInfo.when, so it
        // can trail the stored time by the time spent saving.
        long when = System.currentTimeMillis();
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Class<?> targetReceiver = getTargetReceiver(notificationInfo);
        Intent intent = new Intent(this, targetReceiver);
        dispatcher.fillIntent(this, notificationInfo, intent);
        // The request code is the notification type, so with FLAG_UPDATE_CURRENT all notifications
        // of one type share one PendingIntent, and its extras are overwritten by the newest.
        PendingIntent contentIntent = PendingIntent.getBroadcast(this,
                notificationInfo.type, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setWhen(when)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(notificationInfo.title)
                .setTicker(notificationInfo.title)
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(notificationInfo.msg))
                .setContentText(notificationInfo.msg)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT).setContentIntent(contentIntent);

        // The pattern is delay, on, off, on in milliseconds: start at once, buzz 100 ms, pause 200
        // ms, buzz 300 ms. Null clears any custom pattern.
        if (!Preferences.get(this).isNotificationVibrate()) {
            mBuilder.setVibrate(null);
        } else {
            mBuilder.setVibrate(new long[] { 0, 100, 200, 300 });
        }

        if (!Preferences.get(this).isNotificationRing()) {
            mBuilder.setSound(null);
        } else {
            Uri alarmSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mBuilder.setSound(alarmSound);
        }

        // When enabled, the light blinks 500 ms on and 500 ms off; zero on and off times turn it
        // off.
        if (!Preferences.get(this).isNotificationLight()) {
            mBuilder.setLights(0, 0, 0);
        } else {
            mBuilder.setLights(0xFFFFFFFF, 500, 500);
        }
        
        // Per-kind preferences only silence: if the kind's switch is off, the notification is
        // still posted but loses the vibration, sound and light set above. For example, kind
        // "chatMessage" with chat notifications off is posted silently, while a null or unknown
        // kind matches no group and keeps the general settings.
        if ((notificationInfo.isDaily() && !Preferences.get(this).isNotificationDaily()) ||
        		(notificationInfo.isChatActivity() && !Preferences.get(this).isNotificationChat()) ||
        		(notificationInfo.isEventReminder() && !Preferences.get(this).isNotificationEventReminder())||
        		(notificationInfo.isEventInvitation() && !Preferences.get(this).isNotificationEventInvite()) ||
        		(notificationInfo.isFriendRequest() && !Preferences.get(this).isNotificationFriends()) ||
        		(notificationInfo.isFriendActivity() && !Preferences.get(this).isNotificationFriendsActivity())) {
        	mBuilder.setVibrate(null);
        	mBuilder.setSound(null);
        	mBuilder.setLights(0, 0, 0);
        }
        
        Notification notification = mBuilder.build();

        // The id is the type, so a new notification replaces any shown one of the same type; error
        // reports and pushes without a type all share id -1.
        mNotificationManager.notify(notificationInfo.type, notification);
    }

    /**
     * Chat state is updated and the row saved, with its saved broadcast, before the notification
     * appears.
     */
    private void saveAndSendNotification(NotificationInfo notif) {
    	updateChat(notif);
    	saveToDb(notif);
    	sendNotification(notif);
    	
	}

    /**
     * Every branch, default included, returns NotificationBroadcastReceiver.
     */
    public Class<? extends BroadcastReceiver> getTargetReceiver(
            NotificationInfo notficationInfo) {
        switch (notficationInfo.type) {
        case NotificationType.USER_DETAILS:
            return NotificationBroadcastReceiver.class;
        case NotificationType.FRIEND_DETAILS:
            return NotificationBroadcastReceiver.class;
        case NotificationType.EVENT_DETAILS:
            return NotificationBroadcastReceiver.class;
        case NotificationType.DAILY_DIGEST:
            return NotificationBroadcastReceiver.class;
        default:
            return NotificationBroadcastReceiver.class;
        }
    }

    /**
     * Adds the row, then announces HT_NOTIFICATION_SAVED through the app's local broadcast helper.
     */
    private void saveToDb(NotificationInfo notificationInfo) {
        LorsaTo.theApp.getNotificationsDbAdapter().addNotification(
                notificationInfo);
        LorsaTo.theApp
                .broadcastLocalMessage(BroadcastMessage.HT_NOTIFICATION_SAVED);
    }

	/**
	 * Only pushes that carry both an event id and a chat id reach ChatHandler; any push missing
	 * either is skipped.
	 */
	public void updateChat(NotificationInfo notif) {
		if (notif.eventId == null || notif.chatId == null)
			return;
		
		ChatHandler.getInstance().updateChat(notif.eventId, notif.chatId);
		
	}

	/**
	 * Serialises a push bundle under the intent keys, reading ids from "event" and "user" but
	 * writing them as eventId and userId. A null bundle returns null. Missing strings are left out
	 * because JSONObject.put removes a key given null. A JSONException is printed, and the JSON
	 * built up to that point is still returned.
	 */
	public String toJsonString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        JSONObject json = new JSONObject();

        try {
            // getInt and getLong return 0 when the key is absent or holds another type, so a type
            // sent as the string "1" reads as 0.
            json.put(IntentFields.TYPE, bundle.getInt(IntentFields.TYPE));
            json.put(IntentFields.WHEN, bundle.getLong(IntentFields.WHEN));
            json.put(IntentFields.EVENT_ID, bundle.getString(EVENT));
            json.put(IntentFields.USER_ID, bundle.getString(USER));
            json.put(IntentFields.TITLE, bundle.getString(IntentFields.TITLE));
            json.put(IntentFields.ALERT, bundle.getString(IntentFields.ALERT));
            json.put(IntentFields.CHAT_ID, bundle.getString(IntentFields.CHAT_ID));
            json.put(IntentFields.KIND, bundle.getString(IntentFields.KIND));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

}
