/*
 * Collects the details of a new event on one form screen, checks them, sends them to the server
 * and then opens the created event. onCreateView binds every row into a ViewHolder and wires each
 * row to a picker: ticket link, date-time dialog, location selector, friend list, interests, image
 * pick or capture followed by a crop, and the public and Facebook switches. Each picker's callback
 * writes a fragment field and updates that row's label. The title, times, location, invitees and
 * categories held in those fields are read both by checkInputs, which also recolours the Done
 * button, and by jsonifyEvent, which builds the payload. The Done button runs an optional Facebook
 * publish-permission request, then validation, a confirm dialog and an optional SMS prompt for
 * phone contacts, and finally createEvent, which posts the event and image on a background thread.
 */
package com.lorsato.events.view.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.camera.CropImageIntentBuilder;
import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.LorsaTo;
import com.lorsato.events.R;
import com.lorsato.events.api.APIResponse;
import com.lorsato.events.helper.ImageLoader;
import com.lorsato.events.helper.NetworkManager;
import com.lorsato.events.helper.SmsHelper;
import com.lorsato.events.helper.TrackingHelper;
import com.lorsato.events.interfaces.CategoriesCallback;
import com.lorsato.events.interfaces.ContactsCallback;
import com.lorsato.events.interfaces.DateTimeCallback;
import com.lorsato.events.interfaces.EventCallback;
import com.lorsato.events.interfaces.LocationCallback;
import com.lorsato.events.interfaces.StringCallback;
import com.lorsato.events.listener.YesNoDialogListener;
import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.model.Contact;
import com.lorsato.events.model.Event;
import com.lorsato.events.model.Person;
import com.lorsato.events.model.User;
import com.lorsato.events.model.UserInterest;
import com.lorsato.events.model.handler.EventHandler;
import com.lorsato.events.parsers.EventParser;
import com.lorsato.events.util.EventUtils;
import com.lorsato.events.util.FacebookUtils;
import com.lorsato.events.util.FormatUtils;
import com.lorsato.events.util.Utils;
import com.lorsato.events.view.dialog.DateTimeDialog;
import com.lorsato.events.view.layout.GoogleMapFragment;
import com.lorsato.events.view.layout.ThumbnailView;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends GoogleMapFragment so the form can embed a map. It answers getMapLocation with the chosen
 * location and mapClick by reopening the location picker.
 */
public class CreateEventFragment extends GoogleMapFragment {

    /**
     * Request code given to the Facebook publish-permission request. onActivityResult forwards
     * results with this code to the active Session, or clicks Done again when the result is not
     * OK.
     */
    public static final int CREATE_EVENT_REQUEST = 15;
    public static final String TAG = CreateEventFragment.class.getSimpleName();
    /**
     * Request codes for the crop, pick and capture activities. onActivityResult branches on the
     * code alone, so these must differ from each other and from CREATE_EVENT_REQUEST (15).
     */
    private static final int CROP_IMAGE = 12;
    private static final int PICK_IMAGE = 13;
    private static final int CAMERA_CAPTURE = 14;
    /**
     * Host activity, cast in onAttach. It supplies the fragment managers, strings, colours and
     * dialog contexts used throughout.
     */
    FragmentActivity activity;
    /**
     * Progress dialog that createEvent shows while the server request runs; each success and
     * failure callback dismisses it.
     */
    ProgressDialog pDialog;
    ImageLoader mImageLoader;
    /**
     * Filled in onCreateView before any setUp method runs. Every listener and callback reaches the
     * form's views through it, so none of them may run before the view exists.
     */
    ViewHolder holder;
    /**
     * -1 marks a time that has not been chosen. The default start is one hour after
     * the fragment is created, and it only seeds the pickers.
     */
    long startTime = -1, endTime = -1, defaultStartTime = System.currentTimeMillis()
            + DateUtils.HOUR_IN_MILLIS;
    /**
     * People picked in the friend list; it can hold both app users and Contact entries. On
     * confirmation, Contacts are moved out into invitedContacts and may later be merged back.
     */
    Set<Person> invitedFriends = new HashSet<Person>();
    /**
     * Filled only when the create dialog is confirmed. On the SMS path these contacts are texted
     * directly; otherwise they are added back into invitedFriends and sent as attendees.
     */
    List<Contact> invitedContacts = new ArrayList<Contact>();
    /**
     * Null until the location picker returns a non-null LatLng. checkInputs rejects a null value,
     * which keeps jsonifyEvent and the tracking call in createEvent from reading a missing
     * location.
     */
    LatLng location;
    List<UserInterest> categories = new ArrayList<UserInterest>();
    /**
     * title and description are copied from the edit texts each time checkInputs runs. ticketLink
     * is set only by the ticket chooser and stays null otherwise.
     */
    String title, description, ticketLink;
    /**
     * toFacebook and isPublic are captured from the switches when the payload is built and are
     * reported to tracking. userClicked separates a real touch from a programmatic setChecked.
     * pendingPermission marks a Done press that is waiting for Facebook permission.
     */
    boolean toFacebook = false, isPublic = false, userClicked = false, pendingPermission = false;
    /**
     * Image-source chooser dialog. Its load and capture buttons dismiss it, and onActivityResult
     * dismisses it too if it is still showing.
     */
    AlertDialog dialog;
    /**
     * First holds the camera output file. sendCropIntent then replaces it with the crop output
     * file, which the CROP_IMAGE branch decodes.
     */
    Uri uriSavedImage;
    /**
     * Cropped bitmap sent with the create request. It stays null when no image was chosen, and
     * tracking reports whether it is set.
     */
    Bitmap image;
    /**
     * Read from the arguments under "src" and passed to pane tracking.
     */
    String source;

