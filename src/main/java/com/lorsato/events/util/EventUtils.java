/*
 * Wires event screens into the host activity. It sets up the tickets button for an event, and each
 * show method builds or looks up a fragment and hands it to the activity's showFragment or
 * showUniqueFragment for the events_base_content container. The event list feeds share one helper.
 * That helper tags each list with the list TAG plus the filter name and records the filter in the
 * static EventListFragment.curFilter, which refreshEventList later reads to find the list. Every
 * show method casts the activity to HTFragmentActivity, so callers must pass one.
 */
package com.lorsato.events.util;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.helper.Preferences;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.LocationCallback;
import com.lorsato.events.interfaces.StringCallback;
import com.lorsato.events.model.ABTest;
import com.lorsato.events.model.Deal;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.ImageInfo;
import com.lorsato.events.model.Location;
import com.lorsato.events.model.TicketSeller;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.view.activity.EventActivity;
import com.lorsato.events.view.activity.HTFragmentActivity;
import com.lorsato.events.view.dialog.SimpleListDialog;
import com.lorsato.events.view.fragment.AttendeesFragment;
import com.lorsato.events.view.fragment.ChatFragment;
import com.lorsato.events.view.fragment.CreateEventFragment;
import com.lorsato.events.view.fragment.DealsFragment;
import com.lorsato.events.view.fragment.DetailsFragment;
import com.lorsato.events.view.fragment.EventListFragment;
import com.lorsato.events.view.fragment.EventMapFragment;
import com.lorsato.events.view.fragment.LogoutFragment;
import com.lorsato.events.view.fragment.ManageNotifFragment;
import com.lorsato.events.view.fragment.PhotosFragment;
import com.lorsato.events.view.fragment.UserFragment;
import com.lorsato.events.view.fragment.VenueFragment;
import com.lorsato.events.view.fragment.VerifyLinkFragment;
import com.lorsato.events.view.fragment.ViewFriendsFragment;
import com.lorsato.events.view.fragment.WebFragment;
import com.lorsato.events.view.layout.FlatButton;

import java.util.List;

public class EventUtils {

    public static final String TAG = EventUtils.class.getSimpleName();

