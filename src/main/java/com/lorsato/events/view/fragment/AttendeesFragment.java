/*
 * Shows who is attending an event taken from the event cache. The top row holds the user's own
 * status and picture, followed by sections for friends here, going, interested and invited, and
 * for others going, interested and invited. The event ID comes from the fragment arguments:
 * onAttach gets the image loader, onCreate reads the cached event into card, and onCreateView
 * builds every section through fillFaces. Each section has a header with a count and a grid of
 * face tiles, and a shared click listener opens the tapped person's profile.
 */
package com.lorsato.events.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.API;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Attendance;
import com.lorsato.events.model.Attendee;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.activity.DrawerActivity;

import java.util.Collection;
import java.util.List;

public class AttendeesFragment extends Fragment {

    public final static String TAG = AttendeesFragment.class.getSimpleName();

    /**
     * Shared Volley image loader from NetworkManager, set in onAttach and used for every profile
     * picture in this fragment.
     */
    private ImageLoader mImageLoader;
    private API api = LorsaTo.theApp.getApi();
    /**
     * Kept from onCreateView so fillFaces can inflate face tiles with the same inflater.
     */
    private LayoutInflater inflater;
    private View.OnClickListener userClickListener;
    /**
     * Placeholder value; onCreateView sets the real column count before any fillFaces call reads
     * it.
     */
    private int faceCount = -99;
    private FragmentActivity activity;
    /**
     * Read from the cache in onCreate, before onCreateView, which reads card's fields without a
     * null check.
     */
    private Event card;

    /**
     * The event ID is stored in the arguments, so getEventId can read it again after the fragment
     * is recreated.
     */
    public static AttendeesFragment newInstance(String eventId) {
        AttendeesFragment f = new AttendeesFragment();
        Bundle args = new Bundle();
        args.putString("eventId", eventId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        this.activity = (FragmentActivity) activity;
        mImageLoader = NetworkManager.getInstance(activity).getImageLoader();

        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        this.setHasOptionsMenu(true);
        TrackingHelper.trackViewedPane("Attendance Pane", null);
        card = EventHandler.getInstance().getEventFromCache(getEventId());
        super.onCreate(savedInstanceState);
    }

    public String getEventId() {
        return getArguments().getString("eventId");
    }

    @Override
    public View onCreateView(LayoutInflater inf, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inf;
        View view = inf.inflate(R.layout.attendees_layout, container, false);
        TextView usertext = (TextView) view.findViewById(R.id.attee_userstatus);
        NetworkImageView user0 = (NetworkImageView) view.findViewById(R.id.attee_user0);
        View loggedUserPic = view.findViewById(R.id.attee_logged_user);
        TextView friendHereText = (TextView) view.findViewById(R.id.attee_FriendsHereText);
        GridLayout friendHereGrid = (GridLayout) view.findViewById(R.id.attee_friendHereGrid);
        TextView friendGoingText = (TextView) view.findViewById(R.id.attee_FriendsGoingText);
        GridLayout friendGoingGrid = (GridLayout) view.findViewById(R.id.attee_friendGoingGrid);
        TextView friendInterestedText = (TextView) view.findViewById(R.id.attee_FriendsInterestedText);
        GridLayout friendInterestedGrid = (GridLayout) view.findViewById(R.id.attee_friendsInterestedGrid);
        TextView friendInvitedText = (TextView) view.findViewById(R.id.attee_FriendsInvitedText);
        GridLayout friendInvitedGrid = (GridLayout) view.findViewById(R.id.attee_friendsInvitedGrid);
        TextView goingText = (TextView) view.findViewById(R.id.attee_numGoingText);
        GridLayout goingGrid = (GridLayout) view.findViewById(R.id.attee_goingGrid);
        TextView interestedText = (TextView) view.findViewById(R.id.attee_numInterestedText);
        GridLayout interestedGrid = (GridLayout) view.findViewById(R.id.attee_interestedGrid);
        TextView invitedText = (TextView) view.findViewById(R.id.attee_numInvitedText);
        GridLayout invitedGrid = (GridLayout) view.findViewById(R.id.attee_invitedGrid);

        ImageView[] userdivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_topdiv),
                (ImageView) view.findViewById(R.id.attee_belowuser)
        };

