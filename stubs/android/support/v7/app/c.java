/*
 * Stand-in for the support library's alert dialog and its builder under the shrunk names the app's
 * code calls (c, c.a); no package serves those names. It hands each call on to the real
 * android.support.v7.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {

    /** The builder's parameters: {@code a} is the context, {@code f} the title. */
    public static class Params {
        public final Context a;
        public CharSequence f;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnClickListener negative;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    public static class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** Message. */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** Content view. */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** Positive button (OK). */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** Negative button (Cancel). */
        public a b(DialogInterface.OnClickListener listener) {
            a.negative = listener;
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** Creates the dialog. */
        public Dialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a);
            builder.setTitle(a.f);
            builder.setMessage(a.message);
            builder.setView(a.view);
            if (a.positive != null) {
                builder.setPositiveButton(android.R.string.ok, a.positive);
            }
            if (a.negative != null) {
                builder.setNegativeButton(android.R.string.cancel, a.negative);
            }
            builder.setOnCancelListener(a.cancel);
            return builder.create();
        }
    }
}
