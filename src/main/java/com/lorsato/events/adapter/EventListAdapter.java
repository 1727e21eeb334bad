/*
 * Backs a list of event cards with the event list that the DataSourceProvider returns for the
 * current Filter, binding each event to a recycled card view through a cached holder.
 * Pull-to-refresh or refreshList clears the adapter, has EventHandler update the events for the
 * filter, then notifies the list, broadcasts that new events arrived, and reports an empty result.
 * While the list scrolls, a shared listener works out the scroll direction, preloads images just
 * beyond the visible rows, and keeps the top card's title bar pinned. Each getView records the
 * event with a timestamp so that flushRendered can report the shown events and start a new batch.
 */
package com.lorsato.events.adapter;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.crashlytics.android.Crashlytics;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.API;
import com.lorsato.events.helper.ImageLoader;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.interfaces.CountCallback;
import com.lorsato.events.interfaces.DataSourceProvider;
import com.lorsato.events.interfaces.EmptyListCallback;
import com.lorsato.events.listener.NotInterestedButtonListener;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Filter;
import com.lorsato.events.model.Interest;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.BroadcastMessage;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.layout.IButton;
import com.lorsato.events.view.layout.InterestButtons;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class EventListAdapter extends ArrayAdapter<Event> implements
OnRefreshListener {
    /**
     * Layout inflated for each new row; it must contain every view id that getView looks up.
     */
    final int itemLayoutResId;

    private DataSourceProvider dataSource;
    /**
     * Chooses which list the data source returns, and so drives the count, items, removal rules,
     * time format and the feed name used for tracking.
     */
    private Filter filter = Filter.NONE;

    private final FragmentActivity activity;
    private ImageLoader imageLoader;

    private PullToRefreshLayout pullToRefresh;

    private EmptyListCallback emptyListCallback;

    /**
     * Events drawn since the last flushRendered, each holding the time it was last rendered.
     */
    private Set<Event> rendered;
    private String trackingSource;

    private API api = LorsaTo.theApp.getApi();

    /**
     * Pixel height of the theme's action bar; it stays 0 when the theme does not resolve the
     * attribute.
     */
    int actionbarHeight;

    static final String TAG = EventListAdapter.class.getSimpleName();

    /**
     * isScrolling is true while the list is not idle; mIsScrollingUp keeps the last known
     * direction, and at first it is down.
     */
    boolean isScrolling, mIsScrollingUp;
    /**
     * FACE_DIMENS and faceCount are recomputed in getView, and getAtteeImage reads FACE_DIMENS to
     * size each face it adds.
     */
    int mLastFirstVisibleItem, faceCount, FACE_DIMENS;

    ListView listView;

    /**
     * URLs already handed to the preloader, so each image URL is preloaded at most once during the
     * adapter's lifetime.
     */
    private HashSet<String> inQueue = new HashSet<String>();
    /**
     * Set by setMainList; main lists allow removal through removeEvent and format times with false
     * as the second argument.
     */
    private boolean mainList;

    public EventListAdapter(FragmentActivity activity, int itemLayoutResId,
            Filter filter, String trackingSource,
            DataSourceProvider dataSource, PullToRefreshLayout pullToRefresh,
            EmptyListCallback emptyListCallback, ListView listView) {
        // The item layout goes to the superclass, but getCount and getItem are overridden to read
        // the data source instead.
        super(activity, itemLayoutResId);

        this.dataSource = dataSource;
        this.filter = filter;

        this.activity = activity;
        imageLoader = NetworkManager.getInstance(activity).getImageLoader();
        this.itemLayoutResId = itemLayoutResId;

        this.pullToRefresh = pullToRefresh;

        this.emptyListCallback = emptyListCallback;

        rendered = new HashSet<Event>();

        this.trackingSource = trackingSource;

        // The list view is optional here; it can be attached later through setListView, which also
        // installs the scroll listener.
        if (listView != null) {
            setListView(listView);
        }

        // Converts the theme's actionBarSize attribute from a complex dimension into pixels for
        // the current display.
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(
                android.R.attr.actionBarSize, tv, true)) {
            actionbarHeight = TypedValue.complexToDimensionPixelSize(
                    tv.data, activity.getResources().getDisplayMetrics());
        }

        // Only the event_card_list child starts a pull, and this adapter is the listener, so a
        // pull leads to onRefreshStarted.
        if (pullToRefresh != null) {
            ActionBarPullToRefresh.from(activity)
            .theseChildrenArePullable(R.id.event_card_list)
            .listener(this).setup(this.pullToRefresh);
        }

        // Must run after filter is assigned, because it decides mainList from the filter.
        setMainList();
    }

    /**
     * Shared scroll listener; both callbacks act only for events from the attached list view,
     * matched by view id.
     */
    AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // SCROLL_STATE_IDLE is 0, and touch scrolling and flinging have larger values, so any
            // movement counts as scrolling.
            isScrolling = scrollState > SCROLL_STATE_IDLE;

            // Track scroll direction from the first visible position
            if (listView != null && view.getId() == listView.getId()) {
                final int currentFirstVisibleItem = listView
                        .getFirstVisiblePosition();
                // An unchanged first position leaves the direction as it was.
                if (currentFirstVisibleItem > mLastFirstVisibleItem) {
                    mIsScrollingUp = false;
                } else if (currentFirstVisibleItem < mLastFirstVisibleItem) {
                    mIsScrollingUp = true;
                }
                mLastFirstVisibleItem = currentFirstVisibleItem;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            if (listView != null && view.getId() == listView.getId()) {
                // The range covers the four rows beyond the visible ones in the scroll direction.
                // Going down with first 10 and 5 visible, it is 15 to 19; going up with first 10,
                // it is 6 to 10.
                int start = (mIsScrollingUp) ? firstVisibleItem - 4
                        : firstVisibleItem + visibleItemCount;
                int end = (!mIsScrollingUp) ? (firstVisibleItem + visibleItemCount + 4)
                        : firstVisibleItem;

                for (String url : getImageUrls(start, end, mIsScrollingUp)) {
                    NetworkManager.getInstance(activity).getImageLoader()
                    .preload(url);
                }

                // Only while moving: the first child's title bar slides to stay visible, and the
                // following children have theirs reset to the top.
                if (!isEmpty() && isScrolling
                        && listView.getChildCount() > 0) {
                    scrollMovingView(listView.getChildAt(0));
                    for (int i = 1; i < listView.getLastVisiblePosition(); i++) {
                        prepare(listView.getChildAt(i));
                    }
                }
            }
        }
    };

    /**
     * Replaces any scroll listener already on the list view with this adapter's listener.
     */
    public void setListView(ListView lv) {
        listView = lv;
        listView.setOnScrollListener(listener);
    }

    /**
     * The filters listed here are secondary lists; every other filter, NONE included, is a main
     * list. Listeners are notified because the time format depends on this flag.
     */
    public void setMainList() {
        switch (filter) {
        case POPULAR:
        case FRIENDS_EVENTS:
        case INTERESTED_EVENTS:
        case INTEREST:
        case CONCERTS:
        case SPORTS:
        case USER:
            mainList = false;
            break;
        default:
            mainList = true;
            break;
        }
        notifyDataSetChanged();
    }

    /**
     * Removes the event from the backing list only for main, interested and popular lists; the
     * caller has to notify the adapter for the rows to update.
     */
    public void removeEvent(Event object) {
        if (mainList || filter == Filter.INTERESTED_EVENTS
                || filter == Filter.POPULAR) {
            dataSource.getDataSource(filter).remove((object));
        }
    }

    /**
     * Returns image URLs for positions start to end inclusive, skipping positions out of range,
     * events without a URL and URLs already queued, and marks each returned URL as queued.
     */
    public List<String> getImageUrls(int start, int end, boolean isScrollUp) {
        List<String> result = new ArrayList<String>();

        for (int i = start; i <= end; i++) {
            if (i >= getCount() || i < 0) {
                continue;
            }
            String url = dataSource.getDataSource(filter).get(i).getEventImageUrl();
            if (url == null || inQueue.contains(url)) {
                continue;
            }

            // When scrolling up, each URL is inserted at the front, so positions 6 to 10 come out
            // as 10, 9, 8, 7, 6, nearest the screen first; when scrolling down, they stay in
            // ascending order.
            result.add( (isScrollUp) ? 0 : result.size(), url);
            inQueue.add(url);
        }

        return result;
    }

    @Override
    public int getCount() {
        // Reads the live list each time, so any change to it shows up on the next layout pass.
        return dataSource.getDataSource(filter).size();
    }

    @Override
    public Event getItem(int position) {
        return dataSource.getDataSource(filter).get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        EventHolder holder = null;

        // A new row caches its subviews in a holder stored as the view's tag; a recycled row
        // reuses that holder, so every field below must be set again for each event.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(
                    itemLayoutResId, parent, false);
            holder = new EventHolder();

            holder.image = (NetworkImageView) convertView
                    .findViewById(R.id.event_card_image);
            holder.title = (TextView) convertView
                    .findViewById(R.id.event_card_title);
            holder.title_place_holder = (TextView) convertView
                    .findViewById(R.id.event_card_title_placeholder);
            holder.location = (TextView) convertView
                    .findViewById(R.id.event_card_location_text);
            holder.time = (TextView) convertView
                    .findViewById(R.id.event_card_time);
            holder.attendees = (LinearLayout) convertView
                    .findViewById(R.id.event_card_attendees);
            holder.ticket = convertView
                    .findViewById(R.id.event_card_ticket);
            holder.xbutton = convertView.
                    findViewById(R.id.event_card_hide_button);
            holder.moving = convertView.
                    findViewById(R.id.event_card_title_bar_moving);

            View buttons = convertView.findViewById(R.id.event_card_buttons);
            holder.interested = (IButton) buttons
                    .findViewById(R.id.event_card_interested);
            holder.in = (IButton) buttons.findViewById(R.id.event_card_in);
            holder.here = (IButton) buttons.findViewById(R.id.event_card_here);
            holder.invite = (IButton) buttons
                    .findViewById(R.id.event_card_invite_friends);

            View badges = convertView.findViewById(R.id.event_card_badges);
            holder.interestBadge = badges.findViewById(R.id.interested_badge);
            holder.inBadge = badges.findViewById(R.id.in_badge);
            holder.hereBadge = badges.findViewById(R.id.here_badge);
            holder.interestCount = (TextView) holder.interestBadge
                    .findViewById(R.id.badge_count);
            holder.inCount = (TextView) holder.inBadge
                    .findViewById(R.id.badge_count);
            holder.hereCount = (TextView) holder.hereBadge
                    .findViewById(R.id.badge_count);

            convertView.setTag(holder);
        } else {
            holder = (EventHolder) convertView.getTag();
        }

        Event event = getItem(position);

        String url = event.getEventImageUrl();
        // When the URL passes Utils.safeNullCheck it loads with the placeholder as default and
        // error image; otherwise a null URL clears any image left from a recycled row.
        if (Utils.safeNullCheck(url)) {
            holder.image.setDefaultImageResId(R.drawable.event_null_image);
            holder.image.setErrorImageResId(R.drawable.event_null_image);
            holder.image.setImageUrl(url, imageLoader);
        } else {
            holder.image.setBackgroundResource(R.drawable.event_null_image);
            holder.image.setImageUrl(null, imageLoader);
        }

        holder.title.setText(event.name);
        holder.title_place_holder.setText(event.name);

        if (event.venue != null) {
            holder.location.setText(event.venue.name);
        } else {
            // A recycled row would otherwise keep the venue of the event it showed before.
            holder.location.setText(null);
        }

        // Non-main lists pass true as the second argument of the time formatter.
        holder.time.setText(FormatUtils.formatTimeForDisplay(
                event.startTime, !mainList));

        // The user counts as attending with any interest status ordered after NOT_INTERESTED, or
        // as host.
        boolean iAmAttendee = event.getUserInterestStatus().ordinal() > Interest.NOT_INTERESTED
                .ordinal() || event.isHost();

        // ATTENDANCE
        int attendSize = event.getOrderedAttendees().size();
        // The face row is hidden only when there are no ordered attendees and the user is not
        // attending.
        if (attendSize == 0 && !iAmAttendee) {
            holder.attendees.setVisibility(View.GONE);
        } else {
            holder.attendees.setVisibility(View.VISIBLE);
            // A recycled row still holds the faces of its previous event, so they are removed
            // before new ones are added.
            holder.attendees.removeAllViews();

            // The user's own face goes first and does not count toward the limit below.
            if (iAmAttendee) {
                Person user = HTLoginManager.getInstance().getUser();
                getAtteeImage(holder, user);
            }

            // Faces are 55dp squares, and faceCount comes from Utils.calculateRowItems with the
            // row's left edge, that size and 7.
            FACE_DIMENS = Math.round(Utils.dpToPx(55));
            faceCount = Utils.calculateRowItems(
                    holder.attendees.getLeft(), FACE_DIMENS, 7);

            int success = 0;
            List<Attendee> attendees = event.friends;
            if (null != attendees && attendees.size() > 0) {
                for (Attendee attee : attendees) {
                    // success counts only the faces actually added, so friends without a user id
                    // or a usable image URL do not use up the faceCount limit.
                    if (attee != null && success < faceCount && getAtteeImage(holder, attee)) {
                        success++;
                    }
                }
            }
        }

        // The ticket marker shows when the event has ticket sellers or a link.
        if (event.ticketSellers.isEmpty() && event.link == null) {
            holder.ticket.setVisibility(View.GONE);
        } else {
            holder.ticket.setVisibility(View.VISIBLE);
        }

        // BUTTONS
        if (event.creator != null
                && event.creator.userId.equals(HTLoginManager.getInstance()
                        .getUserId())) {
            holder.in.setVisibility(View.GONE);
            holder.here.setVisibility(View.GONE);
            holder.interested.setVisibility(View.INVISIBLE);

            holder.invite.setVisibility(View.VISIBLE);
            holder.invite.setupInviteButton(activity, event, null, this,
                    trackingSource);

            holder.interestBadge.setVisibility(View.GONE);
            holder.inBadge.setVisibility(View.GONE);
            holder.hereBadge.setVisibility(View.GONE);
        } else {
            // Everyone else gets the three segmented interest buttons and the attendance badges.
            holder.invite.setVisibility(View.GONE);

            holder.in.setVisibility(View.VISIBLE);
            holder.here.setVisibility(View.VISIBLE);
            holder.interested.setVisibility(View.VISIBLE);

            InterestButtons.setupSegmentedButtons(activity, event,
                    holder.interested, holder.in, holder.here, this, null,
                    trackingSource);

            setupBadges(event, holder);
        }

        // A new listener is set on each bind, so a recycled row's hide button acts on the event
        // now shown.
        holder.xbutton.setOnClickListener(new NotInterestedButtonListener(
                activity, event, this, trackingSource));

        // The event is removed before it is added because a HashSet keeps the element already
        // stored when an equal one is added; this keeps the instance that carries the fresh
        // timestamp.
        event.timeStamp = System.currentTimeMillis();
        rendered.remove(event);
        rendered.add(event);

        return convertView;
    }

    /**
     * Interested and maybe counts share one badge. For example, with 2 interested, 1 maybe, 0
     * going and 3 here, and displayHere false, only the interested badge shows 3. Hidden badges
     * are INVISIBLE, so they keep their space.
     */
    private static void setupBadges(Event event, EventHolder holder) {
        int in = event.getAttendanceCount(Attendance.INTERESTED)
                + event.getAttendanceCount(Attendance.MAYBE);
        int going = event.getAttendanceCount(Attendance.GOING);
        int here = event.getAttendanceCount(Attendance.HERE);
        int total = in + going + here;
        if (total == 0) {
            holder.interestBadge.setVisibility(View.INVISIBLE);
            holder.inBadge.setVisibility(View.INVISIBLE);
            holder.hereBadge.setVisibility(View.INVISIBLE);
        } else {
            if (in > 0) {
                holder.interestBadge.setVisibility(View.VISIBLE);
                holder.interestCount.setText(Utils.getBadgeDisplay(in));
            } else {
                holder.interestBadge.setVisibility(View.INVISIBLE);
            }
            if (going > 0) {
                holder.inBadge.setVisibility(View.VISIBLE);
                holder.inCount.setText(Utils.getBadgeDisplay(going));
            } else {
                holder.inBadge.setVisibility(View.INVISIBLE);
            }
            if (event.displayHere() && here > 0) {
                holder.hereBadge.setVisibility(View.VISIBLE);
                holder.hereCount.setText(Utils.getBadgeDisplay(here));
            } else {
                holder.hereBadge.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adds a face view for the person, loading a 65dp profile image, and returns true only when a
     * view was added to the row.
     */
    private boolean getAtteeImage(EventHolder holder, Person atte) {
        boolean res = false;
        if (atte != null && atte.userId != null && holder != null &&
                holder.attendees != null) {
            String profURL = api.getPersonProfileImageUrl(
                    atte.userId, (int) Utils.dpToPx(65));

            if (Utils.safeNullCheck(profURL)) {
                NetworkImageView next = new NetworkImageView(activity);
                next.setErrorImageResId(R.drawable.nullprofpic);
                next.setImageUrl(profURL, imageLoader);

                // A newly created view has no id, so it gets a generated id and FACE_DIMENS square
                // layout params with a 15px left margin.
                if (next.getId() == NetworkImageView.NO_ID) {
                    next.setId(Utils.generateViewId());

                    LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
                            FACE_DIMENS, FACE_DIMENS);
                    lps.leftMargin = 15;
                    next.setLayoutParams(lps);
                }

                holder.attendees.addView(next);
                res = true;
            }
        }
        return res;
    }

    /**
     * Keeps the title bar inside the first card visible as that card scrolls off. With a card
     * height of 300 and a bar height of 60: a top of -100 puts the bar at 100, a top of -280 stops
     * it at 240, and a top of 0 or more puts it at 0.
     */
    public static void scrollMovingView(View first) {
        if (first != null) {
            EventHolder holder = (EventHolder) first.getTag();
            if (holder != null && holder.moving != null) {
                int top = first.getTop();

                if (top < 0) {
                    if (-top < first.getHeight() - holder.moving.getHeight()) {
                        top = -top;
                    } else {
                        top = first.getHeight() - holder.moving.getHeight();
                    }
                } else {
                    top = 0;
                }

                holder.moving.setY(top);
            }
        }
    }

    /**
     * Resets a card's title bar to its top, so a card that was pinned before does not keep an
     * offset.
     */
    public static void prepare(View child) {
        if (child != null) {
            EventHolder holder = (EventHolder) child.getTag();
            if (holder != null && holder.moving != null) {
                holder.moving.setY(0);
            }
        }
    }

    /**
     * Pull-to-refresh path: the spinner stops whatever the outcome, and an error is logged and
     * reported to Crashlytics.
     */
    @Override
    public void onRefreshStarted(View view) {
        refreshList(new CountCallback() {

            @Override
            public void done(int count, Exception e) {
                if (pullToRefresh != null) {
                    pullToRefresh.setRefreshComplete();
                }
                if (e != null) {
                    Log.e(TAG, "Couldn't refresh list of events...", e);
                    Crashlytics.logException(e);
                }
            }
        });
    }

    public void refreshList(CountCallback callback) {
        refreshList(callback, null, null);
    }

    /**
     * Empties the adapter, then asks EventHandler to update the events for this filter. On success
     * it notifies, broadcasts HT_NEW_EVENTS, and reports empty when the count is 0. The caller's
     * callback gets the result; without one, errors are logged here. The list view is then shown
     * and reset to the top, and the loading view is hidden.
     */
    public void refreshList(CountCallback callback, final ListView listview,
            final View loading) {
        clear();
        EventHandler.getInstance().updateEventsFor(filter,
                new CountCallback() {

            @Override
            public void done(int count, Exception e) {
                if (e == null) {
                    notifyDataSetChanged();

                    LocalBroadcastManager
                    .getInstance(activity)
                    .sendBroadcast(
                            new Intent(BroadcastMessage.HT_NEW_EVENTS
                                    .toString()));
                    if (count == 0 && emptyListCallback != null) {
                        emptyListCallback.empty();
                    }
                }

                if (callback != null) {
                    callback.done(count, e);
                } else if (e != null) {
                    Log.e(TAG, "Couldn't retrieve events from server...", e);
                    Crashlytics.logException(e);
                }

                if (listview != null) {
                    listview.setVisibility(View.VISIBLE);

                    // Jumping to the top only makes sense when there are rows, and the first
                    // child's title bar is re-pinned for the new position.
                    if (getCount() > 0 && listview.getChildCount() > 0) {
                        listview.setSelection(0);
                        View first = listview.getChildAt(0);
                        scrollMovingView(first);
                    }
                }

                if (loading != null) {
                    loading.setVisibility(View.GONE);
                }
            }
        });
    }

    public void refreshList(ListView listview, View loading) {
        refreshList(null, listview, loading);
    }

    /**
     * Sends the events rendered so far under the filter's name, or under EventHandler's formatted
     * start date for the NONE filter, then starts a new batch.
     */
    public void flushRendered() {
        String feed = getFeedSource();
        if (feed.equals(Filter.NONE.toString())) {
            feed = EventHandler.getInstance().getFormattedStartDate();
        }
        LorsaTo.theApp.getApi()
        .sendEventTracking(rendered, feed, "render");
        rendered.clear();
    }

    /**
     * Besides refreshing rows, it signals that the list is not empty and rebuilds the options
     * menu; the empty signal comes only from refreshList when the count is 0.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (!isEmpty() && emptyListCallback != null) {
            emptyListCallback.notEmpty();
        }

        activity.invalidateOptionsMenu();
    }

    /**
     * Uses the enum constant name, which flushRendered compares with Filter.NONE.toString().
     */
    public String getFeedSource() {
        return filter.name();
    }

    /**
     * Subviews cached per row; badge count texts are found inside each badge view, since all three
     * share the badge_count id.
     */
    private static class EventHolder {
        NetworkImageView image;
        TextView title;
        TextView title_place_holder;
        TextView location;
        TextView time;
        View ticket;
        LinearLayout attendees;
        View xbutton;
        View moving;

        IButton interested, in, here, invite;
        TextView interestCount, inCount, hereCount;

        View interestBadge;
        View inBadge;
        View hereBadge;
    }
}
