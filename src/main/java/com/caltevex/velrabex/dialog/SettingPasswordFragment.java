/*
 * Shows a numeric keypad that asks for the settings password. On a match with the locally stored
 * password, it opens either the system settings (type 1) or the serial port settings screen (type
 * 0). The static showDialog is the entry point: it closes any earlier instance, builds a new one
 * carrying the type in its arguments, adds it over the activity's content view and keeps it in
 * shownInstance. While the keypad is up, an RxTimer started in onCreateView counts down, each
 * digit or delete press resets it, and onTimeEnd closes the keypad when it runs out. Every close
 * goes through dismissDialog, which stops the timer and clears shownInstance.
 */
package com.caltevex.velrabex.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.caltevex.velrabex.R;
import com.caltevex.velrabex.fragment.SerialPortSettingsActivity;
import com.caltevex.velrabex.manager.LocalConfigManager;

import caltevex.velrabex.base.utils.RxTimer;

public class SettingPasswordFragment extends DialogFragment implements View.OnClickListener, RxTimer.OnTimeCounterListener {
    /**
     * The one keypad currently on screen, shared across calls so that showDialog and dismissDialog
     * can close it from static code; null when none is shown.
     */
    static SettingPasswordFragment shownInstance;
    TextView tvAccount;
    /**
     * Digits typed so far; onClick caps it at 11 characters.
     */
    StringBuilder sbAccount = new StringBuilder();
    TextView tvTimer;
    /**
     * Countdown length handed to RxTimer when the view is built.
     */
    public final long timeLength = 30;
    /**
     * 1 selects the system-settings variant and anything else the serial-port look; it is read
     * from the arguments in onCreateView and defaults to 0.
     */
    private int type = 0;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the type in the fragment arguments rather than a field, so onCreateView can read it
     * back from there.
     */
    public static SettingPasswordFragment newInstance(int type) {
        SettingPasswordFragment fragment = new SettingPasswordFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Without arguments, type keeps its default of 0 and the serial-port variant is built.
        if (getArguments() != null) {
            type = getArguments().getInt("type", 0);
        }

        View view = inflater.inflate(R.layout.dialog_pwd_input, container, false);
        ImageView ivIcon = view.findViewById(R.id.ivIcon);
        LinearLayout layout = view.findViewById(R.id.tvPhoneLogin);
        if (type == 1) {
            layout.setBackgroundResource(R.mipmap.android_settings);
            ivIcon.setVisibility(View.INVISIBLE);
        } else {
            ivIcon.setImageResource(R.mipmap.serial_port);
        }
        tvAccount = view.findViewById(R.id.tvAccount);
        tvAccount.setVisibility(View.VISIBLE);
        TextView tvPassword = view.findViewById(R.id.tvPassword);
        tvPassword.setVisibility(View.GONE);
        tvAccount.setHint(R.string.password);
        tvTimer = view.findViewById(R.id.tvTimer);
        view.findViewById(R.id.ivCancel).setOnClickListener(this);
        view.findViewById(R.id.tv_one).setOnClickListener(this);
        view.findViewById(R.id.tv_two).setOnClickListener(this);
        view.findViewById(R.id.tv_three).setOnClickListener(this);
        view.findViewById(R.id.tv_four).setOnClickListener(this);
        view.findViewById(R.id.tv_five).setOnClickListener(this);
        view.findViewById(R.id.tv_six).setOnClickListener(this);
        view.findViewById(R.id.tv_seven).setOnClickListener(this);
        view.findViewById(R.id.tv_eight).setOnClickListener(this);
        view.findViewById(R.id.tv_nine).setOnClickListener(this);
        view.findViewById(R.id.tv_zero).setOnClickListener(this);
        view.findViewById(R.id.ivDelete).setOnClickListener(this);
        view.findViewById(R.id.tvEnter).setOnClickListener(this);
        // The timer starts with the view, so the countdown runs from the moment the keypad is
        // built; onTimeEnd is called back on this fragment.
        RxTimer.getInstance().start(tvTimer, timeLength, "userPhoneLogin", this);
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

    public static void showDialog(FragmentActivity activity, int type) {
        // Closing the previous keypad first keeps at most one instance referenced by shownInstance
        // and stops its timer before a new one starts.
        dismissDialog();
        FragmentManager manager = activity.getSupportFragmentManager();
        shownInstance = newInstance(type);
        FragmentTransaction ft = manager.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // The fragment is added to the activity's root content container and placed on the back
        // stack; commitAllowingStateLoss lets this run even after the activity has saved its
        // state.
        ft.add(android.R.id.content, shownInstance)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    public static void dismissDialog() {
        if (shownInstance != null) {
            // The timer is stopped before dismissing so it cannot call onTimeEnd on a keypad that
            // is already closed.
            RxTimer.getInstance().stop();
            shownInstance.dismissAllowingStateLoss();
            shownInstance = null;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_one || v.getId() == R.id.tv_two || v.getId() == R.id.tv_three
                || v.getId() == R.id.tv_four || v.getId() == R.id.tv_five || v.getId() == R.id.tv_six
                || v.getId() == R.id.tv_seven || v.getId() == R.id.tv_eight || v.getId() == R.id.tv_nine
                || v.getId() == R.id.tv_zero) {
            // Any key press restarts the countdown, so the keypad only closes after a stretch with
            // no input.
            RxTimer.getInstance().resetCurrentTimer(true);
            if (sbAccount.length() < 11) {
                // v.findViewById with v's own id returns v itself, so the digit appended is the
                // label of the pressed key; for example, pressing the key labelled 7 after "12"
                // gives "127".
                String num = ((TextView) v.findViewById(v.getId())).getText().toString();
                sbAccount.append(num);
                tvAccount.setText(sbAccount.toString());
            }
        } else if (v.getId() == R.id.ivDelete) {
            RxTimer.getInstance().resetCurrentTimer(true);
            if (sbAccount.length() > 0) {
                sbAccount.deleteCharAt(sbAccount.length() - 1);
                tvAccount.setText(sbAccount.toString());
            }
        } else if (v.getId() == R.id.tvEnter) {
            String number = sbAccount.toString();
            // A wrong or empty entry does nothing, and the typed digits stay on screen for
            // correction.
            if (!TextUtils.isEmpty(number) && number.length() > 0&&number.equals(LocalConfigManager.getInstance().getLocalConfigEntity().getSettingsPassword())) {
                // type 1 opens the system settings, type 0 the serial port settings
                if (type == 1) {
                    startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
                } else if(type==0) {
                    startActivity(new Intent(getActivity(), SerialPortSettingsActivity.class));
                    SettingPasswordFragment.dismissDialog();
                }
                SettingPasswordFragment.dismissDialog();
            }
        } else {
            // Any other listened view, which here is ivCancel, closes the keypad.
            SettingPasswordFragment.dismissDialog();
        }
    }


    @Override
    public void onTimeEnd() {
        SettingPasswordFragment.dismissDialog();
    }
}
