/*
 * Static helpers that send FlurryEvent names to FlurryAgent. A login always logs HT_LOGIN and adds
 * HT_NEW_USER only for a non-null user flagged isNewUser.
 */
package com.lorsato.events.flurry;

import com.flurry.android.FlurryAgent;
import com.lorsato.events.model.User;

public final class FlurryUtils {
	
	private FlurryUtils(){};
	
	public static void logEvent(FlurryEvent evt, boolean timed) {
		FlurryAgent.logEvent(evt.name(), timed);
	}
	
	public static void logEvent(FlurryEvent evt) {
		FlurryAgent.logEvent(evt.name());
	}
	
	public static void logLoginEvent(User user){
		FlurryUtils.logEvent(FlurryEvent.HT_LOGIN);
		if(user != null && user.isNewUser){
			FlurryUtils.logEvent(FlurryEvent.HT_NEW_USER);
		}
	}
}