        ImageView[] friendheredivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_friendshere),
                (ImageView) view.findViewById(R.id.attee_belowfriendshere)
        };

        ImageView[] friendgoingdivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_abovefriendsgoing),
                (ImageView) view.findViewById(R.id.attee_belowfriendsgoing)
        };

        ImageView[] friendinteresteddivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_abovefriendsinterested),
                (ImageView) view.findViewById(R.id.attee_belowfriendsinterested)
        };

        ImageView[] friendinviteddivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_abovefriendsinvited),
                (ImageView) view.findViewById(R.id.attee_belowfriendsinvited)
        };

        ImageView[] othergoingdivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_aboveothersgoing),
                (ImageView) view.findViewById(R.id.attee_belowothersgoing)
        };

        ImageView[] otherinteresteddivs = new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_aboveothersinterested),
                (ImageView) view.findViewById(R.id.attee_belowothersinterested)
        };

        ImageView[] otherinviteddivs= new ImageView[] {
                (ImageView) view.findViewById(R.id.attee_aboveothersinvited),
                (ImageView) view.findViewById(R.id.attee_underall)
        };

        // user status
       Attendee self = card.self;

        // An own status whose getStatus() value is below INTERESTED is replaced by the event-level
        // userAttendanceStatus; the status checks further down all use this result.
        if (self != null && self.status != null && self.status.getStatus() < Attendance.INTERESTED.getStatus()) {
            self.status = card.userAttendanceStatus;
        }


        // The user's row is shown only when the status value is at least INVITED; otherwise the
        // status text, picture and both dividers around it are hidden.
        if (self != null && self.status != null && self.status.getStatus() >= Attendance.INVITED.getStatus()) {
            String attendance = FormatUtils.getString(self.status, getActivity());
            usertext.setText("You are " + attendance);
            // 150-pixel image for the user's own picture; the face tiles below ask for 125.
            String url = api.getPersonProfileImageUrl(self.userId, 150);
            // The placeholder and error images are set only together with a URL; if the URL fails
            // the check, the view keeps its layout default.
            if (Utils.safeNullCheck(url)) {
                user0.setErrorImageResId(R.drawable.nullprofpic);
                user0.setDefaultImageResId(R.drawable.nullprofpic);
                user0.setImageUrl(url, mImageLoader);
            }
        } else {
            usertext.setVisibility(View.GONE);
            loggedUserPic.setVisibility(View.GONE);
            for (ImageView div : userdivs) {
                div.setVisibility(View.GONE);
            }
        }



        // friendAttendees must hold a list for HERE, GOING, INTERESTED and INVITED, and
        // otherAttendees one for GOING, INTERESTED and INVITED, because sizes and isEmpty are read
        // below without null checks.
        List<Attendee> friendsHerelist = card.friendAttendees.get(Attendance.HERE);
        List<Attendee> friendsGoinglist = card.friendAttendees.get(Attendance.GOING);
        List<Attendee> friendsInterestedlist =card.friendAttendees.get(Attendance.INTERESTED);
        List<Attendee> friendsInvitedlist = card.friendAttendees.get(Attendance.INVITED);
        List<Attendee> goinglist = card.otherAttendees.get(Attendance.GOING);
        List<Attendee> interestedlist = card.otherAttendees.get(Attendance.INTERESTED);
        List<Attendee> invitedlist = card.otherAttendees.get(Attendance.INVITED);


        // calculate number of faces to show per row
        faceCount = Utils.calculateRowItems(
                friendHereGrid.getLeft(), (int) Utils.dpToPx(60), 7) - 1;

        int friendInvitedCount = friendsInvitedlist.size();
        // Others are the total invited minus invited friends, minus one more if the user is
        // invited. Example: 12 invited, 3 of them friends, user invited, gives 8.
        int othersInvitedCount = (card.getAttendanceCount(Attendance.INVITED) - friendInvitedCount);

        if (self != null && self.status == Attendance.INVITED) {
            othersInvitedCount--;
        }

        fillFaces(invitedlist, invitedText, invitedGrid, Attendance.INVITED, false, otherinviteddivs, othersInvitedCount);
        fillFaces(friendsInvitedlist, friendInvitedText, friendInvitedGrid, Attendance.INVITED, true, friendinviteddivs, friendInvitedCount);



        int friendInterestedCount = friendsInterestedlist.size();
        // The interested total adds the MAYBE and INTERESTED counts. Example: 5 maybe plus 10
        // interested, minus 4 friends, is 11, or 10 if the user is interested.
        int othersInterestedCount = (card.getAttendanceCount(Attendance.MAYBE) +  card.getAttendanceCount(Attendance.INTERESTED)) - friendsInterestedlist.size();

        if (self != null && self.status == Attendance.INTERESTED) {
            othersInterestedCount--;
        }

        fillFaces(interestedlist, interestedText, interestedGrid, Attendance.INTERESTED, false, otherinteresteddivs, othersInterestedCount);
        fillFaces(friendsInterestedlist, friendInterestedText, friendInterestedGrid, Attendance.INTERESTED, true, friendinteresteddivs, friendInterestedCount);

        int friendGoingCount = friendsGoinglist.size();
        // Going works the same way: total going minus friends going, minus one if the user is
        // going.
        int othersGoingCount = (card.getAttendanceCount(Attendance.GOING) - friendGoingCount);

        if (self != null && self.status == Attendance.GOING) {
            othersGoingCount--;
        }

        fillFaces(goinglist, goingText, goingGrid, Attendance.GOING, false, othergoingdivs, othersGoingCount);
        fillFaces(friendsGoinglist, friendGoingText, friendGoingGrid, Attendance.GOING, true, friendgoingdivs, friendGoingCount);

        // The HERE status has a friends section only; there is no section for other people who are
        // here.
        int friendHereCount = friendsHerelist.size();
        fillFaces(friendsHerelist, friendHereText, friendHereGrid, Attendance.HERE, true, friendheredivs, friendHereCount);

        // add onclick listener
        user0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventUtils.showUserFragment(activity, HTLoginManager.getInstance().getUserId());
            }
        });

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // The host activity must be a DrawerActivity, since the cast is not checked.
        if (card != null)
            ((DrawerActivity) activity).setActionBarTitle(card.name);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu must already contain the search item, because the result of findItem is used
        // without a null check.
        menu.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("InflateParams")
    private void fillFaces(Collection<Attendee> list, TextView text, GridLayout grid, Attendance status, boolean friends, ImageView[] divs, int count) {

        // A section is hidden when it has no faces or its count is zero or below; then its header,
        // grid and both dividers all disappear.
        if (list.isEmpty() || count <= 0) {
            text.setVisibility(View.GONE);
            grid.setVisibility(View.GONE);
            for (ImageView div : divs) {
                div.setVisibility(View.GONE);
            }
            return;
        }

        // The header uses count, not the list size, so it can report more people than the grid
        // shows faces for.
        text.setText(FormatUtils.formatAttendeeHeader(count, status, friends, getActivity()));

        // Every grid gets the same faceCount columns and a fixed 14 rows.
        grid.setColumnCount(faceCount);
        grid.setRowCount(14);
        grid.setRowOrderPreserved(true);
        grid.setColumnOrderPreserved(true);

        // Attendees whose URL fails the check get no tile, but they still count in the header's
        // number.
        for (Attendee attee : list) {
            String url = api.getPersonProfileImageUrl(attee.userId, 125);

            if (Utils.safeNullCheck(url)) {
                // The tile is inflated without a parent, so its layout params come from the
                // GridLayout.LayoutParams passed to addView below.
                FrameLayout face = (FrameLayout) inflater.inflate(R.layout.face_layout, null);

                // Each face gets a generated id so ids stay unique.
                if (face.getId() == View.NO_ID) {
                    face.setId(Utils.generateViewId());
                }

                // The tag carries the Attendee so one shared listener can tell which face was
                // tapped.
                face.setTag(attee);
                face.setOnClickListener(getUserClickListener());

                NetworkImageView img = (NetworkImageView) face.findViewById(R.id.frame_face0);
                img.setErrorImageResId(R.drawable.nullprofpic);
                img.setImageUrl(url, mImageLoader);

                TextView name = (TextView) face.findViewById(R.id.frame_name);
                name.setText(FormatUtils.splitName(attee.name));

                // A 7 dp left and top margin on each tile spaces the faces apart.
                int offset = (int) Utils.dpToPx(7);
                GridLayout.LayoutParams lps = new GridLayout.LayoutParams();
                lps.leftMargin = offset;
                lps.topMargin = offset;

                grid.addView(face, lps);
            }
        }

    }

    /**
     * Created on first use and then reused, so all face tiles share one listener.
     */
    private View.OnClickListener getUserClickListener() {
        if (userClickListener == null) {
            userClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Attendee attee = (Attendee) v.getTag();
                    // Views without an Attendee tag are ignored.
                    if (attee != null) {
                        EventUtils.showUserFragment(activity, attee.userId);
                    }
                }
            };
        }
        return userClickListener;
    }


}
