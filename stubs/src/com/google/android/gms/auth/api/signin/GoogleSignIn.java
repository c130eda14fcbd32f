// Stand-in for Google Play services' GoogleSignIn: reads the sign-in result Intent (extras "id", "email", "status").
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount last;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return last;
    }

    // An account when the result carries an "id", else a failure with the result's "status" (12501: cancelled).
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data != null && data.getStringExtra("id") != null) {
            last = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"));
            return new Task<>(last, null);
        }
        int code = data != null ? data.getIntExtra("status", 12501) : 12501;
        String message = data != null ? data.getStringExtra("status_message") : null;
        return new Task<>(null, new ApiException(new Status(code, message)));
    }
}
