/*
 * Notification type codes; EVENT_DETAILS is 0, the value Bundle.getInt returns for absent keys.
 */
package com.lorsato.events.gcm;

public interface NotificationType {

    int NONE = -1;
    int USER_DETAILS = 1;
    int EVENT_DETAILS = 0;
    int FRIEND_DETAILS = 2;
    int DAILY_DIGEST = 5;
    
}
