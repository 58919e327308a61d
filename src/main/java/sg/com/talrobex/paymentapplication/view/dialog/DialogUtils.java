/*
 * Shows the outcome of a transaction as an alert with one OK button. showErrMessage passes its
 * title through, while showSuccMessage uses a fixed title and supplies a default text. Both end in
 * show, which skips a missing or finishing activity and otherwise builds the dialog and attaches
 * the caller's dismiss listener.
 */
package sg.com.talrobex.paymentapplication.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * The result dialogs of a transaction.
 */
public class DialogUtils {

    public static void showErrMessage(Activity activity, String title, String message,
                                      DialogInterface.OnDismissListener onDismiss) {
        show(activity, title, message, onDismiss);
    }

    public static void showSuccMessage(Activity activity, String message,
                                       DialogInterface.OnDismissListener onDismiss) {
        // Only a null message becomes the fixed approval text; an empty string is shown as it is.
        show(activity, "Success", message == null ? "Transaction approved" : message, onDismiss);
    }

    private static void show(Activity activity, String title, String message,
                             DialogInterface.OnDismissListener onDismiss) {
        // In this case no dialog is built, so onDismiss is never called and a caller that waits on
        // it gets no callback.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The OK button has no click handler of its own. Pressing it dismisses the dialog, and
        // that dismissal is what reaches onDismiss.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }
}
