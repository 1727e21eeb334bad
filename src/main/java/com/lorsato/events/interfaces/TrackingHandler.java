/*
 * Packs an object of type T into a JSONObject, possibly throwing JSONException.
 */
package com.lorsato.events.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface TrackingHandler<T> {
    public JSONObject pack(T object) throws JSONException;
}
