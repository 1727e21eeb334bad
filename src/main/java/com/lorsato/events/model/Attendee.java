/*
 * Extends Person with an attendance status, a relation bit mask and a membership number, and
 * supplies a comparator that ranks attendees for display.
 */
package com.lorsato.events.model;

import java.util.Comparator;

public class Attendee extends Person {
    public Attendance status;
    public int relationMask;
    public int membership;

    /**
     * Puts the attendee with the higher relation code first. When both masks resolve to the same
     * Relation, it falls back to status codes, higher first, so GOING (50) comes before MAYBE
     * (40).
     */
    public static final Comparator<Attendee> COMPARE_BY_FRIENDS_AND_ATTENDANCE = new Comparator<Attendee>() {
        @Override
        public int compare(Attendee lhs, Attendee rhs) {

            // Compare by relationship
            Relation rel1 = Relation.highestConfirmedRelation(lhs.relationMask);
            Relation rel2 = Relation.highestConfirmedRelation(rhs.relationMask);

            // Higher relation first; within one relation, higher status first.
            if (rel1 == rel2) {
                return rhs.status.getStatus().compareTo(lhs.status.getStatus());
            } else {
                return rel2.getCode().compareTo(rel1.getCode());
            }
        }
    };

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Attendee [").append(super.toString()).append(", ");
        if (status != null) {
            sb.append("status=").append(status).append(", ");
        }
        sb.append("relationMask=").append(relationMask).append(", membership=")
                .append(membership).append("]");
        return sb.toString();
    }

    /**
     * Returns true for every status from INVITED upward (INVITED, INTERESTED, MAYBE, GOING and
     * HERE) and false for NOT_GOING and NO_STATUS.
     */
    public boolean isInvited() {
        return switch (status) {
            case GOING -> true;
            case HERE -> true;
            case INTERESTED -> true;
            case INVITED -> true;
            case MAYBE -> true;
            case NOT_GOING -> false;
            case NO_STATUS -> false;
            default -> throw new UnsupportedOperationException("You have an new unhandled status literal:" + status);
        };
    }
}
