// Stand-in for Google Play services' GoogleSignInClient: the sign-in Intent and sign-out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent i() {
        return new Intent(ACTION_SIGN_IN)
                .putExtra("server_client_id", options.serverClientId)
                .putExtra("request_email", options.requestEmail);
    }

    /**
     * Signs out at once here, where the real client signs out asynchronously.
     */
    public c.b.a.a.i.k<Void> j() {
        GoogleSignIn.last = null;
        return new c.b.a.a.i.k<>(null, null);
    }
}
