/*
 * Lets a StringRequest send a JSON body: getBodyContentType and getBody take the place of the base
 * class's parameter-based body, while the reply is still handed over as a plain string.
 */
package com.lorsato.events.api.impl;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A request whose reply is read as a string. It carries the session cookie and the app's
 * User-Agent, and sends its JSON body, if any, as UTF-8.
 */
public class AuthStringRequest extends StringRequest {
    private static final String TAG = AuthStringRequest.class.getSimpleName();
    /**
     * Used both in the Content-Type value and to encode the body, so the declared charset and the
     * actual one stay the same.
     */
    private static final String PROTOCOL_CHARSET = "utf-8";

    /**
     * Null means no body; the object is kept as it is and turned into text only when Volley asks
     * for the body.
     */
    private final JSONObject body;

    public AuthStringRequest(int method, String url, JSONObject body,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.body = body;
    }

    public AuthStringRequest(int method, String url,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Delegates with a null body, so getBody returns null for requests made this way.
        this(method, url, null, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>(super.getHeaders());
        RequestHelper.addSessionIdCookie(headers);
        RequestHelper.addUserAgent(headers);
        return headers;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=" + PROTOCOL_CHARSET;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body == null) {
            return null;
        }
        try {
            // toString gives compact JSON text, so {"a":1} becomes the 7 bytes of that text.
            return body.toString().getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            // An encoding failure is logged, and the request then goes out without a body instead
            // of throwing.
            Log.e(TAG, "Could not encode the request body", e);
            return null;
        }
    }
}
