/*
 * Maps attendance states to integer codes in steps of 10, from NO_STATUS at 0 up to HERE at 60,
 * and back again through a lookup table filled once when the enum loads.
 */
package com.lorsato.events.model;

import android.annotation.SuppressLint;

import java.util.HashMap;
import java.util.Map;

/**
 * Attendance enum
 *
 */
public enum Attendance {
    NO_STATUS(0), NOT_GOING(10), INVITED(20), INTERESTED(30), MAYBE(40), GOING(50), HERE(60);
    @SuppressLint("UseSparseArrays")
    private static final Map<Integer, Attendance> statuses = new HashMap<Integer, Attendance>();

    static {
        for (Attendance status : values()) {
            statuses.put(Integer.valueOf(status.getStatus()), status);
        }
    }

    private final Integer status;

    private Attendance(int status) {
        this.status = Integer.valueOf(status);
    }

    /**
     * Any code not in the table, such as 25, throws IllegalArgumentException rather than returning
     * null.
     */
    public static Attendance toAttendance(int status) {
        Attendance attendance = statuses.get(status);
        if (attendance == null) {
            throw new IllegalArgumentException("Invalid code [" + status + "]");
        }
        return attendance;
    }

    public Integer getStatus() {
        return status;
    }
}
