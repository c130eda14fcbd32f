// Stand-in for AppCompat's AlertDialog: the framework's AlertDialog, filled in by a Builder with the called setters.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) { super(context); }

    public static class Builder {
        private final AlertDialog dialog;

        /**
         * Every a() returns this one dialog, while AppCompat's Builder makes a fresh dialog on
         * each create.
         */
        public Builder(Context context) { dialog = new AlertDialog(context); }

        public Builder a(CharSequence message) { dialog.setMessage(message); return this; }

        public Builder a(boolean cancelable) { dialog.setCancelable(cancelable); return this; }

        public Builder b(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, text, listener);
            return this;
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, text, listener);
            return this;
        }

        public AlertDialog a() { return dialog; }
    }
}
