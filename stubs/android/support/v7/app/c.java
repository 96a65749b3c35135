package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in (stubs/): the support library's alert dialog under the shrunk name "c" that the screen
 * calls, which no served package has. It hands on to the framework's AlertDialog. The builder is
 * "c.a": its field a holds the context (a.a) and the title (a.f).
 */
public class c extends AlertDialog {

    protected c(Context context) {
        super(context);
    }

    /** What the builder collects: the context and the title. */
    public static class Params {
        public final Context a;
        public CharSequence f;

        Params(Context context) {
            a = context;
        }
    }

    /** The dialog builder. */
    public static class a {
        public final Params a;
        private View view;
        private CharSequence message;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnCancelListener cancelListener;

        public a(Context context) {
            a = new Params(context);
        }

        /** Sets the content view. */
        public a a(View view) {
            this.view = view;
            return this;
        }

        /** Sets the message. */
        public a b(CharSequence message) {
            this.message = message;
            return this;
        }

        /** Adds the positive (OK) button. */
        public a a(DialogInterface.OnClickListener listener) {
            positiveListener = listener;
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public a b(DialogInterface.OnClickListener listener) {
            negativeListener = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        /** Creates the dialog. */
        public c a() {
            c dialog = new c(a.a);
            if (a.f != null) {
                dialog.setTitle(a.f);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (message != null) {
                dialog.setMessage(message);
            }
            if (positiveListener != null) {
                dialog.setButton(BUTTON_POSITIVE, a.a.getText(android.R.string.ok), positiveListener);
            }
            if (negativeListener != null) {
                dialog.setButton(BUTTON_NEGATIVE, a.a.getText(android.R.string.cancel), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            return dialog;
        }
    }
}
