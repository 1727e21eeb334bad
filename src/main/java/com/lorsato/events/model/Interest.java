/*
 * Gives each interest level a fixed integer code with lookup both ways, converts a level to an
 * Attendance value and supplies a display label for it. The static block fills the code map after
 * every constant exists, so toInterest works from first use.
 */
package com.lorsato.events.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

public enum Interest {
    NONE(0), NOT_INTERESTED(5), INTERESTED(45), IN(55), HERE(65);

    public enum State {
        NEGATIVE, POSITIVE
    }

    private final Integer status;

    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Interest> statuses;

    static {
        statuses = new HashMap<Integer, Interest>();
        for (Interest val : Interest.values()) {
            statuses.put(val.getStatus(), val);
        }
    }

    private Interest(int status) {
        this.status = status;
    }

    public static Interest toInterest(int status) {
        Interest result = statuses.get( status );
        if (result == null) {
            // A code outside 0, 5, 45, 55 and 65, such as 10, throws instead of returning null.
            throw new IllegalArgumentException("Invalid code [" + status + "]");
        }

        return result;
    }

    public Integer getStatus() {
        return status;
    }

    public Attendance toAttendance() {
        Attendance attendance;

        switch( this ) {
        case HERE:
        	attendance = Attendance.HERE;
            break;
        case IN:
            // IN maps to going.
            attendance = Attendance.GOING;
            break;
        case INTERESTED:
            attendance = Attendance.INTERESTED;
            break;
        // Both no-interest levels share NO_STATUS, so the Attendance value cannot tell them apart.
        case NONE:
        case NOT_INTERESTED:
        default:
            attendance = Attendance.NO_STATUS;
        }

        return attendance;
    }

    @Override
    public String toString() {
    	String s;
        switch (this) {
        case IN:
        	s = "I'm In";
            break;
        case HERE:
        	s = "Here";
        	break;
        case INTERESTED:
        	s = "Interested";
            break;
        case NOT_INTERESTED:
        	s = "Not Interested";
            break;
        case NONE:
        default:
        	s = "None";
            break;
        }

        return s;
    }
}
