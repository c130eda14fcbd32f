// Stand-in for the Facebook SDK's LoginResult: the access token (a()) of a login.
package com.facebook.login;

import com.facebook.b_2;

public class LoginResult {
    private final b_2 token;

    public LoginResult(b_2 token) {
        this.token = token;
    }

    public b_2 a() {
        return token;
    }
}
