/*
 * Adds a score, a relation bitmask and a contact name to Person; equality and hashing are
 * inherited, so only userId and name count.
 */
package com.lorsato.events.model;

public class Friend extends Person {

    public Integer score;
    public int relationMask;
    public String contactname;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("Friend [").append(super.toString()).append(", relationMask=").append(relationMask).append(", ");
        if (score != null) {
            builder.append("score=").append(score);
        }
        builder.append("]");
        return builder.toString();
    }
}
