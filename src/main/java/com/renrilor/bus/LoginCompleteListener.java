package com.renrilor.bus;

/**
 * Completion callback held by LoginActivity. onComplete ignores the task and its result.
 */
class LoginCompleteListener implements c.b.a.a.i.e<Void> {
    final LoginActivity activity;

    LoginCompleteListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(c.b.a.a.i.k<Void> task) {
    }
}