    /**
     * Stores the source under the "src" key that onCreate reads back.
     */
    public static CreateEventFragment newInstance(String source) {
        CreateEventFragment cef = new CreateEventFragment();
        Bundle args = new Bundle();
        args.putString("src", source);
        cef.setArguments(args);
        return cef;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity; the support
        // fragment manager calls elsewhere rely on this type.
        this.activity = (FragmentActivity) activity;
        mImageLoader = NetworkManager.getInstance(activity).getImageLoader();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Opts into menu callbacks so that onPrepareOptionsMenu can hide the global action items
        // on this screen.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            source = args.getString("src");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View v = inflater.inflate(R.layout.create_event_fragment, container, false);

        holder = new ViewHolder();

        holder.title = (EditText) v.findViewById(R.id.create_event_title);
        holder.description = (EditText) v.findViewById(R.id.create_event_description);
        // Several rows reuse the same create_event_label and create_event_option ids. Each lookup
        // is therefore scoped to that row's body view to reach the right child.
        holder.ticketBody = v.findViewById(R.id.create_event_ticket);
        holder.ticketURL = (TextView) holder.ticketBody.findViewById(R.id.create_event_label);
        holder.ticketOption = holder.ticketBody.findViewById(R.id.create_event_option);
        holder.startBody = v.findViewById(R.id.create_event_start);
        holder.start = (TextView) holder.startBody.findViewById(R.id.create_event_option);
        holder.endBody = v.findViewById(R.id.create_event_end);
        holder.end = (TextView) holder.endBody.findViewById(R.id.create_event_option);
        holder.locationBody = v.findViewById(R.id.create_event_location);
        holder.address = (TextView) holder.locationBody.findViewById(R.id.create_event_option);
        holder.map = (MapView) v.findViewById(R.id.create_event_map);
        holder.friendsBody = v.findViewById(R.id.create_event_invite_friends);
        holder.friendCount = (TextView) holder.friendsBody.findViewById(R.id.create_event_option);
        holder.friends = (LinearLayout) v.findViewById(R.id.create_event_friends);
        holder.categoriesBody = v.findViewById(R.id.create_event_categories);
        holder.categoriesCount = (TextView) holder.categoriesBody
                .findViewById(R.id.create_event_option);
        holder.categories = (LinearLayout) v.findViewById(R.id.create_event_categories_list);
        holder.imageBody = v.findViewById(R.id.create_event_image);
        holder.imageLocal = (ImageView) v.findViewById(R.id.create_event_image_local);
        holder.publicBody = v.findViewById(R.id.create_event_public);
        holder.publicSwitch = (Switch) holder.publicBody.findViewById(R.id.create_event_switch);
        holder.facebookBody = v.findViewById(R.id.create_event_facebook);
        holder.facebookSwitch = (Switch) holder.facebookBody.findViewById(R.id.create_event_switch);
        holder.done = v.findViewById(R.id.create_event_done);

        // These calls must follow the holder assignments above, because each one reads views from
        // the holder; the map is set up with the map view's id and this fragment's arguments.
        setUpTextEdit();
        setUpTicketLink();
        setUpTimePickers();
        setUpLocationView();
        initializeMap(v, R.id.create_event_map, getArguments());
        setUpInviteFriends();
        setUpAddCategories();
        setupAddImage();
        setUpSwitches();
        setUpDoneButton();

        TrackingHelper.trackViewedPane("Create Event Pane", 0, source);

        return v;
    }

    /**
     * Sets a row's label and its right-hand hint (Required, Optional and so on) from string
     * resources. It makes the whole row body clickable, not just the text.
     */
    private static void setUpTextRow(final View body, final int label, final int option,
                                     final OnClickListener r) {
        TextView tv;
        tv = (TextView) body.findViewById(R.id.create_event_label);
        tv.setText(label);
        tv = (TextView) body.findViewById(R.id.create_event_option);
        tv.setText(option);
        body.setOnClickListener(r);
    }

