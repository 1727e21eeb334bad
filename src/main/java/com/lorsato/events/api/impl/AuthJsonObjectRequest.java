/*
 * Only getHeaders differs from JsonObjectRequest: body encoding, reply parsing and delivery to the
 * listeners stay with the base class, and both constructors pass their arguments straight through.
 */
package com.lorsato.events.api.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A JSON object request that carries the session cookie and the app's User-Agent.
 */
public class AuthJsonObjectRequest extends JsonObjectRequest {
    static final String TAG = AuthJsonObjectRequest.class.getSimpleName();

    public AuthJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // Passes the HTTP method through unchanged, unlike the four-argument form, which chooses
        // it from whether jsonRequest is null.
        super(method, url, jsonRequest, listener, errorListener);
    }

    /**
     * GET when jsonRequest is null, POST otherwise.
     */
    public AuthJsonObjectRequest(String url, JSONObject jsonRequest,
                                 Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Volley calls this on each attempt to send, so the headers come from RequestHelper at
        // send time, on a retry too; the copy lets the helpers write into an otherwise immutable
        // map.
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        RequestHelper.addSessionIdCookie(headers);
        RequestHelper.addUserAgent(headers);
        return headers;
    }
}
