/*
 * Shows a QR code login prompt that closes when the cancel icon is pressed or automatically after
 * 15 seconds. The prompt text is replaced with the configured string when one is set. showDialog
 * and dismissDialog keep at most one instance in the static shownInstance, and the delayed close
 * only acts while its own instance is still the one tracked.
 */
package com.caltevex.velrabex.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.handler.AppConfigHandler;

public class UserQrCodeFragment extends DialogFragment implements View.OnClickListener {
    /**
     * The tracked visible instance; null once dismissed.
     */
    static UserQrCodeFragment shownInstance;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static UserQrCodeFragment newInstance() {
        return new UserQrCodeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_qrcode_login, container, false);
        TextView tvQrCodeLogin = view.findViewById(R.id.tvQrCodeLogin);
        // Empty or null configuration text leaves the layout's default prompt in place.
        if (!TextUtils.isEmpty(AppConfigHandler.getInstance().getQrLoginStr())) {
            tvQrCodeLogin.setText(AppConfigHandler.getInstance().getQrLoginStr());
        }
        ImageView iv = view.findViewById(R.id.ivCancel);
        iv.setOnClickListener(this);
        // Close automatically after 15 seconds
        iv.postDelayed(() -> {
            // A callback left over from a replaced dialog must not close its successor; for
            // example, if A is shown, then B replaces it at 10 s, A's callback at 15 s sees B as
            // shownInstance and does nothing.
            if (shownInstance == this) {
                dismissDialog();
            }
        }, 15000);
        view.requestFocus();
        view.setClickable(true);
        return view;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public static void showDialog(FragmentActivity activity) {
        // Closes any earlier instance before showing a new one, so only the newest dialog is
        // tracked.
        dismissDialog();
        FragmentManager manager = activity.getSupportFragmentManager();
        shownInstance = newInstance();
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Adds the fragment into the activity's content container with a back stack entry,
        // allowing the commit even after state has been saved.
        ft.add(android.R.id.content, shownInstance)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public static void dismissDialog() {
        if (shownInstance != null) {
            shownInstance.dismissAllowingStateLoss();
            // Clearing the reference makes repeated dismiss calls harmless and makes the pending
            // auto-close check fail.
            shownInstance = null;
        }
    }

    @Override
    public void onClick(View v) {
        // The cancel icon is the only view wired to this listener, so any click closes the dialog.
        UserQrCodeFragment.dismissDialog();
    }


}
