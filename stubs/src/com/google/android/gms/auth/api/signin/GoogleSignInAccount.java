// Stand-in for Google Play services' GoogleSignInAccount: the signed-in user's id and email (c()).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String id, email;

    public GoogleSignInAccount(String id, String email) {
        this.id = id;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String c() {
        return email;
    }
}
