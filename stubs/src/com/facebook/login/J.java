// Stand-in for the Facebook SDK's login manager: logging out drops the current access token.
package com.facebook.login;

public class J {
    private static final J instance = new J();

    public static J a() {
        return instance;
    }

    public void b() {
        com.facebook.b_2.a(null);
    }
}
