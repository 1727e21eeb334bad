/*
 * Reads and writes typed app settings and session values in one private SharedPreferences file,
 * through a process-wide instance returned by get. When a key is absent, the typed helpers return
 * a sentinel: null for strings, -1 for longs and floats, Integer.MIN_VALUE for ints, and false for
 * booleans unless a default is given. Coordinates are kept as the raw bits of a double inside a
 * long. Interests are kept as one comma-joined string, which getInterests also migrates from an
 * older set key.
 */
package com.lorsato.events.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.lorsato.events.model.ABTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps the app's private "lorsato_prefs" file. Writes use apply(), so they are saved
 * asynchronously.
 */
@SuppressWarnings("UnusedDeclaration")
public final class Preferences {
  /**
   * These strings are the names stored in the file; renaming one leaves values saved under the old
   * name unreachable.
   */
  private static final String IS_INITIAL_LOGIN_DONE = "Is Initial Login Done";
  private static final String SHARED_PREFS_NAME = "lorsato_prefs";
  private static final String USER = "UserName";
  private static final String PASSWORD = "Password";
  private static final String CREATED_EVENTS = "created_events";
  private static final String FTUE = "First Time User Experience";
  private static final String INTERESTS = "user_interests";

  private static final String SETTINGS_NOTIF_VIBRATE = "settings_notif_vibrate";
  private static final String SETTINGS_NOTIF_RING = "settings_notif_ring";
  private static final String SETTINGS_NOTIF_LIGHT = "settings_notif_light";
  private static final String SETTINGS_NOTIF_DAILY = "settings_notif_daily";
  private static final String SETTINGS_NOTIF_EVENT_REMINDER = "settings_notif_event_reminder";
  private static final String SETTINGS_NOTIF_EVENT_INVITE = "settings_notif_event_invite";
  private static final String SETTINGS_NOTIF_FRIENDS = "settings_notif_friends";
  private static final String SETTINGS_NOTIF_FRIENDS_ACTIVITY = "settings_notif_friends_activity";
  private static final String SETTINGS_NOTIF_CHAT = "settings_notif_chat";

  private static final String MIXPANEL_TOKEN = "MixPanel_Token";
  private static final String GOOGLE_AUTH_CODE = "google_auth_code";
  private static final String FACEBOOK_TOKEN = "Facebook_Token";
  private static final String SESSION_ID = "Session ID";
  private static final String STATS_ID = "Stats ID";
  private static final String LATITUDE = "Latitude";
  private static final String LONGITUDE = "Longitude";

  private static final String LOCATION_LATITUDE = "location_latitude";
  private static final String LOCATION_LONGITUDE = "location_longitude";
  private static final String LOCATION_TIME = "location_time";
  private static final String LOCATION_PROVIDER = "location_provider";
  private static final String LOCATION_ACCURACY = "location_accuracy";

  private static final String PROPERTY_REG_ID = "GCM Registration Id";
  private static final String PROPERTY_APP_VERSION = "GCM Registered Version";

  private static final String BANNER_FRIENDS_LAST_DISPLAY = "banner_friends_last_display";
  private static final String BANNER_EVENT_LAST_DISPLAY = "banner_event_last_display";
  private static final String CONTACTS_LAST_SYNC = "contacts_last_sync";
  private static final String MUSIC_LAST_SYNC = "music_last_sync";

  private static final String NAG_COUNT = "Nag Count";
  private static final String IS_POPULAR_MODE = "popular_mode";

  private static final String INTERESTS_UPDATES_PENDING = "Interests Updates Pending";

  private static final String FB_ASK_PUBLISH = "fb_ask_publish";

  /**
   * Built once by get and never replaced, so the first Context passed decides which preferences
   * file is opened.
   */
  private static Preferences sInstance = null;

  private SharedPreferences mDefaultPref;

  private Preferences(final Context context) {
    mDefaultPref = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
  }

  public static Preferences get(final Context c) {
    // Locking on the class keeps two concurrent first callers from each building an instance;
    // later calls lock only to read the field.
    synchronized (Preferences.class) {
      if (sInstance == null) {
        sInstance = new Preferences(c);
      }
    }
    return sInstance;
  }

  ///////////////////
  // GENERAL HELPER TEST CASE
  ///////////////////

  public String getABTestMode(final ABTest abTest) {
    // ABTest's toString is the key. With nothing stored, the first choice is returned, so isATest
    // is true until setABTestMode stores something else.
    return mDefaultPref.getString(abTest.toString(), abTest.choices[0]);
  }

  public void setABTestMode(final ABTest abTest, final String mode) {
    mDefaultPref.edit().putString(abTest.toString(), mode).apply();
  }

  public boolean isATest(final ABTest abTest) {
    return getABTestMode(abTest).equals(abTest.choices[0]);
  }

