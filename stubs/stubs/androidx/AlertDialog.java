package stubs.androidx;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for androidx's AlertDialog and its Builder under the short member names that
 * BrowserFragment calls (a shrinker gave them); each hands on to the real androidx member.
 */
public class AlertDialog {

    private final androidx.appcompat.app.AlertDialog dialog;

    private AlertDialog(androidx.appcompat.app.AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public static class Builder extends androidx.appcompat.app.AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }

        public Builder a(int iconId) {
            setIcon(iconId);
            return this;
        }

        public Builder b(int messageId) {
            setMessage(messageId);
            return this;
        }

        public Builder b(CharSequence title) {
            setTitle(title);
            return this;
        }

        public Builder a(CharSequence message) {
            setMessage(message);
            return this;
        }

        public Builder a(boolean cancelable) {
            setCancelable(cancelable);
            return this;
        }

        public Builder a(int textId, DialogInterface.OnClickListener listener) {
            setPositiveButton(textId, listener);
            return this;
        }

        public Builder a(CharSequence text, DialogInterface.OnClickListener listener) {
            setPositiveButton(text, listener);
            return this;
        }

        public AlertDialog a() {
            return new AlertDialog(create());
        }
    }
}
