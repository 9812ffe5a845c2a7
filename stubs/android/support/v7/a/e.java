package android.support.v7.a;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Stand-in for the obfuscated support-library AlertDialog and its builder (e.a), on the framework
 * AlertDialog. Its buttons dismiss the dialog after calling their listener.
 */
public class e extends AlertDialog {

    e(Context context, int theme) {
        super(context, theme);
    }

    /** The builder; theme 0 means the default alert dialog theme. */
    public static class a {
        private final Context context;
        private final int theme;
        private CharSequence title;
        private CharSequence message;
        private CharSequence positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private CharSequence negativeText;
        private DialogInterface.OnClickListener negativeListener;
        private int iconId;

        public a(Context context) {
            this(context, 0);
        }

        public a(Context context, int theme) {
            this.context = context;
            this.theme = theme;
        }

        /** Title. */
        public a a(int titleId) {
            title = context.getText(titleId);
            return this;
        }

        /** Message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Message. */
        public a b(int messageId) {
            message = context.getText(messageId);
            return this;
        }

        /** Positive button. */
        public a a(int textId, DialogInterface.OnClickListener listener) {
            positiveText = context.getText(textId);
            positiveListener = listener;
            return this;
        }

        /** Negative button. */
        public a b(int textId, DialogInterface.OnClickListener listener) {
            negativeText = context.getText(textId);
            negativeListener = listener;
            return this;
        }

        /** Icon; a later call replaces the earlier one. */
        public a c(int iconId) {
            this.iconId = iconId;
            return this;
        }

        /** create. */
        public e b() {
            e dialog = new e(context, theme);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setIcon(iconId);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
            return dialog;
        }

        /** create, then show. */
        public e c() {
            e dialog = b();
            dialog.show();
            return dialog;
        }
    }
}
