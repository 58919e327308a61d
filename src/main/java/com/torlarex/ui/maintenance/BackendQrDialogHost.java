/*
 * Connects backend QR events to a modal dialog on the activity. attach registers the host as a
 * listener. onRequest and onClosed post their work to the main looper, so they can be called from
 * any thread, and there show replaces any open dialog. confirm runs on a worker thread, and only a
 * result other than APPLIED is shown back on the main thread. detach must be called to unregister
 * and drop pending posts.
 */
package com.torlarex.ui.maintenance;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlarex.runtime.BackendQrCodes;
import com.torlarex.runtime.MachineRuntime;

/**
 * Shows a scanned backend QR code to the operator: where it sends the machine, the password to
 * apply it and, with unsent data on the machine, whether to delete it. Confirming applies it (the
 * machine then restarts); cancelling drops it.
 */
public final class BackendQrDialogHost implements BackendQrCodes.Listener {

    private final Activity activity;
    private final BackendQrCodes codes;
    /**
     * Every dialog change goes through this main-looper handler, and detach clears whatever it
     * still has queued.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * At most one dialog exists at a time, and it is only touched on the main thread.
     */
    private AlertDialog dialog;

    private BackendQrDialogHost(Activity activity, BackendQrCodes codes) {
        this.activity = activity;
        this.codes = codes;
    }

    /** Listens for backend QR codes while the activity shows; null without a runtime. */
    public static BackendQrDialogHost attach(Activity activity) {
        MachineRuntime runtime = MachineRuntime.current();
        // No runtime or no QR code source means no host, so callers must handle null.
        if (runtime == null || runtime.backendQrCodes() == null) {
            return null;
        }
        BackendQrDialogHost host = new BackendQrDialogHost(activity, runtime.backendQrCodes());
        host.codes.listen(host);
        return host;
    }

    public void detach() {
        codes.unlisten(this);
        // Removing the queued callbacks stops a pending show from reopening a dialog after detach.
        main.removeCallbacksAndMessages(null);
        dismiss();
    }

    @Override
    public void onRequest(BackendQrCodes.Request request) {
        main.post(() -> show(request));
    }

    @Override
    public void onClosed() {
        main.post(this::dismiss);
    }

    private void show(BackendQrCodes.Request request) {
        // A request that arrives while the activity is finishing is dropped silently.
        if (activity.isFinishing()) {
            return;
        }
        // A newer request replaces the dialog of the older one.
        dismiss();
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(activity);
        text.setText(request.command.target.label + "\nnow: " + (request.inUse == null ? "—" : request.inUse)
                + "\nbuilt with: " + (request.byDefault == null ? "—" : request.byDefault)
                + "\nnext: " + (request.next == null ? "—" : request.next)
                + (request.unsent == null ? "" : "\n" + request.unsent));
        body.addView(text);
        EditText password = new EditText(activity);
        // The password field takes digits only and masks them.
        password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        body.addView(password);
        CheckBox wipe = new CheckBox(activity);
        wipe.setText("delete the unsent local data");
        // The delete option is shown only when the request reports unsent data; otherwise it stays
        // unchecked and delete is false.
        if (request.unsent != null) {
            body.addView(wipe);
        }
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Backend QR code")
                .setView(body)
                .setCancelable(false)
                .setNegativeButton(android.R.string.cancel, (d, which) -> codes.cancel())
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // The views are read on the main thread before the worker starts, since views
                    // must not be touched from other threads.
                    String typedPassword = password.getText().toString();
                    boolean delete = wipe.isChecked();
                    // Applying may restart the machine, so it runs off the main thread.
                    new Thread(() -> {
                        BackendQrCodes.Result result = codes.confirm(typedPassword, delete);
                        main.post(() -> {
                            // A successful apply shows nothing; any other result is shown as its
                            // text.
                            if (result != BackendQrCodes.Result.APPLIED && !activity.isFinishing()) {
                                new AlertDialog.Builder(activity).setMessage(String.valueOf(result))
                                        .setPositiveButton(android.R.string.ok, null).show();
                            }
                        });
                    }, "backend-qr-confirm").start();
                })
                .show();
    }

    private void dismiss() {
        // dialog is null after any dismiss, so a second call does nothing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
