/*
 * Generic callback delivering a typed list together with an exception.
 */
package com.lorsato.events.interfaces;

import java.util.List;

public interface ListCallback<T> {
    public void done(List<T> list, Exception error);
}
