/*
 * Callers call init before doCommConnect, because EcrService needs the activity to reach the
 * terminal library.
 */
package sg.com.talrobex.paymentapplication.service;

import android.app.Activity;

/**
 * The ECR service the application holds: bound to the current activity, and connecting or
 * disconnecting the terminal link.
 */
public interface IServer {

    void init(Activity activity);

    void doCommConnect(boolean connect);
}
