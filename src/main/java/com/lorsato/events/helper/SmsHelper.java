/*
 * Sends SMS messages and can report each send's outcome to a DoneCallback. enableSmsCallback must
 * run first: it stores the Context and registers a receiver for the sent broadcast.
 * sendTextMessage saves the callback under a new integer id and attaches that id to the sent
 * PendingIntent. The receiver then looks the id up, removes it and calls the callback with null or
 * an Exception. sendSmsToContacts sends one message per contact from a background task and gathers
 * the results.
 */
package com.lorsato.events.helper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.util.Log;
import android.util.SparseArray;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Event;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class SmsHelper {
  public static final String TAG = SmsHelper.class.getSimpleName();
  private static final String SENT = "SMS_SENT";
  private static final String SMS_ID = "SMS_ID";
  private static Context context;
  /**
   * Pending callbacks by id. getCallback removes each entry as it returns it, so a callback runs
   * at most once.
   */
  private static SparseArray<DoneCallback> callbacksList = new SparseArray<>();
  /**
   * The last id handed out. Ids start at 1, so the receiver's fallback id of 0 never matches a
   * saved callback.
   */
  private static int key = 0;

  public static synchronized DoneCallback getCallback(final int key) {
    final DoneCallback cb;

    if (callbacksList != null) {
      cb = callbacksList.get(key);
      callbacksList.remove(key);
    } else {
      cb = null;
    }

    return cb;
  }

  public static synchronized int saveCallback(final DoneCallback callback) {

    callbacksList.put(++key, callback);

    return key;
  }

  public static void sendTextMessage(final String phone, final String message, final DoneCallback callback) {
    PendingIntent pi = null; //create an empty Pending Intent
    int id = 0;

    try {
      // Without a Context from enableSmsCallback, no PendingIntent is made and the callback is
      // never saved or called.
      if (context != null) {
        id = saveCallback(callback);
        final Intent intent = new Intent(SENT);
        intent.putExtra(SMS_ID, id);
        // The id doubles as the request code. PendingIntents that differ only in extras count as
        // the same one, so without it sends would share one intent carrying its first SMS_ID.
        pi = PendingIntent.getBroadcast(context, id, intent, 0);
      } else if (callback != null) {
        Log.w(TAG, "SmsHelper is not enabled for callbacks... No 'sent' notification will be sent.");
      }

      final SmsManager sms = SmsManager.getDefault();
      // A text longer than one SMS goes out in parts, each with the sent intent; the first answer
      // reaches the callback.
      if (SmsMessage.calculateLength(message, false)[0] > 1) {
        final ArrayList<String> parts = sms.divideMessage(message);
        sms.sendMultipartTextMessage(phone, null, parts, new ArrayList<>(Collections.nCopies(parts.size(), pi)), null);
      } else {
        sms.sendTextMessage(phone, null, message, pi, null);
      }
    } catch (final IllegalArgumentException e) {
      // Whatever the cause, a saved callback still gets a generic failure through reportFailure.
      Log.e(TAG, "SMS failed... Phone number or message is empty.");
      e.printStackTrace();
      reportFailure(pi, id);
    } catch (final Exception e) {
      Log.e(TAG, "SMS failed... Unknown error.");
      e.printStackTrace();
      reportFailure(pi, id);
    }
  }

  /**
   * A send that threw before the radio had it is reported through the receiver, as a failure
   * answer for the saved callback, so that callback still runs on the main thread.
   */
  private static void reportFailure(final PendingIntent pi, final int id) {
    if (pi != null) {
      context.sendOrderedBroadcast(new Intent(SENT).putExtra(SMS_ID, id), null, null, null,
          SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
    }
  }

  public static void sendSmsToContacts(final Collection<Contact> contacts, final Event event, final ContactsCallback callback) {
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(final Void... params) {
        Log.i(TAG, "Sending " + contacts.size() + " SMS...");
        final ArrayList<Contact> sentContacts = new ArrayList<>();
        final ArrayList<Contact> failedContacts = new ArrayList<>();

        // This loop runs on the AsyncTask's background thread, but each DoneCallback runs later in
        // the receiver on the main thread, so the two lists are filled there.
        for (final Contact contact : contacts) {
          // The settings text with |name| replaced by "I" is used when the event has no share
          // "message" (no event, or one built from a create payload). Otherwise that message
          // replaces it entirely.
          String smsStr = LorsaTo.theApp.getSettings().smsInviteMessage;
          smsStr = smsStr.replace("|name|", "I");

          if (event != null && event.shareMessages.get("message") != null) {
            smsStr = event.shareMessages.get("message");
          }

          Log.i(TAG, "Sending SMS to: " + contact.phone + " with this message: " + smsStr);
          sendTextMessage(contact.phone, smsStr, new DoneCallback() {
            @Override
            public void done(final Exception e) {
              if (e == null) {
                sentContacts.add(contact);
              } else {
                Log.e(TAG, "SMS failed...", e);
                failedContacts.add(contact);
              }

              // The ContactsCallback runs once, when the answers reach contacts.size(). With 3
              // contacts and 1 failure, it gets a one-item list and an Exception saying 1 failed.
              // If the collection is empty or an answer never comes, it is never called.
              if ((sentContacts.size() + failedContacts.size()) == contacts.size()) {
                Exception ex = null;

                if (failedContacts.size() != 0) {
                  ex = new Exception("Failed to send " + failedContacts.size() + " SMS.");
                }

                callback.done(failedContacts, ex);
              }
            }
          });
        }

        return null;
      }
    }.execute();
  }

  public static void enableSmsCallback(final Context ctx) {
    context = ctx;
    // The fresh map drops any callbacks still waiting from before.
    callbacksList = new SparseArray<>();

    //---when the SMS has been sent---
    context.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(final Context context, final Intent intent) {
        final int id = intent.getIntExtra(SMS_ID, 0);
        final DoneCallback cb = getCallback(id);
        Exception err = null;

        // The system sets the code for real sends, and reportFailure sets
        // RESULT_ERROR_GENERIC_FAILURE; each listed error code becomes an Exception naming its
        // reason.
        switch (getResultCode()) {
          case Activity.RESULT_OK:
            break;
          case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            err = new Exception("SMS failed: Generic failure");
            break;
          case SmsManager.RESULT_ERROR_NO_SERVICE:
            err = new Exception("SMS failed: No service");
            break;
          case SmsManager.RESULT_ERROR_NULL_PDU:
            err = new Exception("SMS failed: Null PDU");
            break;
          case SmsManager.RESULT_ERROR_RADIO_OFF:
            err = new Exception("SMS failed: Radio off");
            break;
        }

        if (cb != null) {
          cb.done(err);
        }
      }
    }, new IntentFilter(SENT));
  }
}
