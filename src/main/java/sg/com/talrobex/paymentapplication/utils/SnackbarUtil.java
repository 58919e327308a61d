/*
 * Shows the message as a long-duration Snackbar found through the given view.
 */
package sg.com.talrobex.paymentapplication.utils;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarUtil {

    public static void showSnackBar(View view, String message) {
        Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
    }
}