    private void setUpTextEdit() {
        // Validation reruns when the title or description gains or loses focus. The Done colour
        // therefore updates when focus moves, not on every keystroke.
        OnFocusChangeListener foc = new OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                checkToggleDone();
            }
        };
        holder.title.setOnFocusChangeListener(foc);
        holder.description.setOnFocusChangeListener(foc);
    }

    private void setUpTicketLink() {
        // The ticket row starts with the "Ticket" label and an "Optional" hint.
        setUpTextRow(holder.ticketBody, R.string.ticket, R.string.optional, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                showTicketChooser();
            }
        });
    }

    /**
     * Opens the ticket-link screen. The returned link replaces the row's label text, and the hint
     * is hidden so the link fills the row.
     */
    private void showTicketChooser() {
        EventUtils.showTicketLinkFragment(activity, new StringCallback() {
            @Override
            public void done(final String link) {
                ticketLink = link;
                holder.ticketURL.setText(ticketLink);
                holder.ticketOption.setVisibility(View.GONE);
            }
        });
    }

    private void setUpTimePickers() {
        setUpTextRow(holder.startBody, R.string.start, R.string.required, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The start picker opens at the chosen start, or at defaultStartTime while none is
                // chosen (-1).
                showDateTimePicker(startTime == -1 ? defaultStartTime : startTime, false);
            }
        });

        setUpTextRow(holder.endBody, R.string.end, R.string.optional, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The end picker falls back to defaultStartTime, not to the chosen start, while no
                // end has been picked.
                showDateTimePicker(endTime == -1 ? defaultStartTime : endTime, true);
            }
        });
    }

    private void showDateTimePicker(final long initial, final boolean isEnd) {

        // The isEnd flag picks which field the callback writes and is also passed to the dialog.
        DateTimeDialog dateTimePicker = new DateTimeDialog(initial, isEnd, new DateTimeCallback() {
            @Override
            public void selected(final Calendar result) {
                if (isEnd) {
                    endTime = result.getTimeInMillis();
                    holder.end.setText(FormatUtils.formatTimeForDisplay(endTime, true));
                } else {
                    startTime = result.getTimeInMillis();
                    // A start later than the end pushes the end to one hour after the start.
                    // Because an unset end is -1, the first start ever chosen always fills in the
                    // end: a start of 18:00 gives an end of 19:00.
                    if (endTime < startTime) {
                        endTime = startTime + DateUtils.HOUR_IN_MILLIS;
                        holder.end.setText(FormatUtils.formatTimeForDisplay(endTime, true));
                    }
                    holder.start.setText(FormatUtils.formatTimeForDisplay(startTime, true));
                }
                // Reruns validation so the Done colour reflects the new times.
                checkToggleDone();
            }
        });

        dateTimePicker.show(getChildFragmentManager(), "DateTimeDialog");
    }

    private void setUpLocationView() {
        setUpTextRow(holder.locationBody, R.string.location, R.string.required, new OnClickListener() {
            @Override
            public void onClick(final View v) {
                EventUtils.showLocationSelectFragment(activity, new LocationCallback() {
                    @Override
                    public void done(final LatLng latLng, final String name) {
                        // A null result keeps the previous location and label. Markers are still
                        // cleared and displayLocation still runs, so the map redraws from the
                        // current location.
                        if (latLng != null) {
                            location = latLng;
                            holder.map.setVisibility(View.VISIBLE);
                            holder.address.setText(name);
                        }
                        clearMarkers();
                        displayLocation();
                        checkToggleDone();
                    }
                });
            }
        });
        // Tapping the map forwards to the location row, so both open the same picker.
        holder.map.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                holder.locationBody.performClick();
            }
        });
    }

    @Override
    public void mapClick(final LatLng loc) {
        // Map taps from the base class go through the map view's click listener and so also reach
        // the location picker.
        holder.map.performClick();
    }

    @Override
    public LatLng getMapLocation() {
        // Stays null until a location is picked.
        return location;
    }

    private void setUpInviteFriends() {
        setUpTextRow(holder.friendsBody, R.string.invite_friends, R.string.optional,
                new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // An anonymous subclass, so the confirm step only reports the selection
                        // back to this form.
                        FriendsListFragment friends = new FriendsListFragment() {
                            @Override
                            public void checkXMPPAndConfirm(final String eventId) {
                                // Overridden so the picker only gathers people into invitedFriends
                                // and sends no invitations itself. Its selection becomes the
                                // invited set, which the label counts.
                                invitedFriends.clear();
                                invitedFriends.addAll(selectedPersons);
                                int numInvited = invitedFriends.size();
                                // Builds the label from the count with a singular or plural
                                // string: 1 becomes "1 " plus friend_invited, and 3 becomes "3 "
                                // plus friends_invited.
                                holder.friendCount.setText(numInvited
                                        + " "
                                        + (numInvited == 1 ? activity
                                                .getString(R.string.friend_invited) : activity
                                                .getString(R.string.friends_invited)));
                                fillFaces();
                            }
                        };
                        // The picker starts from a copy of the current set, so its edits only
                        // reach invitedFriends when it confirms.
                        friends.selectedPersons = new HashSet<Person>(invitedFriends);
                        FragmentManager fm = activity.getSupportFragmentManager();
                        Bundle args = new Bundle();
                        args.putString("source", "Create Event");
                        // Arguments read by FriendsListFragment: the tracking source and the
                        // forceServerSms flag.
                        args.putBoolean("forceServerSms", true);
                        friends.setArguments(args);
                        friends.show(fm, FriendsListFragment.TAG);
                    }
                }
        );
    }

    /**
     * Rebuilds the row of invitee thumbnails. The row is hidden when the set is empty and is
     * capped at the number of thumbnails that fit on one row.
     */
    private void fillFaces() {

        if (invitedFriends.isEmpty()) {
            holder.friends.setVisibility(View.GONE);
        } else {
            holder.friends.setVisibility(View.VISIBLE);
            if (holder.friends.getChildCount() > 0) {
                holder.friends.removeAllViews();
            }
            // Thumbnails are only built while the fragment is attached, since they need the
            // activity and resources.
            if (isAdded()) {
                int pad = (int) Utils.dpToPx(12);
                int size = (int) Utils.dpToPx(60);
                // Number of 60dp thumbnails with 12dp padding that Utils.calculateRowItems says
                // fit on one row. People beyond that count are not drawn.
                int faceCount = Utils.calculateRowItems(pad, size, 0);

                int count = 0;

                ThumbnailView thumb = new ThumbnailView(activity, true);
                for (Person user : invitedFriends) {
                    // A null entry ends the loop, so no later person is drawn either.
                    if (user == null || count >= faceCount) {
                        break;
                    }

                    // Uses only the first word of the person's name as the label.
                    thumb.setLabel(user.name.split(" ")[0]);

                    thumb.setErrorImage(R.drawable.nullprofpic);

                    // Only non-Contact people get a 65dp profile image URL from the API. Contacts
                    // get no URL, just the error image set above.
                    if (!(user instanceof Contact)) {
                        String profURL = LorsaTo.theApp.getApi()
                                .getPersonProfileImageUrl(user.userId, (int) Utils.dpToPx(65));
                        if (Utils.safeNullCheck(profURL)) {
                            thumb.setImageUrl(profURL, mImageLoader);
                        }
                    }

                    holder.friends.addView(thumb);

                    // A fresh ThumbnailView is needed for each person because a view can only have
                    // one parent.
                    thumb = new ThumbnailView(activity, true);
                    count++;
                }

            }
        }
    }

    private void setUpAddCategories() {
        setUpTextRow(holder.categoriesBody, R.string.categories, R.string.optional,
                new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The callback's result list is not read. The label count and the
                        // thumbnails both come from the categories field.
                        InterestsFragment catFrag = InterestsFragment.newInstance(true,
                                R.string.choose_categories, true, getString(R.string.done),
                                new CategoriesCallback() {
                                    @Override
                                    public void done(final List<UserInterest> result) {
                                        int categoryCount = categories.size();
                                        holder.categoriesCount.setText(categories
                                                .size()
                                                + " "
                                                + (categoryCount == 1 ? activity
                                                .getString(R.string.category_tagged) : activity
                                                .getString(R.string.categories_tagged)));
                                        fillCategories();
                                    }
                                }
                        );
                        // The dialog is given the current categories list so that existing choices
                        // start checked.
                        catFrag.setCheckedInterests(categories);
                        FragmentManager fm = activity.getSupportFragmentManager();
                        catFrag.show(fm, InterestsFragment.TAG);
                    }
                }
        );

    }

    /**
     * Rebuilds the category thumbnails with the same one-row cap as fillFaces. Each thumbnail
     * shows the interest's name, centred, and loads its picture URL.
     */
    private void fillCategories() {
        if (categories.isEmpty()) {
            holder.categories.setVisibility(View.GONE);
        } else {
            holder.categories.setVisibility(View.VISIBLE);
            holder.categories.removeAllViews();
        }
        if (isAdded()) {
            int pad = (int) Utils.dpToPx(12);
            int size = (int) Utils.dpToPx(60);
            int faceCount = Utils.calculateRowItems(pad, size, 0);

            int count = 0;

            ThumbnailView thumb = new ThumbnailView(activity, true);
            for (UserInterest interest : categories) {
                // Stops once one row's worth of thumbnails has been added.
                if (count >= faceCount) {
                    break;
                }

                thumb.setLabel(interest.displayName);

                thumb.setErrorImage(R.drawable.null_picture);

                thumb.setImageUrl(interest.picture, mImageLoader);

                thumb.centerLabel();

                count++;

                holder.categories.addView(thumb);
                // A fresh view is needed for each interest because a view can only be added to one
                // parent.
                thumb = new ThumbnailView(activity, true);
            }
        }
    }

    @SuppressLint("InflateParams")
    private void setupAddImage() {
        // The image row opens a small dialog with load and capture buttons. Each button dismisses
        // the dialog and starts an activity whose result comes back through onActivityResult.
        setUpTextRow(holder.imageBody, R.string.image, R.string.recommended,
                new OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        View content = activity
                                .getLayoutInflater().inflate(R.layout.create_event_image_dialogue,
                                        null, false);

                        content.findViewById(R.id.add_image_load).setOnClickListener(
                                new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        System.gc();
                                        dialog.dismiss();
                                        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                        // Wraps the gallery pick in a chooser so the user can pick
                                        // which app supplies the image.
                                        startActivityForResult(Intent.createChooser(pickPhoto,
                                                        activity.getString(R.string.select_image)),
                                                PICK_IMAGE);
                                    }
                                });

                        content.findViewById(R.id.add_image_capture).setOnClickListener(
                                new OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        System.gc();
                                        dialog.dismiss();
                                        Intent cameraIntent = new Intent(
                                                MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The camera writes the full image to a timestamped .png
                                        // in the external storage root. The URI is kept because
                                        // the capture result may carry no data, and
                                        // onActivityResult then falls back to this file.
                                        uriSavedImage = Uri
                                                .fromFile(new File(Environment
                                                        .getExternalStorageDirectory(),
                                                        System.currentTimeMillis() + ".png"));

                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                                uriSavedImage);
                                        startActivityForResult(cameraIntent, CAMERA_CAPTURE);
                                    }
                                });
                        // Assigned before either button can be tapped, so their listeners find it
                        // set when they dismiss it.
                        dialog = new AlertDialog.Builder(activity)
                                .setTitle(R.string.image)
                                .setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                                        final int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setOnCancelListener(new OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        dialog.dismiss();
                                    }
                                }).setView(content).show();
                    }
                }
        );
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A permission result is forwarded to the Facebook session, which lets the status callback
        // from setUpDoneButton run. A non-OK result clicks Done again, which starts the Facebook
        // branch anew if the switch is still on.
        if (requestCode == CREATE_EVENT_REQUEST) {
            Session s = Session.getActiveSession();
            if (s != null) {
                if (resultCode == Activity.RESULT_OK) {
                    s.onActivityResult(activity, requestCode, resultCode, data);

                } else {
                    holder.done.performClick();
                }
            }
        }
        // Decodes the crop output at uriSavedImage. RGB_565 uses 2 bytes per pixel instead of 4
        // for ARGB_8888. If the file is missing, the picture, the preview and image all become
        // null.
        if (requestCode == CROP_IMAGE && resultCode == Activity.RESULT_OK) {
            Bitmap thePic = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            try {
                System.gc();
                thePic = BitmapFactory
                        .decodeStream(activity.getContentResolver().openInputStream(uriSavedImage),
                                new Rect(), options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            holder.imageLocal.setImageBitmap(thePic);
            holder.imageLocal.setVisibility(View.VISIBLE);
            image = thePic;
        } else if ((requestCode == PICK_IMAGE || requestCode == CAMERA_CAPTURE)
                && resultCode == Activity.RESULT_OK) {
            // Closes the chooser dialog if the returning activity left it showing.
            if ((dialog != null) && dialog.isShowing()) {
                dialog.dismiss();
            }
            // A gallery pick returns its content URI in data. A capture with EXTRA_OUTPUT may
            // return no data, in which case the saved camera file is used.
            Uri sourceUri = data == null || data.getData() == null ? Uri.parse(uriSavedImage
                    .toString()) : data.getData();

            // Both picked and captured images go through the crop step, so image only ever holds a
            // cropped bitmap.
            sendCropIntent(sourceUri);
        }
        // Always passed to the superclass, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void sendCropIntent(Uri uri) {
        // Points uriSavedImage at a new timestamped file under the app's files directory. The crop
        // writes there, which is what the CROP_IMAGE branch decodes.
        uriSavedImage = Uri.fromFile(new File(activity.getFilesDir()
                + String.valueOf(System.currentTimeMillis()) + ".png"));
        System.gc();
        // Asks the crop activity for a 640 by 480 result from the given source image, saved to
        // uriSavedImage.
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(640, 480, 640, 480,
                uriSavedImage).setSourceImage(uri);
        startActivityForResult(cropImage.getIntent(activity), CROP_IMAGE);
    }

    private void setUpSwitches() {
        ((TextView) holder.publicBody.findViewById(R.id.create_event_label)).setText(activity
                .getString(R.string.public_label));
        ((TextView) holder.facebookBody.findViewById(R.id.create_event_label)).setText(activity
                .getString(R.string.facebook));
        // Both switches start on; the public switch is read only when the payload is built.
        holder.publicSwitch.setChecked(true);
        holder.facebookSwitch.setChecked(true);
        // Returns false so the switch still handles the touch. It only records that the next
        // change comes from the user, which keeps programmatic setChecked calls from triggering
        // the Facebook-account check.
        holder.facebookSwitch.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                userClicked = true;
                return false;
            }
        });
        holder.facebookSwitch.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Only a user turning the switch on is checked. A non-Facebook user has it turned
                // back off with a toast, and that second change arrives unchecked, so it does
                // nothing.
                if (isChecked && userClicked) {
                    userClicked = false;
                    if (!HTLoginManager.getInstance().isFacebookUser()) {
                        buttonView.setChecked(false);
                        Utils.showToast(activity, R.string.create_events_notfbuser,
                                Toast.LENGTH_LONG);
                    }
                }
            }
        });
    }

    /**
     * Copies the two text fields into title and description as a side effect. It returns the error
     * string ids in a fixed order, and an empty list means the form is valid.
     */
    private List<Integer> checkInputs() {
        title = holder.title.getText().toString();
        description = holder.description.getText().toString();
        return new ArrayList<Integer>() {
            private static final long serialVersionUID = 3033466721910241131L;

            {
                if (title.isEmpty()) {
                    add(R.string.title_error);
                }

                if (description.isEmpty()) {
                    add(R.string.description_error);
                }

                // The start time is required; -1 means it was never picked.
                if (startTime == -1) {
                    add(R.string.start_time_error);
                }

                // This only fails when an end has been set before the start. For example, picking
                // an end of 17:00 and then a start of 18:00 is caught by the start picker, but
                // picking a start of 18:00 and then an end of 17:00 is not, so it is caught here.
                // With neither set, -1 < -1 is false.
                if (endTime < startTime) {
                    add(R.string.end_time_error);
                }

                if (location == null) {
                    add(R.string.location_error);
                }
            }
        };
    }

    private void setUpDoneButton() {
        holder.done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                // With Facebook on, a publish-permission request is made first, and the boolean it
                // returns becomes the switch state. True lets creation go ahead at once. False
                // leaves pendingPermission set until the session callback reports an updated
                // token.
                if (holder.facebookSwitch.isChecked()) {
                    pendingPermission = true;
                    holder.facebookSwitch.setChecked(FacebookUtils.requestPublishPermissions(
                            activity, "create_event", CREATE_EVENT_REQUEST,
                            new StatusCallback() {
                                @Override
                                public void call(final Session session, final SessionState state,
                                                 final Exception exception) {
                                    // Only an opened session whose state is OPENED_TOKEN_UPDATED
                                    // counts as granted permission.
                                    if (session != null
                                            && session.isOpened()
                                            && state.equals(
                                            SessionState.OPENED_TOKEN_UPDATED)) {
                                        tokenUpdated();
                                    }
                                }
                            }
                    ));
                    if (holder.facebookSwitch.isChecked()) {
                        pendingPermission = false;
                        processEventCreation();
                    }
                } else {
                    processEventCreation();
                }
            }
        });
    }

    /**
     * Resumes a Done press that was waiting for permission. The switch is set on before the click
     * so onClick takes the Facebook branch again. The flag is cleared afterwards so that later
     * session callbacks do not submit again.
     */
    private void tokenUpdated() {
        if (pendingPermission) {
            holder.facebookSwitch.setChecked(true);
            holder.done.performClick();
            pendingPermission = false;
        }
    }

    private void processEventCreation() {
        // check inputs and go to confirm create event

        List<Integer> validation = checkInputs();
        // Builds the error text, one message per line indented by four spaces. It is shown in the
        // dialog only when the list is not empty.
        TextView validText = new TextView(activity);
        validText.setTextSize(16f);
        validText.setTextColor(activity.getResources().getColor(R.color.app_text));
        StringBuilder validString = new StringBuilder();
        for (int res : validation) {
            validString.append("    ").append(activity.getString(res)).append('\n');
        }
        validText.setText(validString.toString());
        showCreateDialog(validText, validation.isEmpty());
    }

    /**
     * Changes only the Done colour. Done stays clickable either way, and a click revalidates
     * through processEventCreation.
     */
    private void checkToggleDone() {
        if (checkInputs().size() == 0) {
            holder.done
                    .setBackgroundColor(activity.getResources().getColor(R.color.app_done_bg));
        } else {
            holder.done.setBackgroundColor(activity.getResources().getColor(
                    R.color.app_not_done_bg));
        }
    }

    /**
     * A valid form gets a yes/no confirm dialog. An invalid one gets the error list and a single
     * dismiss button.
     */
    private void showCreateDialog(final View validContent, final boolean validEvent) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.create_event)
                .setMessage(
                        validEvent ? R.string.create_event_confirm : R.string.check_your_details)
                .setCancelable(true);
        if (validEvent) {
            builder.setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Moves each Contact from invitedFriends into invitedContacts. The
                            // iterator's remove is used because removing through the set during a
                            // for-each would throw ConcurrentModificationException.
                            Iterator<Person> it = invitedFriends.iterator();
                            for (; it.hasNext(); ) {
                                Person p = it.next();
                                if (p instanceof Contact) {
                                    invitedContacts.add((Contact) p);
                                    it.remove();
                                }
                            }

                            if (!invitedContacts.isEmpty()) {
                                // The SMS prompt text comes from the app settings, formatted with
                                // the number of contacts.
                                String messageString = String.format(
                                        LorsaTo.theApp.getSettings().smsConfirmationText,
                                        Integer.valueOf(invitedContacts.size()));

                                Utils.showYesNoDialog(activity, messageString,
                                        new YesNoDialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                TrackingHelper.trackModalAction(
                                                        "Client SMS Confirmation", "Send", null,
                                                        "Create Event");
                                                // Confirming texts the contacts from the device
                                                // after creation. Declining puts them back into
                                                // invitedFriends so they go out in the payload's
                                                // attendees instead.
                                                createEvent(dialog, true);
                                            }

                                            @Override
                                            public void onClose() {
                                                TrackingHelper.trackModalAction(
                                                        "Client SMS Confirmation", "Cancel", null,
                                                        "Create Event");
                                                invitedFriends.addAll(invitedContacts);
                                                createEvent(dialog, false);
                                            }
                                        });
                                TrackingHelper.trackViewedModal("Client SMS Confirmation",
                                        "Create Event");
                            } else {
                                createEvent(dialog, false);
                            }
                        }
                    }
            )
                    .setNegativeButton(R.string.no,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }
                    );
        } else {
            builder.setView(validContent);
            builder.setPositiveButton(R.string.dismiss,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.dismiss();
                        }
                    }
            );
        }
        builder.show();
    }

    private void createEvent(final DialogInterface dialog, final boolean sendSms) {
        // Shows a modal, indeterminate progress dialog. A background thread then builds the
        // payload and calls the API, and the response callbacks close the progress dialog and
        // route to the new event or show an error.
        pDialog = ProgressDialog.show(activity,
                activity.getString(R.string.create_event_loading_title),
                activity.getString(R.string.create_event_loading_message), true);
        // Create and show the dialog.
        // The dialog needs to be dismissed once the request to create the
        // event succeeds or fails. If it succeeds, open the event details
        // fragment. If it fails, display an error.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // Built on the background thread, where it reads the switch states and the address
                // text view.
                JSONObject payload = jsonifyEvent();

                LorsaTo.theApp
                        .getApi()
                        .sendServerCreateEvent(payload, image, new APIResponse<JSONObject>() {
                                    @Override
                                    public void onSuccess(final JSONObject theEvent) {

                                        try {
                                            // May throw JSONException if the response lacks the
                                            // nested event data; the catch below then closes the
                                            // form with an error toast.
                                            final Event event = createEventFromJSON(theEvent);
                                            EventHandler.getInstance().saveCreatedEvent(event);
                                            EventHandler.getInstance().setIsInMyEvents(event, true);

                                            // Texts a copy of invitedContacts. Contacts the helper
                                            // reports as failed are passed to the API's
                                            // inviteContacts. All contacts are then merged into
                                            // invitedFriends so the counts and notifications below
                                            // include them.
                                            if (sendSms) {
                                                List<Contact> theContacts = new ArrayList<Contact>(
                                                        invitedContacts);
                                                SmsHelper.sendSmsToContacts(theContacts, event,
                                                        new ContactsCallback() {
                                                            @Override
                                                            public void done(
                                                                    final List<Contact> failedContacts,
                                                                    final Exception e) {
                                                                if (failedContacts.size() > 0) {
                                                                    LorsaTo.theApp.getApi()
                                                                            .inviteContacts(
                                                                                    failedContacts,
                                                                                    null
                                                                            );
                                                                }
                                                            }
                                                        }
                                                );
                                                invitedFriends.addAll(invitedContacts);
                                            }

                                            // Reading location here relies on validation having
                                            // rejected a null location before the confirm button
                                            // existed.
                                            TrackingHelper.trackCreateEvent(event.eventId,
                                                    location.latitude,
                                                    location.longitude,
                                                    invitedFriends.size(), categories, image != null,
                                                    isPublic, toFacebook, ticketLink);
                                            if (!invitedFriends.isEmpty()) {
                                                TrackingHelper.trackCreateEventInvites(
                                                        event.eventId,
                                                        invitedFriends.size());
                                            }
                                            mImageLoader.preload(event.getEventImageUrl());

                                            // get the full event because we get a shortened response
                                            // from the server upon
                                            // creation
                                            EventHandler.getInstance().getEvent(event.eventId,
                                                    false,
                                                    new EventCallback() {
                                                        @Override
                                                        public void done(final Event result,
                                                                         final Exception e) {
                                                            // Dismissed in both outcomes. Either way the back
                                                            // stack pops back to and including the entry named
                                                            // after this class, so the form closes.
                                                            pDialog.dismiss();
                                                            if (e == null) {
                                                                activity.getSupportFragmentManager()
                                                                        .popBackStackImmediate(
                                                                                CreateEventFragment.class
                                                                                        .getSimpleName(),
                                                                                FragmentManager.POP_BACK_STACK_INCLUSIVE
                                                                        );

                                                                EventUtils.showDetailsFragment(
                                                                        activity,
                                                                        result.eventId,
                                                                        "Create Event", true
                                                                );
                                                                // Sends Facebook request notifications to
                                                                // invitedFriends, which at this point also holds the
                                                                // SMS contacts.
                                                                FacebookUtils
                                                                        .sendRequestNotifications(
                                                                                activity, result,
                                                                                invitedFriends);
                                                            } else {
                                                                e.printStackTrace();
                                                                Crashlytics.logException(e);
                                                                activity.getSupportFragmentManager()
                                                                        .popBackStackImmediate(
                                                                                CreateEventFragment.class
                                                                                        .getSimpleName(),
                                                                                FragmentManager.POP_BACK_STACK_INCLUSIVE
                                                                        );
                                                                Utils.showToast(
                                                                        activity,
                                                                        R.string.create_event_load_error,
                                                                        Toast.LENGTH_LONG
                                                                );
                                                            }
                                                        }
                                                    }
                                            );

                                        } catch (JSONException e) {
                                            // A malformed create response gets the same cleanup as
                                            // a failed fetch: dismiss, log, pop the form and show
                                            // a toast.
                                            pDialog.dismiss();
                                            e.printStackTrace();
                                            Crashlytics.logException(e);
                                            activity.getSupportFragmentManager()
                                                    .popBackStackImmediate(
                                                            CreateEventFragment.class
                                                                    .getSimpleName(),
                                                            FragmentManager.POP_BACK_STACK_INCLUSIVE
                                                    );
                                            Utils.showToast(
                                                    activity,
                                                    R.string.create_event_load_error,
                                                    Toast.LENGTH_LONG
                                            );
                                        }

                                    }

                                    @Override
                                    public void onError(final Exception e) {
                                        // A failed create closes only the progress dialog. The
                                        // form stays open, so the user can try again.
                                        pDialog.dismiss();
                                        e.printStackTrace();
                                        Crashlytics.logException(e);
                                        Utils.showToast(activity, R.string.create_event_error,
                                                Toast.LENGTH_LONG);
                                    }
                                }
                        );

                // Runs once sendServerCreateEvent returns, and closes the confirm dialog that led
                // here.
                dialog.dismiss();
            }

        });
        t.start(); // kick off creation
    }

    /**
     * Expects a response shaped like {"id": ..., "event": {"event": {...}}} and copies the id into
     * the inner object as eventId before parsing. On the SMS path, slot 1 of analytics gets the
     * invite count before the contacts are merged back, so they are not counted there.
     */
    private Event createEventFromJSON(final JSONObject response) throws JSONException {
        JSONObject eventJson = response.getJSONObject("event");
        JSONObject eventData = eventJson.getJSONObject("event");
        eventData.put("eventId", response.getString("id"));
        EventParser ep = new EventParser();
        Event event = ep.parse(eventData);
        event.dataState = Event.DataState.PARTIAL;
        event.analytics[1] = invitedFriends.size();
        return event;
    }

    /**
     * Builds {"event": {...}, "postToFacebook": bool} from the fields and the current switch
     * states. Times use a pattern whose milliseconds are always the literal ".000", followed by
     * the device time zone's offset (Z), such as +0100.
     */
    private JSONObject jsonifyEvent() {
        JSONObject eventObj = new JSONObject();
        JSONObject eventData = new JSONObject();
        try {
            eventData.put("name", title);
            eventData.put("description", description);
            // On Android, JSONObject.put with a null value removes the key, so an unset ticket
            // link leaves "link" out.
            eventData.put("link", ticketLink);
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss.000Z", Locale.US);
            sdf.setTimeZone(TimeZone.getDefault());
            eventData.put("startTime", sdf.format(new Date(startTime)));
            eventData.put("endTime", sdf.format(new Date(endTime)));
            // The location name is taken from the row's label text, which the picker set, not from
            // a separate field.
            eventData.put("location", holder.address.getText().toString());
            // Latitude and longitude are sent as strings, not numbers.
            eventData.put("lat", String.valueOf(location.latitude));
            eventData.put("lng", String.valueOf(location.longitude));

            JSONObject creator = new JSONObject();
            User theUser = HTLoginManager.getInstance().getUser();
            creator.put("userId", theUser.userId);
            creator.put("name", theUser.name);
            eventData.put("creator", creator);
            // Attendees are the remaining invitedFriends. Contacts appear here only when the SMS
            // prompt was declined.
            eventData.put("attendees", Person.listToJSON(invitedFriends));

            // The public switch maps to privacy "OPEN" when on and "SECRET" when off, and is
            // stored for tracking.
            isPublic = holder.publicSwitch.isChecked();
            eventData.put("privacy", isPublic ? "OPEN" : "SECRET");

            JSONArray tags = new JSONArray();
            // Tags are the keys of the chosen interests, in list order.
            for (UserInterest interest : categories) {
                tags.put(interest.key);
            }
            eventData.put("tags", tags);


            eventObj.put("event", eventData);
            toFacebook = holder.facebookSwitch.isChecked();
            eventObj.put("postToFacebook", toFacebook);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return eventObj;
    }

    @Override
    public void onPrepareOptionsMenu(final Menu m) {
        super.onPrepareOptionsMenu(m);
        // Hides and disables five global action bar items while this form is showing.
        m.findItem(R.id.action_bar_search).setEnabled(false).setVisible(false);
        m.findItem(R.id.action_map).setEnabled(false).setVisible(false);
        m.findItem(R.id.action_bar_share).setEnabled(false).setVisible(false);
        m.findItem(R.id.action_notification).setEnabled(false).setVisible(false);
        m.findItem(R.id.action_my_events).setEnabled(false).setVisible(false);
    }

    /**
     * Plain references to the form's views, filled once in onCreateView and read by every
     * listener.
     */
    private static class ViewHolder {

        public TextView address;
        public TextView end;
        public TextView start;
        public View done;
        public TextView ticketURL;
        public TextView categoriesCount;
        public EditText title;
        public EditText description;
        public View ticketBody;
        public View ticketOption;
        public View endBody;
        public ImageView imageLocal;
        public View publicBody;
        public View startBody;
        public View locationBody;
        public View friendsBody;
        public TextView friendCount;
        public LinearLayout friends;
        public LinearLayout categories;
        public View categoriesBody;
        public View imageBody;
        public MapView map;
        public View facebookBody;
        public Switch publicSwitch;
        public Switch facebookSwitch;
    }
}
