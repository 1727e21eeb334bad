package com.lorsato.events.api.impl;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.lorsato.events.login.HTLoginManager;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The /authenticate request. It sends the app's User-Agent and keeps the session id that the
 * reply sets in its "s" cookie. A null body sends no body at all.
 */
public class HTJsonObjectRequest extends JsonObjectRequest {

    public HTJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        RequestHelper.addUserAgent(headers);
        return headers;
    }

    /**
     * Runs on a network thread, before the reply is handed to the listener.
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        if (response.headers != null) {
            String sessionId = RequestHelper.getSessionCookie(response.headers);
            if (sessionId != null) {
                HTLoginManager.getInstance().setHTSessionId(sessionId);
            }
        }
        return super.parseNetworkResponse(response);
    }
}
