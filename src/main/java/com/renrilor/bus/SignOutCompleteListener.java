package com.renrilor.bus;

/**
 * Completion callback of the Google sign-out that LoginActivity starts. onComplete ignores the task and its result.
 */
class SignOutCompleteListener implements c.b.a.a.i.e<Void> {
    final LoginActivity activity;

    SignOutCompleteListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(c.b.a.a.i.k<Void> task) {
    }
}
