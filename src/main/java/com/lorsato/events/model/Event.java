/*
 * Holds one event as public fields set by other code, plus the logged-in user's own interest and
 * the attendee lists and counts that screens read. Equality, hashing and the comparator's tie
 * check rest on eventId alone, so two events with the same id are equal whatever else differs.
 * setUserInterestStatus copies the user's choice into the self attendee through HTLoginManager.
 * updateOwnAttendance adjusts attendanceCountMap and reads userInterestStatus as the old status,
 * so it has to run before that field changes. The here cutoff, the ordered attendee list and the
 * friend id list are each built once and then reused.
 */
package com.lorsato.events.model;

import com.lorsato.events.login.HTLoginManager;
import com.lorsato.events.util.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Event {

    public static final String TAG = Event.class.getSimpleName();

    public static final String OPEN = "OPEN";
    /**
     * Privacy value that marks an event as private; isPrivate compares privacy against this
     * string.
     */
    public static final String CLOSED = "SECRET";

    public enum DataState {
        EMPTY, PARTIAL, FULL
    }

    public String eventId;
    public String coverSrc;
    public String name;
    public String description;
    public String privacy;
    public String startTimeStr;
    public String endTimeStr;
    // Epoch time in milliseconds
    public Long startTime;
    public Long endTime;
    public String link;
    public Venue venue;
    public Person creator;
    public String picture;
    public String grade;
    public int[] analytics = new int[3];
    public Attendance userAttendanceStatus;
    public List<ImageInfo> images = new ArrayList<ImageInfo>();
    public List<Deal> deals = new ArrayList<Deal>();
    public List<TicketSeller> ticketSellers = new ArrayList<TicketSeller>();
    public Map<String, String> shareMessages = new HashMap<String, String>();
    public Interest userInterestStatus;
    public Long timeStamp;
    public DataState dataState = DataState.EMPTY;
    public Long sortScore;
    public Attendee self = new Attendee();
    /**
     * Attendees grouped by Attendance; getOrderedAttendees reads one list per Attendance value
     * from this map and from otherAttendees.
     */
    public HashMap<Attendance, List<Attendee>> friendAttendees = new HashMap<Attendance, List<Attendee>>();
    public HashMap<Attendance, List<Attendee>> otherAttendees = new HashMap<Attendance, List<Attendee>>();
    public List<Attendee> attendeesList = new ArrayList<>();
    public Set<String> attendeesIds = new HashSet<>();
    public List<Attendee> friends = new ArrayList<>();
    public Map<Attendance, Integer> attendanceCountMap = new HashMap<>();
	public String eventURL;

    public List<String> friendAttendeeIDs = new ArrayList<String>();
    /**
     * -1 means not yet computed; displayHere fills it once from startTime and then reuses it, so a
     * later change to startTime is not seen.
     */
    private long hereCutoff = -1;

    /**
     * Only one of the states can be active at a time so it is safe to do this check
     * @return true if the event is in the given interest state
     */
    public boolean isInterestState(Interest state) {
        return userInterestStatus == state;
    }

    public Interest getUserInterestStatus() {
        return userInterestStatus;
    }

    public void setUserInterestStatus(Interest userInterestStatus) {
        this.userInterestStatus = userInterestStatus;

        if (HTLoginManager.getInstance().getUser() != null) {
            if(self == null){
                self = new Attendee();
            }

            self.userId = HTLoginManager.getInstance().getUser().userId;
            self.name = HTLoginManager.getInstance().getUser().firstName;
            // The user's first name becomes the attendee name; NONE and NOT_INTERESTED both map to
            // NO_STATUS here.
            self.status = userInterestStatus.toAttendance();
        }
    }

    public boolean displayHere() {
        if (hereCutoff == -1) {
            // 7,200,000 ms is two hours: an event starting at 20:00 gives a cutoff of 18:00, and
            // displayHere returns true from then on.
            hereCutoff = startTime - 7200000;
        }
        return System.currentTimeMillis() >= hereCutoff;
    }

    /**
     * Returns the "best" event photo for display.
     * @return URL of photo or null
     */
    public String getEventImageUrl() {
        // coverSrc is preferred over picture when Utils.safeNullCheck accepts it; null comes back
        // only if neither passes.
        if (Utils.safeNullCheck( coverSrc ) ) {
            return coverSrc;
        } else if (Utils.safeNullCheck( picture ) ) {
            return picture;
        }

        return null;
    }

    /**
     * @return true if the event is a secret event
     */
    public boolean isPrivate() {
        return CLOSED.equals(privacy);
    }

    public boolean isHost(){
        // Compares the creator's id with the logged-in user's id; an event with no creator has no
        // host.
        return creator != null && creator.userId.equals( HTLoginManager.getInstance().getUserId() );
    }

    public void updateOwnAttendance(Attendance attendance, boolean status) {
        if( !status ) {
            // Unsetting a status takes one from that status's count.
            attendanceCountMap.put( attendance, attendanceCountMap.get( attendance ) - 1);
        } else {
            // Moving from IN to HERE, for example, takes one from GOING and adds one to HERE.
            attendanceCountMap.put( userInterestStatus.toAttendance(), attendanceCountMap.get( userInterestStatus.toAttendance() ) - 1 ); //Remove previous status
            attendanceCountMap.put( attendance, attendanceCountMap.get( attendance ) + 1); //Add new status
        }
    }

    /**
     * Get an ordered list of attendees in Attendance order, friends ahead of others
     * @return ordered attendees
     */
    public List<Attendee> getOrderedAttendees() {
        if (attendeesList == null) {
            attendeesList = new ArrayList<>();
            // Walking Attendance values backwards, friend lists go in at the front and other lists
            // at the end; with values A then B the result is friends A, friends B, others B,
            // others A.
            for (int i = Attendance.values().length - 1; i >= 0; i--) {
                attendeesList.addAll(0, friendAttendees.get( Attendance.values()[i] ));
                attendeesList.addAll(otherAttendees.get( Attendance.values()[i] ));
            }
        }

        return attendeesList;
    }

    public int getAttendanceCount(Attendance status) {
        Integer count = attendanceCountMap.get( status );

        // A status with no entry counts as zero.
        return count != null ? count.intValue() : 0;
    }

    /**
     * @return the user ids of the friends attending
     */
    public List<String> getFriendIDList() {

        // Built from friends only when the field is null; otherwise the stored list is returned as
        // it stands.
        if(friendAttendeeIDs != null)
            return friendAttendeeIDs;

        friendAttendeeIDs = new ArrayList<>();

        for(Attendee attee :friends){
            friendAttendeeIDs.add(attee.userId);
        }

        return friendAttendeeIDs;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof Event))
            return false;
        Event other = (Event) obj;
        // Two events whose ids are both null are equal.
        if (eventId == null) {
            if (other.eventId != null)
                return false;
        } else if (!eventId.equals(other.eventId))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((eventId == null) ? 0 : eventId.hashCode());
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Event [");
        builder.append("state=").append(dataState).append(", ");
        if (eventId != null) {
            builder.append("eventId=").append(eventId).append(", ");
        }
        if (name != null) {
            builder.append("name=").append(name).append(", ");
        }
        if (startTime != null) {
            builder.append("startTime=").append(startTime).append(", ");
        }
        if (startTimeStr != null) {
            builder.append("startTimeStr=").append(startTimeStr).append(", ");
        }
        if (sortScore != null) {
            builder.append("sortScore=").append(sortScore).append(", ");
        }
        if (creator != null) {
            builder.append("creator=").append(creator).append(", ");
        }
        // Only the number of deals is printed, not their contents.
        if (deals != null) {
            builder.append("deals=").append(deals.size()).append(", ");
        }
        if (venue != null) {
            builder.append("venue=").append(venue).append(", ");
        }
        if (description != null) {
            builder.append("description=").append(description).append(", ");
        }
        builder.append(']');
        return builder.toString();
    }

    public static class EventComparator implements Comparator<Event> {

        @Override
        public int compare(Event lhs, Event rhs) {
            // Null events sort after non-null ones.
            if (rhs == null) {
                return -1;
            }
            if (lhs == null) {
                return 1;
            }
            if (lhs == rhs || lhs.equals(rhs)) {
                return 0;
            }

            // Negated to sort by descending sortScore: scores 9 and 5 put the 9 event first.
            return lhs.sortScore.compareTo(rhs.sortScore) * -1;
        }
    }
}
