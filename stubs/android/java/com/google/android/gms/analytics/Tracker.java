// Stand-in for Google Play services analytics: com.google.android.gms.analytics.Tracker (the app sends no hits through it).
package com.google.android.gms.analytics;

public class Tracker {
    Tracker() {
    }
}
