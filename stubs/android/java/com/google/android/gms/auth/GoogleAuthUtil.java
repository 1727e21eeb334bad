// Stand-in for Google Play services auth: com.google.android.gms.auth.GoogleAuthUtil. The token (here a one-time
// server auth code) is made locally from the account name.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope, Bundle extras)
            throws IOException {
        return "stand-in-code:" + accountName;
    }
}