    /**
     * The button is shown only when the event has at least one ticket seller; with an empty list
     * it is hidden and no click listener is set. One seller opens directly on tap, while two or
     * more open a list dialog. Either way the chosen link opens in a web view, and the click is
     * reported to TrackingHelper and to the server API with the current time in milliseconds.
     */
    public static void setupTicketsButton(final Context mContext, FlatButton ticketsButton, final Event event){
        if(!event.ticketSellers.isEmpty()){
            ticketsButton.setVisibility(View.VISIBLE);

            // These WebViews are never added to a layout. Each seller link gets its own, since a
            // new load cancels the one before; it only loads the link before the user taps the
            // button, using the same JavaScript, DOM storage and database settings a page would need.
            for (TicketSeller seller : event.ticketSellers) {
                final WebView preloader = new WebView(mContext);
                preloader.getSettings().setJavaScriptEnabled(true);
                preloader.getSettings().setLoadWithOverviewMode(true);
                preloader.getSettings().setUseWideViewPort(true);
                preloader.getSettings().setDomStorageEnabled(true);
                preloader.getSettings().setDatabaseEnabled(true);
                preloader.setWebViewClient(new WebViewClient());
                preloader.loadUrl(seller.getLink());
            }
            ticketsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(event.ticketSellers.size() == 1){
                        TicketSeller seller = event.ticketSellers.get(0);
                        Utils.openUrlInWebview(mContext, seller.getLink());
                        TrackingHelper.trackClickedGetTickets(seller.getLink(), seller.getName(), event.eventId);
                        LorsaTo.theApp.getApi().sendGetTicketsTracking(seller, event.eventId, System.currentTimeMillis());
                    } else {
                        SimpleListDialog dialog = new SimpleListDialog(mContext, "Get Tickets", event.ticketSellers,
                                new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                                        // The clicked position indexes event.ticketSellers, the
                                        // same list handed to the dialog, so tapping the third row
                                        // picks ticketSellers.get(2).
                                        TicketSeller seller = event.ticketSellers.get(position);
                                        Utils.openUrlInWebview(mContext, seller.getLink());
                                        TrackingHelper.trackClickedGetTickets(seller.getLink(), seller.getName(), event.eventId);
                                        LorsaTo.theApp.getApi().sendGetTicketsTracking(seller, event.eventId, System.currentTimeMillis());
                                    }
                                });
                        dialog.show();
                    }

                }
            });
        } else {
            ticketsButton.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the tag that showEventListFragment gives a list from the current filter, so it
     * reaches only the list whose filter was last recorded in curFilter; if no fragment has that
     * tag, nothing happens.
     */
    public static void refreshEventList(FragmentActivity activity) {
        EventListFragment eventListFragment = (EventListFragment) activity.getSupportFragmentManager().findFragmentByTag(
                EventListFragment.TAG + EventListFragment.curFilter.toString());
        if (eventListFragment != null) {
            eventListFragment.refreshList();
        }
    }

    public static void showMyEventsFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.INTERESTED_EVENTS, null);
    }

    /**
     * Shared path for the filtered feeds. Each filter gets its own tag, so Filter.SEARCH and
     * Filter.POPULAR keep separate fragments. curFilter is written under a lock on the
     * EventListFragment class before the lookup, so refreshEventList sees the new filter. A list
     * found by tag is reused and shown again; otherwise a new one is built. The sub filter is set
     * in both cases, and it is null for feeds that pass none.
     */
    private static void showEventListFragment(FragmentActivity activity, Filter filter, String subFilter) {
        String tag = EventListFragment.TAG + filter.toString();
        synchronized (EventListFragment.class) {
            EventListFragment.curFilter = filter;
        }
        EventListFragment eventListFragment = (EventListFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (eventListFragment == null) {
            eventListFragment = EventListFragment.newInstance(filter);
        } else {
            // POP_BACK_STACK_INCLUSIVE removes the entry named by the tag along with every later
            // entry, and the Immediate variant completes before the same instance is shown again.
            activity.getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        eventListFragment.setSubFilter(subFilter);
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, eventListFragment, true, false, tag);
    }

    public static void showSearchFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.SEARCH, null);
    }

    /**
     * Uses the same reuse pattern as the event lists but with one fixed tag. source only reaches a
     * newly built fragment; an existing one is popped inclusively and shown again unchanged.
     */
    public static void showFriendsPaneFragment(FragmentActivity activity, String source) {
        String tag = ViewFriendsFragment.TAG;
        ViewFriendsFragment fragment = (ViewFriendsFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            fragment = ViewFriendsFragment.newInstance(source);
        } else {
            activity.getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, fragment, true, false, tag);
    }

    /**
     * Always builds a new chat fragment; every argument is passed straight to
     * ChatFragment.newInstance.
     */
    public static void showChatFragment(FragmentActivity activity, String source, String eventId, String chatId, boolean showMembersByDefault, boolean fromEvent) {
        ChatFragment fragment = ChatFragment.newInstance(source, eventId, chatId, showMembersByDefault, fromEvent);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, fragment, true, true, ChatFragment.TAG);
    }

    /**
     * Uses the showFragment overload that takes an extra boolean argument.
     */
    public static void showManageNotifFragment(FragmentActivity activity, String source) {
        ManageNotifFragment fragment = ManageNotifFragment.newInstance(source);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, fragment, true, true, true, ManageNotifFragment.TAG);
    }

    public static void showFriendsEventsFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.FRIENDS_EVENTS, null);
    }

    /**
     * The interest feed takes its sub filter from the EventHandler singleton at the time of the
     * call.
     */
    public static void showInterestFeedFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.INTEREST, EventHandler.getInstance().getInterestSubFilter());
    }

    /**
     * The tag joins DetailsFragment.TAG, the event id and the source with dashes. For example,
     * event 42 from source "map" gives TAG + "-42-map", so details for different events or sources
     * carry different tags.
     */
    public static void showDetailsFragment(FragmentActivity activity, String eventId, String src, boolean fromCreateEvent) {
        DetailsFragment detailsFragment = DetailsFragment.newInstance(eventId, src, fromCreateEvent);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, detailsFragment, true, true, DetailsFragment.TAG + "-" + eventId + "-" + src);
    }

    /**
     * Defaults fromCreateEvent to false.
     */
    public static void showDetailsFragment(FragmentActivity activity, String eventId, String src) {
        showDetailsFragment(activity, eventId, src, false);
    }

    public static void showUserFragment(FragmentActivity activity, String userId) {
        UserFragment userFragment = UserFragment.newInstance(userId);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, userFragment, true, false, UserFragment.TAG);
    }

    /**
     * A non-null venueName becomes the action bar title, and that branch casts the activity to
     * EventActivity, so such calls need an EventActivity. A null name leaves the title unchanged.
     */
    public static void showVenueFragment(FragmentActivity activity, String venueId, String venueName, Location venueLoc) {
        VenueFragment venueFragment = VenueFragment.newInstance(venueId, venueName, venueLoc);
        if (venueName != null) {
            ((EventActivity) activity).setActionBarTitle(venueName);
        }
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, venueFragment, true, false, VenueFragment.TAG);
    }

    /**
     * An existing fragment is given the new deals and position, then shown again.
     */
    public static void showDealsFragment(FragmentActivity activity, List<Deal> deals, int position) {
        DealsFragment dealsFragment = (DealsFragment) activity.getSupportFragmentManager().findFragmentByTag(DealsFragment.TAG);
        if (dealsFragment == null) {
            dealsFragment = DealsFragment.newInstance(deals, position);
        } else {
            // The removal is committed as its own transaction before the fragment is updated and
            // handed back to showUniqueFragment under the same tag.
            activity.getSupportFragmentManager().beginTransaction().remove(dealsFragment).commit();
            dealsFragment.setDeals(deals);
            dealsFragment.setSelected(position);
        }
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, dealsFragment, true, false, DealsFragment.TAG);
    }

    /**
     * An existing WebFragment is removed, and a new one shows the url.
     */
    public static void showWebFragment(FragmentActivity activity, String url) {
        WebFragment webFragment = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(WebFragment.TAG);
        if (webFragment == null) {
            webFragment = WebFragment.newInstance(url);
        } else {
            activity.getSupportFragmentManager().beginTransaction().remove(webFragment).commit();
            webFragment = WebFragment.newInstance(url);
        }
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, webFragment, true, true, WebFragment.TAG);
    }

    public static void showLogoutFragment(FragmentActivity activity) {
        // Unlike the other reused fragments, an existing logout fragment is passed on as is, with
        // no removal or back stack pop.
        LogoutFragment logoutFragment = (LogoutFragment) activity.getSupportFragmentManager().findFragmentByTag(LogoutFragment.TAG);
        if (logoutFragment == null) {
            logoutFragment = LogoutFragment.newInstance();
        }
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, logoutFragment, true, false, LogoutFragment.TAG);
    }

    /**
     * The tag appends the event id, so attendee lists for different events are tagged apart.
     */
    public static void showAttendeesFragment(FragmentActivity activity, String eventId) {
        AttendeesFragment attendeesFragment = AttendeesFragment.newInstance(eventId);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, attendeesFragment, true, false, AttendeesFragment.TAG + eventId);
    }

    public static void showPhotosFragment(FragmentActivity activity, List<ImageInfo> images, String id, String name, int position) {
        // The fragment found by tag is reused only when its unique id equals id, and a match is
        // shown unchanged, so the images and position passed in are ignored then. A fragment for
        // another id is removed first and replaced by a new one built from all four arguments.
        PhotosFragment photosFragment = (PhotosFragment) activity.getSupportFragmentManager().findFragmentByTag(PhotosFragment.TAG);
        if (photosFragment == null || !photosFragment.getUniqueId().equals(id)) {
            if (photosFragment != null) {
                activity.getSupportFragmentManager().beginTransaction().remove(photosFragment).commit();
            }
            photosFragment = PhotosFragment.newInstance(images, id, name, position);
        }
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, photosFragment, true, false, PhotosFragment.TAG);
    }

    /**
     * Picks the start feed from an A/B test flag in Preferences. Users in POPULAR_VS_FRIENDS get
     * the popular list with the Filter.POPULAR title; all others get the date feed with the
     * default title.
     */
    public static void chooseFriendOrPopular(EventActivity activity) {
        Preferences prefs = Preferences.get(activity);
        if (prefs.isATest(ABTest.POPULAR_VS_FRIENDS)) {
            activity.refreshActionBarTitle(Filter.POPULAR);
            showPopularFragment(activity);
        } else {
            activity.refreshActionBarTitle();
            showDateFeedFragment(activity);
        }
    }

    public static void showPopularFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.POPULAR, null);
    }

    public static void showConcertsFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.CONCERTS, null);
    }

    public static void showSportsFragment(FragmentActivity activity) {
        showEventListFragment(activity, Filter.SPORTS, null);
    }

    /**
     * Unlike showEventListFragment, this always builds a new Filter.NONE list and never reuses one
     * found by tag. It still pops any back stack entry with that tag inclusively before showing
     * the new list, whose sub filter is EventHandler's date sub filter for this activity.
     */
    public static void showDateFeedFragment(FragmentActivity activity) {
        String tag = EventListFragment.TAG + Filter.NONE.toString();
        synchronized (EventListFragment.class) {
            EventListFragment.curFilter = Filter.NONE;
        }
        EventListFragment eventListFragment = EventListFragment.newInstance(Filter.NONE);
        activity.getSupportFragmentManager().popBackStackImmediate(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        eventListFragment.setSubFilter(EventHandler.getInstance().getDateSubFilter(activity));
        ((HTFragmentActivity)activity).showUniqueFragment(R.id.events_base_content, eventListFragment, true, false, tag);
    }

    /**
     * Builds a new map fragment on each call, passing showDone and filter through.
     */
    public static void showMapFragment(FragmentActivity activity, boolean showDone, Filter filter) {
        EventMapFragment mapFragment = EventMapFragment.newInstance(showDone, filter);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, mapFragment, true, true, EventMapFragment.TAG);
    }

    /**
     * Uses the same map fragment class and tag as showMapFragment, created through a
     * three-argument newInstance that receives cb.
     */
    public static void showLocationSelectFragment(FragmentActivity activity, LocationCallback cb) {
        EventMapFragment mapFragment = EventMapFragment.newInstance(false, true, cb);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, mapFragment, true, true, EventMapFragment.TAG);
    }

    public static void showCreateEventFragment(FragmentActivity activity, String source) {
        CreateEventFragment createFragment = CreateEventFragment.newInstance(source);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, createFragment, true, true, CreateEventFragment.TAG);
    }

    /**
     * Shows a new VerifyLinkFragment that receives the given string callback.
     */
    public static void showTicketLinkFragment(FragmentActivity activity, StringCallback callback) {
        VerifyLinkFragment fragment = VerifyLinkFragment.newInstance(callback);
        ((HTFragmentActivity)activity).showFragment(R.id.events_base_content, fragment, true, true, VerifyLinkFragment.TAG);
    }
}
