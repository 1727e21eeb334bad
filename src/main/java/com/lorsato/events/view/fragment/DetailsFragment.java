/*
 * Shows one event's details screen. onCreateView asks EventHandler for the event with the flag
 * false, and unless that result is FULL it asks again with the flag true, retrying once more after
 * 5 seconds if that also fails. Each usable result goes through updateEventData, which stores it
 * in the shared `event` field before calling fillDetails and then refreshes or hides the chat
 * section. fillDetails and its helpers read both their argument and the `event` field, and they
 * find views through the `view` field set in onCreateView, so the layout must be inflated before
 * any of them run. The cached click listeners read `event` when clicked, so they always act on the
 * latest loaded data.
 */
package com.lorsato.events.view.fragment;

import android.app.ActionBar;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.adapter.DealsAdapter;
import com.lorsato.events.api.API;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.BooleanCallback;
import com.lorsato.events.interfaces.ChatCallback;
import com.lorsato.events.interfaces.DoneCallback;
import com.lorsato.events.interfaces.EventCallback;
import com.lorsato.events.listener.YesNoDialogListener;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Chat;
import com.lorsato.events.model.Deal;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.ImageInfo;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.ChatHandler;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.AppChooser;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.layout.ChatThumbnailView;
import com.lorsato.events.view.layout.ExpandableTextView;
import com.lorsato.events.view.layout.FlatButton;
import com.lorsato.events.view.layout.GoogleMapFragment;
import com.lorsato.events.view.layout.IButton;
import com.lorsato.events.view.layout.InterestButtons;
import com.lorsato.events.view.layout.ThumbnailView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Supplies the map base class with the venue position through getMapLocation and handles map taps
 * through mapClick.
 */
public class DetailsFragment extends GoogleMapFragment {
    public static final String TAG = DetailsFragment.class.getSimpleName();

    /**
     * Header container found in fillDetails; setupHeader reads it, so it has to be assigned before
     * setupHeader is called.
     */
    private RelativeLayout floating;
    /**
     * Created on first use and shared by every attendee thumbnail; it reads `event` at click time,
     * not when it is created.
     */
    private View.OnClickListener facesClickListener;
    /**
     * Created on first use and shared by the host picture and the host name; it gets the Person
     * from the tag of the clicked view.
     */
    private View.OnClickListener hostClickListener;
    /**
     * Created on first use and shared by every photo thumbnail; the thumbnail's tag gives the
     * index into event.images.
     */
    private View.OnClickListener photoListener;

    /**
     * Upper bound on how many deal rows are shown inline; deals beyond it are only reachable
     * through the deals screen.
     */
    private final int MAX_VISIBLE_DEALS = 4;

    /**
     * Weekday names indexed by Calendar.DAY_OF_WEEK minus one, so index 0 must be the Sunday
     * entry.
     */
    private String[] days;
    /**
     * Root of the inflated layout. fillDetails, setupChats and hideChat look up all their views
     * through it, so none of them may run before onCreateView.
     */
    private View view;

    private EventHandler eventHandler = EventHandler.getInstance();

    /**
     * Null until the first usable load; set only by updateEventData and read by the menu, header,
     * analytics, cancel, photo and chat code.
     */
    private Event event;
    private API api = LorsaTo.theApp.getApi();
    /**
     * Assigned in fillDetails and handed to the share chooser as the event's picture, so it stays
     * null until details have been filled.
     */
    private NetworkImageView mainImg;

    /**
     * Packs the id, source label and newborn flag under the keys that onCreateView and getEventId
     * read back. A true newborn flag keeps the loading indicator up even when a cached, non-empty
     * event is already available.
     */
    public static DetailsFragment newInstance(String eventId, String src, boolean newborn) {
        DetailsFragment dFrag = new DetailsFragment();
        Bundle args = new Bundle();
        args.putString("eventId", eventId);
        args.putString("src", src);
        args.putBoolean("newborn",newborn);
        dFrag.setArguments(args);
        return dFrag;
    }

