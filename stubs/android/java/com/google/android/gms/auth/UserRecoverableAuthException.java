// Stand-in for Google Play services auth: com.google.android.gms.auth.UserRecoverableAuthException (a token request
// that needs the user's consent first; the stand-in GoogleAuthUtil never needs it).
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends Exception {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent;
    }
}