  public boolean isBTest(final ABTest abTest) {
    // Compares against the second choice; a stored value matching neither choice makes both
    // isATest and isBTest false.
    return getABTestMode(abTest).equals(abTest.choices[1]);
  }

  ///////////////////
  // GENERAL HELPER FUNCTIONS
  ///////////////////

  public void setAskedToPublishOnFacebook(final boolean bool) {
    setBoolean(FB_ASK_PUBLISH, bool);
  }

  public boolean askedToPublishOnFacebook() {
    return getBoolean(FB_ASK_PUBLISH);
  }

  public void setBoolean(final String key, final boolean value) {
    mDefaultPref.edit().putBoolean(key, value).apply();
  }

  public void deleteKey(final String id) {
    mDefaultPref.edit().remove(id).apply();
  }

  public String getUsername() {
    return getString(USER);
  }

  public List<String> getCreatedEventIds() {
    // Copies the stored string set into a new list in the set's iteration order; an absent key
    // gives an empty list. The double braces make an anonymous ArrayList subclass whose
    // initializer does the copy.
    return new ArrayList<String>() {{
      addAll(mDefaultPref.getStringSet(CREATED_EVENTS, new HashSet<String>(0)));
    }};
  }

  public void setUsername(final String val) {
    setString(USER, val);
  }

  public void setCreatedEventIds(final List<String> ids) {
    // Stored as a set, so duplicate ids collapse into one and the list order is not kept.
    mDefaultPref.edit().putStringSet(CREATED_EVENTS, new HashSet<>(ids)).apply();
  }

  public void setString(final String key, final String value) {
    mDefaultPref.edit().putString(key, value).apply();
  }

  public String getString(final String key) {
    return mDefaultPref.getString(key, null);
  }

  public long getCalendarEvent(final String eventId) {
    // Event ids are used directly as keys in this same file, next to the named keys above.
    if (mDefaultPref.contains(eventId)) {
      return getLong(eventId);
    } else {
      return -1;
    }
  }

  public Long getLong(final String key) {
    // The -1 default marks an absent key; the location getters below test for it before decoding.
    return mDefaultPref.getLong(key, -1);
  }

  public void saveCalendarEvent(final String eventId, final long calendarEventId) {
    setLong(eventId, calendarEventId);
  }

  public void setLong(final String key, final Long value) {
    mDefaultPref.edit().putLong(key, value).apply();
  }

  public String getMixPanelToken() {
    return getString(MIXPANEL_TOKEN);
  }

  public void setMixPanelToken(final String val) {
    setString(MIXPANEL_TOKEN, val);
  }

  public String getPassword() {
    return getString(PASSWORD);
  }

  public void setPassword(final String val) {
    setString(PASSWORD, val);
  }

  public String getFacebookToken() {
    return getString(FACEBOOK_TOKEN);
  }

  public void setFacebookToken(final String val) {
    setString(FACEBOOK_TOKEN, val);
  }

  public String getGoogleAuthCode() {
    return getString(GOOGLE_AUTH_CODE);
  }

  public void setGoogleAuthCode(final String val) {
    setString(GOOGLE_AUTH_CODE, val);
  }

  public String getStatsId() {
    return getString(STATS_ID);
  }

  public void setStatsId(final String val) {
    setString(STATS_ID, val);
  }

  public String getSessionId() {
    return getString(SESSION_ID);
  }

  public void setSessionId(final String val) {
    setString(SESSION_ID, val);
  }

  public LatLng getLastLatLng() {
    // setLastLatLng stored these with Double.doubleToLongBits, which maps every NaN to one
    // canonical pattern. No stored double therefore becomes -1, so -1 can only mean unset.
    final Long lat = getLong(LATITUDE);
    final Long lon = getLong(LONGITUDE);

    if (lat != -1 && lon != -1) {
      final Double dlat = Double.longBitsToDouble(lat);
      final Double dlon = Double.longBitsToDouble(lon);

      // Decoded values above 400 give null instead of a position. Example: 45.5 is stored as the
      // long 0x4046C00000000000, decodes back to 45.5 and passes.
      if (dlat > 400.0 || dlon > 400.0) {
        return null;
      } else {
        return new LatLng(dlat, dlon);
      }
    } else {
      return null;
    }
  }

  public void setLastLatLng(final LatLng ll) {
    // A null LatLng leaves the stored position untouched.
    if (ll != null) {
      final Double lat = ll.latitude;
      final Double lon = ll.longitude;
      setLong(LATITUDE, Double.doubleToLongBits(lat));
      setLong(LONGITUDE, Double.doubleToLongBits(lon));
    }
  }

