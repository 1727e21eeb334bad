// Stand-in for Google Play services: com.google.android.gms.common.api.Status (outcome of a call; the stand-in's always succeed).
package com.google.android.gms.common.api;

public final class Status {
    final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }
}
