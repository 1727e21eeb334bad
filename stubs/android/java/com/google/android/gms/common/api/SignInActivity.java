// Stand-in for the Google Play services sign-in screen (account choice and consent) that a SIGN_IN_REQUIRED
// ConnectionResult resolves to. It asks nothing: it records the stand-in account as signed in and returns RESULT_OK.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.os.Bundle;

public class SignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleApiClient.signedIn = true;
        setResult(RESULT_OK);
        finish();
    }
}
