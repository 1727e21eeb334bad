package com.lorsato.events.model;

import java.util.List;

/**
 * A server category that a user can be interested in and that events are tagged with.
 * Two instances are equal when their keys match.
 */
public class UserInterest {

    public String key;
    public String displayName;
    public String picture;
    public boolean selected;

    public UserInterest(String displayName, String key, String picture) {
        this.displayName = displayName;
        this.key = key;
        this.picture = picture;
    }

    /**
     * The display names joined with ", ".
     */
    public static String collectionToString(List<UserInterest> interests) {
        StringBuilder builder = new StringBuilder();
        if (interests != null) {
            for (UserInterest ui : interests) {
                if (builder.length() > 0) {
                    builder.append(", ");
                }
                builder.append(ui.displayName);
            }
        }
        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof UserInterest))
            return false;
        UserInterest other = (UserInterest) obj;
        return (key == null) ? other.key == null : key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return (key == null) ? 0 : key.hashCode();
    }

    @Override
    public String toString() {
        return "UserInterest [key=" + key + ", displayName=" + displayName + "]";
    }
}
