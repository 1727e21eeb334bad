package com.lorsato.events.model;

import android.annotation.SuppressLint;

import com.lorsato.events.login.HTLoginManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Each code is a single bit, so a relation bitmap ORs them together; NO_RELATION is 0 and matches
 * no mask.
 */
public enum Relation {
    NO_RELATION( 0 ), FACEBOOK( 1 ), FOLLOWS( 2 ), LEADS( 4 ), FRIENDS( 8 ), REQUESTS( 16 ), INVITES( 32 );

    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Relation> codesMap;

    static {
        codesMap = new HashMap<Integer, Relation>();
        for (Relation r : Relation.values()) {
            codesMap.put( r.getCode(), r );
        }
    }

    /**
     * Accepts single codes only; a combined bitmap such as 9 throws.
     */
    public static Relation toRelation( int code ) {
        Relation result = codesMap.get( code );
        if (result == null) {
            throw new IllegalArgumentException("Invalid code [" + code + "]");
        }

        return result;
    }

    /**
     * Priority is FRIENDS, FOLLOWS, FACEBOOK, LEADS; REQUESTS and INVITES are ignored. Bitmap 13
     * (8|4|1) gives FRIENDS, 5 (4|1) gives FACEBOOK, and zero or negative gives NO_RELATION.
     */
    public static Relation highestConfirmedRelation( int bitmap ) {
        if( bitmap > 0 ) {
            if( ( FRIENDS.getMask() & bitmap ) > 0 ) {
                return FRIENDS;
            } else if ( ( FOLLOWS.getMask() & bitmap ) > 0 ) {
                return FOLLOWS;
            } else if ( ( FACEBOOK.getMask() & bitmap ) > 0 ) {
                return FACEBOOK;
            } else if ( ( LEADS.getMask() & bitmap ) > 0 ) {
                return LEADS;
            }
        }

        return NO_RELATION;
    }

    private final Integer code;

    private Relation( int code ) {
        this.code = code;
    }

    public Integer getCode() {
        return code;
    }

    /**
     * Mask and code are the same value.
     */
    public int getMask() {
        return code;
    }



    /**
     * @param attendee To check if a person is a friend
     * @return true if the attendee is a friend, follower, facebook friend or the current user
     */
    public static boolean isFriendOrSelf( Attendee attendee ) {
        // A null userId gives false. Otherwise the self check runs whenever the relation test
        // fails, so the current user counts even with mask 0.
        return attendee != null && attendee.userId != null && (
                        ( attendee.relationMask & ( FRIENDS.getMask() | FOLLOWS.getMask() | FACEBOOK.getMask() ) ) > 0 ||
                        Relation.isSelf( attendee.userId )
        );
    }

    public static boolean isFriendOrSelf( User user ) {
        return ( user.relation & ( FRIENDS.getMask() | FOLLOWS.getMask() | FACEBOOK.getMask() ) ) > 0 ||
                Relation.isSelf( user.userId );
    }

    /**
     * Case-insensitive match against the logged-in user; with nobody logged in, always false.
     */
    public static boolean isSelf( String userId ) {
        User user = HTLoginManager.getInstance().getUser();
        if(user == null){
            return false;
        }else {
            return userId.equalsIgnoreCase(user.userId);
        }
    }

    /**
     * @param userId id of the person, must not be null
     * @param relationBitmap Facebook = 1, Follows = 2, Leads = 4, Friends = 8, FriendRequests = 16
     * @return true if the person is a friend, a facebook friend or followed by the user
     */
    public static boolean isFriendOrFollower(String userId, int relationBitmap) {
        // LEADS, REQUESTS or INVITES alone do not count, and a null userId always gives false.
        return userId != null && ((FRIENDS.getMask() | FOLLOWS.getMask() | FACEBOOK.getMask()) & relationBitmap) > 0;
    }

    public static boolean isFriendOrFollower( Attendee attendee ) {
        return isFriendOrFollower( attendee.userId, attendee.relationMask );
    }

    public static boolean isFriendRequested( int relationBitmap ) {
        return ( REQUESTS.getMask() & relationBitmap ) > 0;
    }

    public static boolean isFriendInviting( int relationBitmap ) {
        return ( INVITES.getMask() & relationBitmap ) > 0;
    }

    /**
     * Unlike isFriendOrSelf, follows do not count and the current user is excluded.
     */
    public static boolean isStrictlyFriend( Attendee attendee ) {
        return isFacebookOrHTFriend(attendee.userId, attendee.relationMask);
    }
    /**
     * @return true if the person is a facebook friend or an lorsato friend and not the current user
     */
    public static boolean isFacebookOrHTFriend( String userId, int relationBitmap ) {
        return ( ( FRIENDS.getMask() | FACEBOOK.getMask() ) & relationBitmap ) > 0 && !isSelf( userId );
    }

    public static boolean isFollowing( Attendee attendee ) {
        return isFollowing( attendee.relationMask );
    }

    public static boolean isFollowing( int relationBitmap ) {
        return ( FOLLOWS.getMask() & relationBitmap ) > 0;
    }

    public static boolean isLeading( int relationBitmap ) {
        return ( LEADS.getMask() & relationBitmap ) > 0;
    }

    public static boolean isStrictlyFriend( User user ) {
        return isStrictlyFriend(user.relation);
    }

    /**
     * This int form does not exclude the current user, unlike isFacebookOrHTFriend.
     */
    public static boolean isStrictlyFriend( int relation ) {
        return ( ( FRIENDS.getMask() | FACEBOOK.getMask() ) & relation ) > 0;
    }

    public static boolean isStrictlyFBFriend( User user ) {
        return isStrictlyFBFriend(user.relation);
    }

    public static boolean isStrictlyFBFriend( int relation ) {
        return (FACEBOOK.getMask() & relation) > 0;
    }

    public static boolean isStrictlyHTFriend( User user ) {
        return isStrictlyHTFriend(user.relation);
    }

    public static boolean isStrictlyHTFriend( int relation ) {
        return (FRIENDS.getMask() & relation) > 0;
    }

    public static boolean isStrictlyFollowing( User user ) {
        return isFollowing( user.relation );
    }


}
