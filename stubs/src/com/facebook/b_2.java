// Stand-in for the Facebook SDK's access token: the logged-in user's id (k()) and the email granted with it.
package com.facebook;

public class b_2 {
    private static b_2 current;
    private final String userId;
    final String email;

    b_2(String userId, String email) {
        this.userId = userId;
        this.email = email;
    }

    public static b_2 c() {
        return current;
    }

    public static void a(b_2 token) {
        current = token;
    }

    public String k() {
        return userId;
    }
}