  public Location getCurrentLocation() {
    // Uses the same bit encoding and -1 test as getLastLatLng, on the five LOCATION_* keys written
    // by setCurrentLocation.
    final Long lat = getLong(LOCATION_LATITUDE);
    final Long lon = getLong(LOCATION_LONGITUDE);

    if (lat != -1 && lon != -1) {
      final Double dlat = Double.longBitsToDouble(lat);
      final Double dlon = Double.longBitsToDouble(lon);

      if (dlat > 400.0 || dlon > 400.0) {
        return null;
      } else {
        // The provider is null if it was never stored; accuracy and time fall back to the -1
        // sentinels of getFloat and getLong.
        final Location loc = new Location(getString(LOCATION_PROVIDER));

        loc.setLatitude(dlat);
        loc.setLongitude(dlon);
        loc.setAccuracy(getFloat(LOCATION_ACCURACY));
        loc.setTime(getLong(LOCATION_TIME));

        return loc;
      }
    } else {
      return null;
    }
  }

  public void setCurrentLocation(final Location loc) {
    if (loc != null) {
      // Latitude and longitude go in as raw double bits, which getCurrentLocation decodes; a null
      // Location writes nothing.
      setLong(LOCATION_LATITUDE, Double.doubleToLongBits(loc.getLatitude()));
      setLong(LOCATION_LONGITUDE, Double.doubleToLongBits(loc.getLongitude()));
      setLong(LOCATION_TIME, loc.getTime());
      setString(LOCATION_PROVIDER, loc.getProvider());
      setFloat(LOCATION_ACCURACY, loc.getAccuracy());
    }
  }

  public String getUser() {
    // Reads the same USER key as getUsername, but returns an empty string instead of null when it
    // is unset.
    return mDefaultPref.getString(USER, "");
  }

  public String getGCMRegistrationId() {
    return getString(PROPERTY_REG_ID);
  }

  public void setGCMRegistrationId(final String regId) {
    setString(PROPERTY_REG_ID, regId);
  }

  public Integer getGCMRegisteredVersion() {
    return getInt(PROPERTY_APP_VERSION);
  }

  public void setGCMRegisteredVersion(final int appVersion) {
    setInt(PROPERTY_APP_VERSION, appVersion);
  }

  public void setInt(final String key, final Integer value) {
    mDefaultPref.edit().putInt(key, value).apply();
  }

  public Integer getInt(final String key) {
    // Integer.MIN_VALUE stands for absent, so a stored MIN_VALUE can't be told apart from no
    // value.
    return mDefaultPref.getInt(key, Integer.MIN_VALUE);
  }

  public long getBannerFriendsLastDisplay() {
    return getLong(BANNER_FRIENDS_LAST_DISPLAY);
  }

  public void setBannerFriendsLastDisplay(final long val) {
    setLong(BANNER_FRIENDS_LAST_DISPLAY, val);
  }

  public long getBannerEventLastDisplay() {
    return getLong(BANNER_EVENT_LAST_DISPLAY);
  }

  public void setBannerEventLastDisplay(final long val) {
    setLong(BANNER_EVENT_LAST_DISPLAY, val);
  }

  public Long getContactsLastSync() {
    return getLong(CONTACTS_LAST_SYNC);
  }

  public void setContactsLastSync(final Long date) {
    setLong(CONTACTS_LAST_SYNC, date);
  }

  public Long getMusicLastSync() {
    return getLong(MUSIC_LAST_SYNC);
  }

  public void setMusicLastSync(final Long date) {
    setLong(MUSIC_LAST_SYNC, date);
  }

  public boolean isInitialLoginDone() {
    return getBoolean(IS_INITIAL_LOGIN_DONE);
  }

  public boolean getBoolean(final String key) {
    return getBoolean(key, false);
  }

  public boolean getBoolean(final String key, final boolean default_value) {
    return mDefaultPref.getBoolean(key, default_value);
  }

  public boolean isFTUE() {
    // The first-run flag reads true until setFTUE stores a value.
    return getBoolean(FTUE, true);
  }

  public void setFTUE(final boolean b) {
    setBoolean(FTUE, b);
  }

  public boolean isInterestUpdatesPending() {
    return getBoolean(INTERESTS_UPDATES_PENDING);
  }

  public void setInterestUpdatesPending(final boolean b) {
    setBoolean(INTERESTS_UPDATES_PENDING, b);
  }

