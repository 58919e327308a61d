/*
 * Shows a QR code encoding the device MAC address behind an "IMEI:" prefix, with a cancel button
 * and a 15-second automatic close. The static shownInstance field ties everything together:
 * showDialog records the new fragment there, and dismissDialog, the cancel click and the delayed
 * close all act only through it. showDialog first dismisses any earlier instance, then adds a
 * fresh fragment over android.R.id.content with a back-stack entry, so at most one copy is tracked
 * at a time.
 */
package com.caltevex.velrabex.dialog;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caltevex.velrabex.R;

import caltevex.velrabex.base.common.Constants;
import caltevex.velrabex.base.utils.QrCodeUtil;

public class MachineCodeFragment extends DialogFragment implements View.OnClickListener {

    /**
     * The copy currently on screen, or null; it is set only by showDialog and cleared only by
     * dismissDialog.
     */
    static MachineCodeFragment shownInstance;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static MachineCodeFragment newInstance() {
        return new MachineCodeFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_machine_code, container, false);
        ImageView ivCode = view.findViewById(R.id.ivMachineCode);
        // The payload is the literal prefix "IMEI:" followed by the stored MAC address, rendered
        // with a size argument of 400.
        Bitmap bitmap = QrCodeUtil.createQRCode("IMEI:" + Constants.MAC_ADDRESS, 400);
        ivCode.setImageBitmap(bitmap);

        view.findViewById(R.id.ivCancel).setOnClickListener(this);
        // Closes the dialog on its own after 15 seconds; if this instance was already dismissed or
        // replaced, the call does nothing.
        ivCode.postDelayed(() -> {
            if (shownInstance == this) {
                dismissDialog();
            }
        }, 15000);
        view.requestFocus();
        // A clickable root consumes taps that land on empty parts of the panel, so they do not
        // reach views underneath in the content container.
        view.setClickable(true);
        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public static void showDialog(FragmentActivity activity) {
        // Removing the previous instance first means a second call never leaves an untracked copy
        // on screen.
        dismissDialog();
        FragmentManager fm = activity.getSupportFragmentManager();
        shownInstance = MachineCodeFragment.newInstance();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.add(android.R.id.content, shownInstance)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public static void dismissDialog() {
        if (shownInstance != null) {
            shownInstance.dismissAllowingStateLoss();
            // Clearing the field makes repeated calls, and the pending 15-second close, do
            // nothing.
            shownInstance = null;
        }
    }

    @Override
    public void onClick(View v) {
        dismissDialog();
    }
}
