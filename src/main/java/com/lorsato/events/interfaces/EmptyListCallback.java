/*
 * Two callbacks, one for an empty list and one for a non-empty list.
 */
package com.lorsato.events.interfaces;

public interface EmptyListCallback {
    public void empty();
    public void notEmpty();
}