  public List<String> getInterests() {
    final List<String> interests = new ArrayList<>();
    // The older "Interests" key holds a string set. It is moved here to the front of INTERESTS,
    // in setInterests' form, so the read below returns it and later reads keep it.
    final String interestKey = "Interests";

    // start in old location
    if (mDefaultPref.contains(interestKey)) {
      final Set<String> oldInterests = mDefaultPref.getStringSet(interestKey, new HashSet<String>());

      if (oldInterests != null && !oldInterests.isEmpty()) {
        // Example: an old set {art, music} and INTERESTS "sports," give "art,music,sports," (the
        // set's order may vary). With INTERESTS absent, the result ends in "art,music,". An empty
        // old set leaves the old key in place.
        mDefaultPref.edit().remove(interestKey).putString(INTERESTS,
            TextUtils.join(",", oldInterests) + "," + mDefaultPref.getString(INTERESTS, "")).apply();
      }
    }

    // apply() updates the in-memory values at once, so this read already sees the migrated string.
    final String currentInterests = mDefaultPref.getString(INTERESTS, "");

    if (currentInterests.equals("")) {
      Collections.sort(interests);
    } else {
      // String.split drops trailing empty strings, so the trailing comma that setInterests writes
      // adds no blank item: "music,art," gives [music, art], sorted to [art, music].
      interests.addAll(Arrays.asList(currentInterests.split(",")));
      Collections.sort(interests);
    }

    return interests;
  }

  public void setInterests(final List<String> val) {
    final StringBuilder sb = new StringBuilder();

    // Each item is followed by a comma, so [art, music] becomes "art,music,". An empty list
    // becomes "", which getInterests reads as no interests. An item holding a comma reads back as
    // separate items.
    for (final String str : val) {
      sb.append(str);
      sb.append(",");
    }

    mDefaultPref.edit().putString(INTERESTS, sb.toString()).apply();
  }

  public void setInitialLoginDone() {
    setBoolean(IS_INITIAL_LOGIN_DONE, true);
  }

  public void incrementNagCount() {
    // On first use, getNagCount stores 0 and returns it, so the stored count becomes 1.
    setInt(NAG_COUNT, getNagCount() + 1);
  }

  public Integer getNagCount() {
    int count = getInt(NAG_COUNT);

    // MIN_VALUE is getInt's absent marker; it is replaced by a stored 0 so counting starts from
    // zero.
    if (count == Integer.MIN_VALUE) {
      setInt(NAG_COUNT, 0);
      count = 0;
    }

    return count;
  }

  public Float getFloat(final String key) {
    return mDefaultPref.getFloat(key, -1);
  }

  public void setFloat(final String key, final float value) {
    mDefaultPref.edit().putFloat(key, value).apply();
  }

  public boolean isNotificationVibrate() {
    // Every notification setting below reads true until a false is stored.
    return getBoolean(SETTINGS_NOTIF_VIBRATE, true);
  }

  public void setNotificationVibrate(final boolean val) {
    setBoolean(SETTINGS_NOTIF_VIBRATE, val);
  }

  public boolean isNotificationRing() {
    return getBoolean(SETTINGS_NOTIF_RING, true);
  }

  public void setNotificationRing(final boolean val) {
    setBoolean(SETTINGS_NOTIF_RING, val);
  }

  public boolean isNotificationLight() {
    return getBoolean(SETTINGS_NOTIF_LIGHT, true);
  }

  public void setNotificationLight(final boolean val) {
    setBoolean(SETTINGS_NOTIF_LIGHT, val);
  }

  public boolean isNotificationDaily() {
    return getBoolean(SETTINGS_NOTIF_DAILY, true);
  }

  public void setNotificationDaily(final boolean val) {
    setBoolean(SETTINGS_NOTIF_DAILY, val);
  }

  public boolean isNotificationEventReminder() {
    return getBoolean(SETTINGS_NOTIF_EVENT_REMINDER, true);
  }

  public void setNotificationEventReminder(final boolean val) {
    setBoolean(SETTINGS_NOTIF_EVENT_REMINDER, val);
  }

  public boolean isNotificationEventInvite() {
    return getBoolean(SETTINGS_NOTIF_EVENT_INVITE, true);
  }

  public void setNotificationEventInvite(final boolean val) {
    setBoolean(SETTINGS_NOTIF_EVENT_INVITE, val);
  }

  public boolean isNotificationFriends() {
    return getBoolean(SETTINGS_NOTIF_FRIENDS, true);
  }

  public void setNotificationFriends(final boolean val) {
    setBoolean(SETTINGS_NOTIF_FRIENDS, val);
  }

  public boolean isNotificationFriendsActivity() {
    return getBoolean(SETTINGS_NOTIF_FRIENDS_ACTIVITY, true);
  }

  public void setNotificationFriendsActivity(final boolean val) {
    setBoolean(SETTINGS_NOTIF_FRIENDS_ACTIVITY, val);
  }

  public boolean isNotificationChat() {
    return getBoolean(SETTINGS_NOTIF_CHAT, true);
  }

  public void setNotificationChat(final boolean val) {
    setBoolean(SETTINGS_NOTIF_CHAT, val);
  }
}
