/*
 * Names of analytics events, which FlurryUtils sends using each constant's name().
 */
package com.lorsato.events.flurry;

public enum FlurryEvent {
	HT_LOGIN,
	HT_NEW_USER,
	HT_ACTIVE_USER;
}
