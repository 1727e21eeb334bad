/*
 * Builds a Volley GET whose reply JsonArrayRequest parses into a JSON array; only the headers
 * differ from the base request.
 */
package com.lorsato.events.api.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;

import org.json.JSONArray;

import java.util.HashMap;
import java.util.Map;

/**
 * A GET for a JSON array that carries the session cookie and the app's User-Agent.
 */
public class AuthJsonArrayRequest extends JsonArrayRequest {

    public AuthJsonArrayRequest(String url, Response.Listener<JSONArray> listener,
                                Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley's base getHeaders returns an empty immutable map, so the headers are copied into
        // a new HashMap before the helpers add to it.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        RequestHelper.addSessionIdCookie(headers);
        RequestHelper.addUserAgent(headers);
        return headers;
    }
}
