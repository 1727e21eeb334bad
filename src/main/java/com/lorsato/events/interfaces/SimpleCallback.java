/*
 * Single no-argument action the implementer runs when invoked.
 */
package com.lorsato.events.interfaces;

public interface SimpleCallback {
    public void action();
}
