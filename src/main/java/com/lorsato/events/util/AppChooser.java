/*
 * Builds and shows app-picker dialogs for adding an event to a calendar, sending feedback about
 * the app, and sharing an event. Each public entry point subclasses IntentAdapter with a
 * fillIntent that loads extras into the intent it is given, then hands that adapter to
 * showChooser, which lays it out as a grid inside an AlertDialog. A tap on a grid cell passes the
 * position to the adapter's respondClick and closes the dialog. For sharing, getImageUri writes
 * the event image view's rendered bitmap to a PNG file so that some targets can attach it, and
 * logIntent dumps the filled extras to the log.
 */
package com.lorsato.events.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.IntentAdapter;
import com.lorsato.events.model.Event;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AppChooser {

    /**
     * The card's venue must be non-null, because its name is read without a check. Times are epoch
     * milliseconds; for example, startTime 1,000,000 with no endTime gives an end of 1,000,000 +
     * 3,600,000 = 4,600,000.
     */
    public static void addCalendarChooser(final Context context, final Event card){
        // The description extra puts the event link on the first line and the description text
        // after a newline.
        IntentAdapter adapter = new IntentAdapter(context, IntentAdapter.CALENDAR) {
            @Override
            public Intent fillIntent(Intent intent, int type) {
                // A missing end time defaults to one hour after the start.
                intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, card.startTime)
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (card.endTime == null ? card.startTime + DateUtils.HOUR_IN_MILLIS : card.endTime))
                        .putExtra(Events.TITLE, card.name)
                        .putExtra(Events.DESCRIPTION, card.eventURL+"\n"+card.description)
                        .putExtra(Events.EVENT_LOCATION, card.venue.name)
                        .putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
                return intent;
            }
        };
        showChooser(context, adapter, R.string.add_to_calendar);
    }

    /**
     * The share_dialogchooser layout must have a GridView at its root, or the cast fails; the
     * adapter supplies one cell per target app.
     */
    private static void showChooser(final Context context, final IntentAdapter adapter, int title){
        GridView grid = (GridView) ( (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_dialogchooser, null, false);
        grid.setAdapter(adapter);

        // The dialog is created before the click listener so that the listener can capture it and
        // dismiss it after a choice.
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(title).setView(grid).create();
        // Touching outside the dialog cancels it without launching anything.
        dialog.setCanceledOnTouchOutside(true);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                // The loading dialog is shown before respondClick runs on this thread and is
                // dismissed as soon as it returns, then the chooser itself is closed.
                final AlertDialog loadingDialog = new AlertDialog.Builder(context).setTitle(R.string.share_loading).setView(new ProgressBar(context)).create();
                loadingDialog.show();

                adapter.respondClick(position);
                loadingDialog.dismiss();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The installed version name is looked up on each fill; if the lookup throws, "Unknown" is
     * used instead. The version name is concatenated into the recipient address string.
     */
    public static void rateAppChooser(final Context context) {
        IntentAdapter adapter = new IntentAdapter(context, IntentAdapter.FEEDBACK){
            @Override
            public Intent fillIntent(Intent intent, int type) {
                String versionName = "Unknown";
                try {
                    versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help+android" + versionName + "@support.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "I think we can improve Lorsato.");
                // Text typed above the divider is the user's message; the footer carries the
                // version resource, the OS release and the device maker and model for context.
                intent.putExtra(Intent.EXTRA_TEXT, "(Please type above this line)"
                        + "\n----------------"
                        + "\nApp Version: " + context.getString(R.string.version)
                        + "\nAndroid Version: " + Build.VERSION.RELEASE
                        + "\nPhone: " + Build.MANUFACTURER + " " + Build.MODEL);

                return intent;
            }


        };
        showChooser(context, adapter, R.string.menu_feedback);
    }


    /**
     * event.shareMessages must be non-null; a key it lacks yields a null extra rather than an
     * error. imageView may be null, in which case no image is attached.
     */
    public static void shareEventChooser(final Context context, final Event event, final ImageView imageView){
        IntentAdapter adapter = new IntentAdapter(context, IntentAdapter.SHARING, event) {
            @Override
            public Intent fillIntent(Intent intent, int type) {

                // The adapter's type code decides which share-message keys are sent. Only codes 1
                // and 8 to 11 attach the saved image through getImageUri. Code 6 and any unlisted
                // code fall to the default, which sets body, subject, SMS body and title together.
                switch (type) {
                    case 0:
                        intent.putExtra("sms_body", event.shareMessages.get("message"))
                                .putExtra(Intent.EXTRA_TITLE, event.name);
                        break;
                    case 1:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        intent.putExtra(Intent.EXTRA_TEXT, event.shareMessages.get("emailBody"))
                                .putExtra(Intent.EXTRA_STREAM, getImageUri(event, imageView))
                                .putExtra(Intent.EXTRA_SUBJECT, event.shareMessages.get("emailSubject"))
                                .putExtra(Intent.EXTRA_TITLE, event.name);
                        break;
                    case 2:
                        intent.putExtra(Intent.EXTRA_TEXT, event.shareMessages.get("twitter"))
                                .putExtra(Intent.EXTRA_TITLE, event.name);
                        break;
                    case 3:
                        intent.putExtra("name", event.shareMessages.get("emailSubject"))
                                .putExtra("description", event.shareMessages.get("facebook"))
                                .putExtra("caption", event.name + "\n" + (event.venue == null ? "" :event.venue.name))
                                .putExtra("link", event.shareMessages.get("copyLink"));

                        break;
                    case 7:
                        intent.putExtra(Intent.EXTRA_TEXT, event.shareMessages.get("emailBody"));
                        break;
                    case 6:
                    default:
                        intent.putExtra(Intent.EXTRA_TEXT, event.shareMessages.get("emailBody"))
                                .putExtra(Intent.EXTRA_SUBJECT, event.shareMessages.get("emailSubject"))
                                .putExtra("sms_body", event.shareMessages.get("message"))
                                .putExtra(Intent.EXTRA_TITLE, event.name);
                        break;
                }
                // Every share intent is logged after it is filled, whichever branch ran.
                logIntent(intent);
                return intent;
            }


        };
        showChooser(context, adapter, R.string.sharing_title);
    }


    /**
     * Returns null when the event has no image URL, the view is null, the drawing cache gives no
     * bitmap, or writing fails. The file is named after the event id, so sharing the same event
     * again overwrites the same PNG.
     */
    private static Uri getImageUri(Event event, ImageView view) {
        Uri result = null;
        String url = event.getEventImageUrl();

        if (url != null && view != null) {
            view.buildDrawingCache();
            Bitmap bm = view.getDrawingCache();
            if (bm != null) {
                OutputStream fOut = null;

                try {
                    File root = new File(LorsaTo.theApp.getApplicationContext().getExternalFilesDir(null)
                            + File.separator + "events" + File.separator);

                    root.mkdirs();
                    File imageFile = new File(root, event.eventId+".png");
                    // The URI is computed before anything is written; an IOException below resets
                    // it to null.
                    result = Uri.fromFile(imageFile);

                    fOut = new FileOutputStream(imageFile);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);

                } catch (IOException e) {
                    result = null;
                } finally {
                    // The stream is flushed and closed even if compress did not finish; errors on
                    // close are ignored and leave the URI as it was.
                    if (fOut != null) {
                        try {
                            fOut.flush();
                            fOut.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
        return result;
    }


    /**
     * Logs at error level under a tag that includes the intent's action and MIME type. Each extra
     * appears on its own line, with its value indented one level further. An intent without an
     * extras bundle only gets a fixed notice.
     */
    public static void logIntent(Intent intent) {
        StringBuilder sb = new StringBuilder("\n");
        Bundle b = intent.getExtras();
        if (b == null)
            Log.e("SHARING INTENT", "DOES NOT HAVE BUNDLE");
        else {
            if (b.isEmpty()) {
                sb.append("EMPTY!");
            } else {
                for (String key : b.keySet()) {
                    sb.append("\n\t").append(key).append("\n\t\t").append(b.get(key));
                }
            }
            Log.e("SHARING INTENT " + intent.getAction() + " " + intent.getType() + " DEBUG INTENT ", sb.toString());
        }
    }
}