    /**
     * Same as the three-argument factory with newborn set to false.
     */
    public static DetailsFragment newInstance(String eventId, String src) {
        return newInstance(eventId, src, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        view = inflater.inflate(R.layout.event_details_layout, container, false);

        // Keep a reference to the loading view as an easy way to pass it to
        // callbacks that will hide/show it
        final View loadingView = view.findViewById(R.id.eventDetails_loading);
        // Starts hidden; the first callback shows it only when the first result is missing, EMPTY
        // or marked newborn.
        loadingView.setVisibility(View.GONE);

        // Loaded here so that fillDetails can name the weekday of events in the next six days.
        days = activity.getResources().getStringArray(R.array.week_array);

        // Without arguments nothing is loaded and only an error is logged, but the map is still
        // set up below.
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            final String eventId = bundle.getString("eventId");
            String src = bundle.getString("src");
            final boolean newbornEvent = bundle.getBoolean("newborn");

            // First lookup, with the flag false. Any result that has at least some data is shown
            // and tracked at once, even if only part of it is filled in.
            eventHandler.getEvent(eventId, false, new EventCallback() {
                @Override
                public void done(Event event, Exception e) {
                    if (event != null && event.dataState != Event.DataState.EMPTY) {
                        updateEventData(event);
                        TrackingHelper.trackViewedEventDetails(event.eventId, event.isPrivate());
                    }

                    // Covers the cases where nothing usable came back, or where the caller flagged
                    // a freshly created event, so the user sees that more data is on its way.
                    if(event == null || event.dataState == Event.DataState.EMPTY || newbornEvent) {
                        loadingView.setVisibility(View.VISIBLE);
                    }
                    // A FULL result ends loading with no second request; in every other case,
                    // including null, EMPTY and partially filled data, the lookup is repeated with
                    // the flag true.
                    if (event != null && event.dataState == Event.DataState.FULL) {
                        loadingView.setVisibility(View.GONE);
                    } else {
                        eventHandler.getEvent(eventId, true, new EventCallback() {
                            @Override
                            public void done(Event event, Exception e) {
                                // A successful forced lookup refreshes the screen, so the partial
                                // data shown earlier is replaced in the same views.
                                if (e == null) {
                                    updateEventData(event);

                                    loadingView.setVisibility(View.GONE);
                                } else {
                                    // On failure, the loading view stays visible during a 5000 ms
                                    // wait, and then a third lookup is made. At most three
                                    // requests are made in total: the first, the forced one, and
                                    // this retry.
                                    Utils.waitAndRun(5000, new DoneCallback() {
                                        @Override
                                        public void done(Exception e) {
                                            eventHandler.getEvent(eventId, true, new EventCallback() {
                                                @Override
                                                public void done(Event event, Exception e) {
                                                    if (e == null) {
                                                        updateEventData(event);
                                                    } else {
                                                        // An error dialog appears only after the retry also
                                                        // fails; by then the screen keeps whatever the first
                                                        // callback managed to show, if anything.
                                                        String titleString = activity.getResources().getString(R.string.error_load_event_title);
                                                        String messageString = activity.getResources().getString(R.string.error_load_event_message);
                                                        Utils.showErrorDialog(activity, titleString, messageString, null);
                                                    }

                                                    // Hidden after the last attempt whether it succeeded
                                                    // or not, so the indicator never stays on screen
                                                    // after all retries are used up.
                                                    loadingView.setVisibility(View.GONE);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
            // Records the id and source as custom keys, so crash reports carry the event being
            // viewed.
            Crashlytics.setString("DetailsFragment.eventId", eventId);
            Crashlytics.setString("DetailsFragment.src", src);
        } else {
            Log.e(TAG, "No bundle, no eventId!");
        }

        // The base class places the map into its container; this runs even when no arguments were
        // supplied.
        initializeMap(view, R.id.eventDetails_map, savedInstanceState);

        return view;
    }

    /**
     * Stores the event before calling fillDetails, because fillDetails and its helpers read the
     * field rather than only the argument. Chats are refreshed only for a fully logged-in user
     * viewing FULL data; in every other case the chat section is hidden.
     */
    private void updateEventData(Event event) {
        this.event = event;
        fillDetails(event);

        if(HTLoginManager.getInstance().isReallyLoggedIn() && event.dataState == Event.DataState.FULL) {
            // setupChats runs in the completion callback whatever the callback's exception is, so
            // chats that are already cached are still listed when the refresh fails.
            ChatHandler.getInstance().updateChats(new DoneCallback() {
                @Override
                public void done(Exception e) {
                    setupChats();
                }
            });
        } else {
            hideChat();
        }
    }

    /**
     * Hides search, map and create-event for this screen. Sharing is offered unless the event is
     * private. In this file the options menu is switched on only by fillDetails, after
     * updateEventData has set `event`.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
        menu.findItem(R.id.action_map).setEnabled(false).setVisible(false);
        menu.findItem(R.id.action_create_event).setEnabled(false).setVisible(false);
        if(event != null && event.isPrivate()) {
            menu.findItem(R.id.action_bar_share).setEnabled(false).setVisible(false);
        } else {
            final MenuItem shareItem = menu.findItem(R.id.action_bar_share).setEnabled(true).setVisible(true);
            shareItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    AppChooser.shareEventChooser(activity, event, mainImg);
                    // Returning false does not consume the click, so the menu's normal handling
                    // still runs after the chooser opens.
                    return false;
                }
            });
        }

    }

    /**
     * Fills every section from the event and returns the root view. A null or EMPTY event leaves
     * the screen untouched. The method runs again after each refresh, so the deal, photo, attendee
     * and chat lists clear their old children before adding new ones.
     */
    public View fillDetails(final Event card) {
        if (card == null  || card.dataState == Event.DataState.EMPTY) {
            Log.i(TAG, "Event not yet loaded, waiting");
            return view;
        }

        // we got the event, so return the menu to our action bar for menu related operations
        setHasOptionsMenu(true);
        // The map is centred once; later refreshes do not move it again.
        if(!locationIsDisplayed()) {
            displayLocation();
        }

        setHasOptionsMenu(true);

        TextView title = (TextView) view.findViewById(R.id.eventDetails_title);
        mainImg = (NetworkImageView) view.findViewById(R.id.eventDetails_mainImage);
        final ExpandableTextView details = (ExpandableTextView) view.findViewById(R.id.eventDetails_textdetails);

        final FlatButton ticketsButton = (FlatButton) view.findViewById(R.id.event_details_tickets);

        final LinearLayout photosCont = (LinearLayout) view.findViewById(R.id.eventDetails_photoscont);
        NetworkImageView photo0 = (NetworkImageView) view.findViewById(R.id.eventDetails_photo0);

        LinearLayout attendeesCont = (LinearLayout) view.findViewById(R.id.eventDetails_attendeesCont);
        TextView numAttendees = (TextView) view.findViewById(R.id.eventDetails_attendeesText);
        final View sharing = view.findViewById(R.id.event_details_share);

        TextView time = (TextView) view.findViewById(R.id.eventDetails_time);
        TextView venue = (TextView) view.findViewById(R.id.eventDetails_location);
        final ImageView calendarButton = (ImageView) view.findViewById(R.id.eventDetails_calendar);
        final NetworkImageView hostPic = (NetworkImageView) view.findViewById(R.id.eventDetails_hostpic);
        TextView hostname = (TextView) view.findViewById(R.id.eventDetails_hostName);
        LinearLayout dealsList = (LinearLayout) view.findViewById(R.id.eventDetails_deals_list);
        floating = (RelativeLayout) view.findViewById(R.id.event_details_floating_header);

        // Runs after floating is assigned, which setupHeader depends on.
        setupHeader();
        setupAnalytics(view);

        // Without deals, the list, its label and its icon are all hidden, so no empty heading is
        // left on screen.
        if (event.deals == null || event.deals.size() == 0) {
            dealsList.setVisibility(View.GONE);
            view.findViewById(R.id.eventDetails_deals_text).setVisibility(View.GONE);
            view.findViewById(R.id.eventDetails_deals_icon).setVisibility(View.GONE);
        } else {
            final List<Deal> deals = event.deals;
            view.findViewById(R.id.eventDetails_deals_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.eventDetails_deals_icon).setVisibility(View.VISIBLE);
            dealsList.setVisibility(View.VISIBLE);

            DealsAdapter adapter = new DealsAdapter(activity, R.layout.item_simple_deals, deals);
            // Rows of an earlier call are dropped, so a repeated call shows each deal once.
            dealsList.removeAllViews();
            // The loop runs to the smaller of the deal count and MAX_VISIBLE_DEALS; the
            // child-count check ends it as well.
            for (int i = 0; i < (adapter.getCount() > MAX_VISIBLE_DEALS ? MAX_VISIBLE_DEALS : adapter.getCount()); i++) {
                // Captured as a final local so each row opens the deals screen at its own index;
                // for example, the third row passes 2.
                final int position = i;
                View childView = adapter.getView(i, null, null);
                childView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        EventUtils.showDealsFragment(activity, deals, position);
                    }
                });
                dealsList.addView(childView);
                if (dealsList.getChildCount() >= MAX_VISIBLE_DEALS) {
                    break;
                }
            }
        }

        final RelativeLayout fbcont = (RelativeLayout) view.findViewById(R.id.fbcont);
        final ImageView fbdiv = (ImageView) view.findViewById(R.id.eventDetails_fbDiv);
        final ImageView fbdiv2 = (ImageView) view.findViewById(R.id.eventDetails_fbDiv2);
        // Facebook users never see the container or its two dividers. Other users see all three
        // until they tap the container, which then hides them.
        if (HTLoginManager.getInstance().isFacebookUser()) {
            fbcont.setVisibility(View.GONE);
            fbdiv.setVisibility(View.GONE);
            fbdiv2.setVisibility(View.GONE);
        } else {
            fbcont.setVisibility(View.VISIBLE);
            fbdiv.setVisibility(View.VISIBLE);
            fbdiv2.setVisibility(View.VISIBLE);
            fbcont.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delegates to the nag button's own click handler, then hides the promo so the
                    // same tap cannot be made twice.
                    view.findViewById(R.id.details_nagButton).performClick();
                    fbcont.setVisibility(View.GONE);
                    fbdiv.setVisibility(View.GONE);
                    fbdiv2.setVisibility(View.GONE);
                }
            });
        }

        title.setText(card.name);
        // The cast requires the host activity to be an EventActivity.
        activity.getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        ((EventActivity) activity).setActionBarTitle(card.name);

        String url = card.getEventImageUrl();
        // With a URL, the background is cleared and the placeholder is shown while loading or on
        // error. Without one, the placeholder becomes the background and the image URL is cleared,
        // which drops any picture loaded by an earlier call.
        if (url != null) {
            mainImg.setBackgroundResource(0);
            mainImg.setErrorImageResId(R.drawable.event_null_image);
            mainImg.setDefaultImageResId(R.drawable.event_null_image);
            mainImg.setImageUrl(url, NetworkManager.getInstance(activity).getImageLoader());
        } else {
            mainImg.setBackgroundResource(R.drawable.event_null_image);
            mainImg.setImageUrl(null, NetworkManager.getInstance(activity).getImageLoader());
        }

        String description;
        if (card.description != null) {
            description = card.description;
        } else {
            description = activity.getString(R.string.no_description_available);
        }

        final View readMore = view.findViewById(R.id.eventDetails_read_more);
        readMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                details.toggleExpand();
            }
        });

        // The listener hides "read more" while the text is expanded and shows it again when it
        // collapses; it is set before the text so the first state is handled too.
        details.setOnExpandListener(new ExpandableTextView.OnExpandListener() {
            @Override
            public void onExpand(boolean expanded) {
                readMore.setVisibility(expanded ? View.GONE : View.VISIBLE);
            }
        });
        details.setText(description);
        // The toggle appears only when the description was cut short. A short description
        // therefore has no "read more" link.
        readMore.setVisibility(details.isTrimmed() ? View.VISIBLE : View.GONE);

        EventUtils.setupTicketsButton(activity, ticketsButton, card);

        // The thumbnail width comes from the photo0 template, and the number per row is derived
        // from the template's left offset, that width and a gap of 8.
        int photo_dimens = photo0.getLayoutParams().width;
        int photosCount = Utils.calculateRowItems(photo0.getLeft(), photo_dimens, 8);

        if (card.images != null && !card.images.isEmpty()) {
            // Only switches visibility on when the section is not already visible, so repeated
            // fills leave it as it is.
            if (photosCont.getVisibility() != View.VISIBLE) {
                view.findViewById(R.id.eventDetails_photos_icon).setVisibility(View.VISIBLE);
                photosCont.setVisibility(View.VISIBLE);
                view.findViewById(R.id.eventDetails_photostext).setVisibility(View.VISIBLE);
            }

            // Thumbnails of an earlier call are dropped; the first child is the photo0 template.
            photosCont.removeViews(1, photosCont.getChildCount() - 1);
            // One view is prepared ahead of time and replaced after each valid image is added, so
            // every thumbnail gets its own view. All thumbnails share the same params object with
            // a 16 px right margin.
            NetworkImageView curr = new NetworkImageView(activity);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    photo_dimens, photo_dimens);
            params.rightMargin = 16;

            int size = card.images.size();
            int i = 0;
            // Stops at the row capacity or at the end of the list. Entries without a usable URL
            // are removed from card.images itself, so tags stay in step with the list that the
            // photo listener later passes on. Example: images a, bad, c: a gets tag 0, bad is
            // removed and size becomes 2, and c then sits at index 1 and gets tag 1.
            while (i < photosCount && i < size) {
                curr.setErrorImageResId(R.drawable.null_picture);
                curr.setDefaultImageResId(R.drawable.null_picture);
                curr.setLayoutParams(params);

                ImageInfo img = card.images.get(i);
                if (Utils.safeNullCheck(img.url)) {
                    curr.setImageUrl(
                            img.url, NetworkManager.getInstance(activity).getImageLoader());
                    // A freshly built view has no id, so it is given one here and added; a view
                    // that already has an id would only be updated.
                    if(curr.getId() == View.NO_ID) {
                        curr.setId(Utils.generateViewId());
                        photosCont.addView(curr);
                    }
                    curr.setTag(i);
                    curr.setOnClickListener(getPhotosListener());

                    // If the fragment detaches mid-loop, the method stops here, leaving the
                    // attendance, time, venue, host, private, share and cancel sections as they
                    // were.
                    if (!isAdded()) {
                        return view;
                    }

                    curr = new NetworkImageView(activity);

                    i++;
                } else {
                    Log.i(TAG, "REMOVING " + img);
                    card.images.remove(i);
                    // the list just got shorter, so the next image now sits at index i
                    size--;
                }
            }
        } else {
            photosCont.setVisibility(View.GONE);
            view.findViewById(R.id.eventDetails_photostext).setVisibility(View.GONE);
            view.findViewById(R.id.eventDetails_photos_icon).setVisibility(View.GONE);
        }

        // The three counts are read as going, interested and invited. A zero count is left out,
        // and each part ends with ", ".
        int[] stats = FormatUtils.formatDetailsAttendance(card,activity);

        String displayAttendance = (stats[0]>0 ? stats[0]+" "+activity.getString(R.string.going)+", ": "") +
                (stats[1]>0 ? stats[1]+" "+activity.getString(R.string.interested)+", ": "") +
                (stats[2]>0 ? stats[2]+" "+activity.getString(R.string.invited)+", ": "");

        // The trailing ", " is cut off; for example, counts 3, 0, 5 give "3 going, 5 invited".
        // When all three counts are zero the text is empty.
        numAttendees.setText(displayAttendance.length()>0 ? displayAttendance.substring(0, displayAttendance.length() - 2) : "");

        // Row capacity for attendee faces, using 60 dp per face with no offset and no gap.
        int faceCount = Utils.calculateRowItems(0, (int) Utils.dpToPx(60), 0);

        List<Attendee> attendees = new ArrayList<>();
        // Because && binds tighter than ||, the user is listed when they are at least invited and
        // not yet among attendeesIds, or when they show any interest above NOT_INTERESTED, or when
        // they host the event.
        if (event.userAttendanceStatus.getStatus() >= Attendance.INVITED.getStatus() &&
                !event.attendeesIds.contains(HTLoginManager.getInstance().getUserId()) ||
                event.getUserInterestStatus().ordinal() > Interest.NOT_INTERESTED.ordinal() ||
                event.isHost()) {
            attendees.add(event.self);
        }
        Attendance[] values = Attendance.values();

        // Friends follow the user. Other attendees are then added group by group, from the last
        // Attendance value down to the first. Whole groups are added while the list has no more
        // than faceCount entries, so it can overshoot; for example, with faceCount 5, three
        // entries plus a group of four give seven. fillFaces then caps what is drawn.
        attendees.addAll(event.friends);
        for (int i = values.length-1; i>=0 && attendees.size()<=faceCount; i --) {
            attendees.addAll(event.otherAttendees.get(values[i]));
        }
        if(attendees.size() > 0) {
            view.findViewById(R.id.eventDetails_attendees_text).setVisibility(View.VISIBLE);
            view.findViewById(R.id.eventDetails_attendees_icon).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.eventDetails_attendees_text).setVisibility(View.GONE);
            view.findViewById(R.id.eventDetails_attendees_icon).setVisibility(View.GONE);
        }

        // numAttendees doubles as the section title, so it is hidden together with the faces when
        // the list is empty.
        fillFaces(numAttendees, attendeesCont, attendees, faceCount);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(event.startTime);

        // build time string
        StringBuilder timeBuilder = new StringBuilder();

        // Events more than six days ahead show an absolute date with an abbreviated weekday,
        // month, day and two-digit year; the doubled quote prints a literal apostrophe. Nearer
        // events, and past ones whose difference is negative, fall through to Today, Tomorrow or a
        // weekday name.
        if (event.startTime - System.currentTimeMillis() > DateUtils.DAY_IN_MILLIS * 6) {
            SimpleDateFormat formater = new SimpleDateFormat("EEE MMM d, ''yy", Locale.US);
            timeBuilder.append(formater.format(card.startTime));
        } else {
            // Get the day
            if (DateUtils.isToday(event.startTime)) {
                timeBuilder.append(activity.getString(R.string.menu_today));
            } else if (DateUtils.isToday(event.startTime - DateUtils.DAY_IN_MILLIS)) {
                // an event tomorrow falls on today once shifted back by one day
                timeBuilder.append(activity.getString(R.string.menu_tomorrow));
            } else {
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives the
                // array index 0 to 6.
                timeBuilder.append(days[calendar.get(Calendar.DAY_OF_WEEK) - 1]);
            }
        }

        // add separator
        timeBuilder.append(", ");

        // Get the time
        timeBuilder.append(FormatUtils.getTimeFromLongs(card.startTime, card.endTime));

        time.setText(timeBuilder.toString());

        // setup calendar button
        view.findViewById(R.id.eventDetails_time_body).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                calendarButton.performClick();
            }
        });

        // setup location body
        if(card.venue.id != null) {
            final View locationBody = view.findViewById(R.id.eventDetails_location_body);
            locationBody.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EventUtils.showVenueFragment(activity, card.venue.id, card.venue.name, card.venue.location);
                }
            });
            view.findViewById(R.id.eventDetails_map).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    locationBody.performClick();
                }
            });
        }
        venue.setText(card.venue.name);

        // Opens a chooser that adds this event to a calendar app.
        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppChooser.addCalendarChooser(activity,card);
            }
        });
        calendarButton.invalidate();

        // setup host body
        if (card.creator != null) {
            view.findViewById(R.id.eventDetails_host_body).setVisibility(View.VISIBLE);
            // The profile picture is requested at size 100. The creator is stored as the tag on
            // both the picture and the name, because the shared host listener reads it from the
            // clicked view.
            final String profURL = api.getPersonProfileImageUrl(card.creator.userId, 100);
            if (Utils.safeNullCheck(profURL)) {
                hostPic.setImageUrl(profURL, NetworkManager.getInstance(activity).getImageLoader());
                hostPic.setErrorImageResId(R.drawable.nullprofpic);
            }
            hostPic.setTag(card.creator);
            hostname.setText(card.creator.name);
            hostPic.setOnClickListener(getHostClickListener());
            hostname.setTag(card.creator);
            hostname.setOnClickListener(getHostClickListener());
        } else {
            view.findViewById(R.id.eventDetails_host_body).setVisibility(View.GONE);
        }

        // setup private flag
        if(card.isPrivate()) {
            // A private event shows its private marker, and the share button is hidden, matching
            // the share item that onPrepareOptionsMenu hides.
            view.findViewById(R.id.eventDetails_private_body).setVisibility(View.VISIBLE);
            sharing.setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.eventDetails_private_body).setVisibility(View.GONE);
            sharing.setVisibility(View.VISIBLE);
        }

        // Share button
        sharing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppChooser.shareEventChooser(activity, event, mainImg);
            }
        });

        // When neither share nor tickets are visible, their shared row is hidden so no empty strip
        // remains.
        if(sharing.getVisibility() == View.GONE && ticketsButton.getVisibility() == View.GONE) {
            view.findViewById(R.id.share_and_ticket).setVisibility(View.GONE);
        }

        // Cancel button
        setupCancelEvent(view);

        return view;
    }

    /**
     * Opens the full attendee list of the current event, whichever face was tapped.
     */
    private View.OnClickListener getFacesClickListener() {
        if (facesClickListener == null) {
            facesClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventUtils.showAttendeesFragment(activity, event.eventId);
                }
            };
        }

        return facesClickListener;
    }

    /**
     * The cast relies on fillDetails having tagged both host views with the creator Person.
     */
    private View.OnClickListener getHostClickListener() {
        if (hostClickListener == null) {
            hostClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Person creator = ((Person) v.getTag());
                    EventUtils.showUserFragment(activity, creator.userId);
                }
            };
        }

        return hostClickListener;
    }

    /**
     * Replaces the container's faces with at most faceCount thumbnails, labelled with the first
     * word of each name. An empty or null list hides both the container and the title. A null
     * entry ends the loop early. An entry whose picture URL fails the check still uses up one of
     * the faceCount slots, but adds no thumbnail.
     */
    private void fillFaces(TextView title, LinearLayout container,
                           List<Attendee> faceList, int faceCount)
    {
        if (faceList == null || faceList.isEmpty()) {
            container.setVisibility(View.GONE);
            if (title != null) {
                title.setVisibility(View.GONE);
            }

            return;
        } else {
            if (container.getVisibility() != View.VISIBLE) {
                container.setVisibility(View.VISIBLE);
                if (title != null) {
                    title.setVisibility(View.VISIBLE);
                }
            }
        }

        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

        int loopcount = 0;
        // If the fragment is not attached, the container is left cleared and no thumbnails are
        // built.
        if (isAdded()) {
            ThumbnailView thumb = new ThumbnailView(activity,true);
            for (Attendee face : faceList) {
                if (face == null || loopcount >= faceCount) {
                    return;
                }

                if(face.name != null) {
                    thumb.setLabel(face.name.split(" ")[0]);
                }

                final String profURL = api.getPersonProfileImageUrl(face.userId,(int) Utils.dpToPx(65));
                if (Utils.safeNullCheck(profURL)) {
                    thumb.setImageUrl(
                            profURL, NetworkManager.getInstance(activity).getImageLoader());
                    thumb.setOnClickListener(getFacesClickListener());
                    thumb.setErrorImage(R.drawable.nullprofpic);
                    container.addView(thumb);
                }
                // A fresh view is made on every pass; one that was not added because its URL was
                // unusable is simply dropped.
                thumb = new ThumbnailView(activity,true);

                loopcount++;
            }
        }
    }

    /**
     * The host sees only the invite button, while the interested button is made INVISIBLE so it
     * keeps its space; guests see the interested, in and here buttons wired together as one
     * segmented control. It needs both floating and event to be set.
     */
    private void setupHeader() {
        View buttons = floating.findViewById(R.id.eventDetails_buttons);
        IButton interested = (IButton) buttons.findViewById(R.id.event_card_interested);
        IButton in = (IButton) buttons.findViewById(R.id.event_card_in);
        IButton here = (IButton) buttons.findViewById(R.id.event_card_here);
        IButton invite = (IButton) buttons.findViewById(R.id.event_card_invite_friends);

        if (event.isHost()) {
            in.setVisibility(View.GONE);
            here.setVisibility(View.GONE);
            interested.setVisibility(View.INVISIBLE);
            invite.setVisibility(View.VISIBLE);
            invite.setupInviteButton(activity, event, this, null, "Event Pane");
            // The callback only records that the host used invite; the invited result is not
            // checked.
            invite.setCallback(new BooleanCallback() {
                @Override
                public void done(boolean invited) {
                    TrackingHelper.trackHostClickedInvite(event.eventId);
                }
            });
        } else {
            invite.setVisibility(View.GONE);
            in.setVisibility(View.VISIBLE);
            here.setVisibility(View.VISIBLE);
            interested.setVisibility(View.VISIBLE);

            InterestButtons.setupSegmentedButtons(activity, event,
                    interested, in, here, null, this, "Event Pane");
        }
    }

    /**
     * Only the host sees the cancel control. Confirming calls the delete API: on success the event
     * is dropped from the handler's created events, the activity goes back and the action is
     * tracked. On error the app logs and shows a toast, and the screen stays as it is.
     */
    private void setupCancelEvent(View parent) {
        View cancel = parent.findViewById(R.id.eventDetails_cancel);
        if(event.isHost()) {
            cancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showYesNoDialog(activity,
                            activity.getString(R.string.cancel_event_confirmation),
                            activity.getString(R.string.dialog_yes),
                            activity.getString(R.string.dialog_no),
                            new YesNoDialogListener() {
                                @Override
                                public void onConfirm() {
                                    // The event id is read when the user confirms, from the event
                                    // held at that moment.
                                    LorsaTo.theApp.getApi().deleteEvent(event.eventId, new APIResponse<String>() {
                                        @Override
                                        public void onSuccess(String data) {
                                            EventHandler.getInstance().deleteCreatedEvent(event);
                                            ((EventActivity) activity).goBack(true);
                                            TrackingHelper.trackPaneAction("Event Pane", "Cancel Event", null, event.eventId);
                                        }

                                        @Override
                                        public void onError(Exception ex) {
                                            Log.e(TAG, "Error when deleting event: " + ex.getMessage(), ex);
                                            Utils.showToast(activity, "An error occured while trying to delete the event. Please try again shortly.");
                                        }
                                    });
                                }

                                @Override
                                public void onClose() {
                                }
                            });
                }
            });
        } else {
            cancel.setVisibility(View.GONE);
        }
    }

    /**
     * Only the host sees the analytics panel. Entries 0, 1 and 2 of event.analytics fill invites
     * sent, invites viewed and event views, each formatted as a badge. Tapping the panel opens
     * this event's analytics page in a web view, passing the current session id.
     */
    private void setupAnalytics(View parent) {
        View view = parent.findViewById(R.id.event_details_analytics);
        if (event.isHost()) {
            view.setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.event_details_overall_grade)).setText(event.grade);
            ((TextView) view.findViewById(R.id.event_details_invites_sent))
                    .setText(Utils.getBadgeDisplay(event.analytics[0]));
            ((TextView) view.findViewById(R.id.event_details_invites_viewed))
                    .setText(Utils.getBadgeDisplay(event.analytics[1]));
            ((TextView) view.findViewById(R.id.event_details_event_views))
                    .setText(Utils.getBadgeDisplay(event.analytics[2]));
            view.findViewById(R.id.event_details_analytics_webview).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String sessionId = HTLoginManager.getInstance().getHTSessionId();
                    String url = API.WEB_BASE.getUrl("/events/" + event.eventId + "/analytics");

                    TrackingHelper.trackPaneAction("Event Pane", "getAnalytics", null, event.eventId);
                    Utils.openUrlInWebviewAuthed(activity, url, sessionId);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Passes the tapped thumbnail's index into event.images. fillDetails has already removed
     * images without URLs, so the index lines up with the list that is shown.
     */
    public View.OnClickListener getPhotosListener() {
        if (photoListener == null) {
            photoListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer pos = (Integer)v.getTag();
                    EventUtils.showPhotosFragment(activity, event.images, event.eventId, event.venue.name, pos);
                }
            };
        }

        return photoListener;
    }

    /**
     * Map taps open the venue screen only when the venue has an id, just like the location row.
     */
    @Override
    public void mapClick(LatLng latLng) {
        if(event.venue.id != null) {
            EventUtils.showVenueFragment(activity, event.venue.id, event.venue.name, event.venue.location);
        }
    }

    /**
     * Restores the title and rebuilds the chat list on return, but only after an event with a name
     * has loaded; the up caret is shown in every case. It relies on the activity being both a
     * DrawerActivity and an EventActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (event != null && event.name != null) {
            ((DrawerActivity) activity).setActionBarTitle(event.name);
            setupChats();
        }

        ((EventActivity) activity).displayUpCaret(true);
    }

    /**
     * Reads the same argument key written by newInstance.
     */
    public String getEventId() {
        return getArguments().getString("eventId");
    }

    /**
     * Gives no position until an event whose venue has a location has loaded.
     */
    @Override
    public LatLng getMapLocation() {
        if(event == null || event.venue == null || event.venue.location == null) {
            return null;
        }
        return new LatLng(event.venue.location.latitude, event.venue.location.longitude);
    }

    /**
     * Lists the cached chats for this event and decides whether the create-chat entry is shown. It
     * does nothing before an event has loaded. It is called both after updateChats and from
     * onResume, so it rebuilds the list on each call.
     */
    public void setupChats() {
        if(event == null) {
            return;
        }
        View chatHeader = view.findViewById(R.id.chatHeading);
        final LinearLayout chatViewContainer = (LinearLayout) view.findViewById(R.id.eventDetails_view_chat_container);
        final View chatCreate = view.findViewById(R.id.eventDetails_create_chat);
        final NetworkImageView chatCreatePic = (NetworkImageView) view.findViewById(R.id.eventDetails_create_chat_pic);
        final TextView chatCreateText = (TextView) view.findViewById(R.id.eventDetails_create_chat_text);
        final ProgressBar chatCreateLoading = (ProgressBar) view.findViewById(R.id.eventDetails_create_chat_progressBar);

        // A null or empty map hides the heading and the list; the heading may still come back
        // below for the create entry.
        Map<String, Chat> eventChats = ChatHandler.getInstance().getChatsForEvent(event.eventId);
        boolean haveNotCreatedChatForThisEventYet = true;
        if(eventChats == null || eventChats.isEmpty()) {
            chatHeader.setVisibility(View.GONE);
            chatViewContainer.setVisibility(View.GONE);
        } else {
            chatHeader.setVisibility(View.VISIBLE);
            chatViewContainer.setVisibility(View.VISIBLE);
            chatViewContainer.removeAllViews();
            for(final Chat chat : eventChats.values()) {
                ChatThumbnailView chatView = new ChatThumbnailView(activity);
                chatView.setCreatorPic(LorsaTo.theApp.getApi().getPersonProfileImageUrl(chat.getCreatorId(), 100, true),
                        NetworkManager.getInstance(activity).getImageLoader());
                if(chat.getLastMessage() != null) {
                    chatView.setLastMessage(chat.getLastMessage().getContent());
                } else {
                    chatView.setLastMessage("");
                }
                chatView.setUnreadCount(chat.getUnreadCount());
                chatView.setAttendees(chat.getFormattedMembers());
                // Marks that the current user already owns a chat here, which hides the create
                // entry below. getCreatorId must be non-null for this check.
                if(chat.getCreatorId().equals(HTLoginManager.getInstance().getUserId())) {
                    haveNotCreatedChatForThisEventYet = false;
                }
                chatView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventUtils.showChatFragment(activity, "Event Pane", chat.getEventId(), chat.getId(), false, true);
                    }
                });
                chatViewContainer.addView(chatView);
            }
        }

        // Set up the create chat section
        if(!haveNotCreatedChatForThisEventYet || (event.isPrivate() && !event.isHost())) {
            chatCreate.setVisibility(View.GONE);
        } else {
            // The heading is shown even when there are no chats, so the create entry still has a
            // title above it.
            chatHeader.setVisibility(View.VISIBLE);
            chatCreate.setVisibility(View.VISIBLE);
            chatCreatePic.setImageUrl(LorsaTo.theApp.getApi().getPersonProfileImageUrl(HTLoginManager.getInstance().getUserId(), 100, true),
                    NetworkManager.getInstance(activity).getImageLoader());
            chatCreate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disables the entry and shows progress while the request runs, so a second
                    // tap cannot start a second chat. The failure branch turns the entry back on;
                    // success opens the new chat.
                    chatCreate.setClickable(false);
                    chatCreateText.setTextColor(activity.getResources().getColor(R.color.light_grey));
                    chatCreateLoading.setVisibility(View.VISIBLE);
                    ChatHandler.getInstance().createChat(event.eventId, new ChatCallback() {
                        @Override
                        public void done(Chat chat, Exception e) {
                            if(e == null) {
                                TrackingHelper.trackChatAction("Start Chat", null, "Create", 0);
                                EventUtils.showChatFragment(activity, "Event Pane", chat.getEventId(), chat.getId(), true, true);
                            } else {
                                Log.e(TAG, "Failed to create chat...", e);
                                Utils.showToast(activity, "The chat couldn't be created. Try again in a few minutes!");
                                chatCreate.setClickable(true);
                                chatCreateText.setTextColor(activity.getResources().getColor(R.color.event_details_text_color));
                                chatCreateLoading.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Used when the user is not fully logged in or the data is not FULL, so the heading, chat list
     * and create entry are all hidden.
     */
    private void hideChat() {
        view.findViewById(R.id.chatHeading).setVisibility(View.GONE);
        view.findViewById(R.id.eventDetails_view_chat_container).setVisibility(View.GONE);
        view.findViewById(R.id.eventDetails_create_chat).setVisibility(View.GONE);
    }
}
