/*
 * Shows a full-screen modal with a title, a message and a single centred OK button, using the same
 * nested ConstraintLayout structure and kiosk immersive handling as the two-button dialog.
 * Pressing OK closes the dialog and then runs the callback; nothing else closes it. The overload
 * without a callback forwards to the full one with an empty action.
 */
package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.caltevex.velrabex.R;

/**
 * One-button info dialog: message + OK. Visual style identical to
 * {@link ConfirmDialog}; the button is labelled from translation key
 * {@link ThrMachineInfo#T_BTN_OK}.
 */
public class InfoDialog extends ImmersiveDialog{

    public static Dialog show(Context context, String title, String message) {
        // An empty lambda rather than null, so OK always has an action to run.
        return show(context, title, message, () -> {});
    }

    public static Dialog show(Context context, String title, String message, Runnable onContinue) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so back key and outside touches are ignored and OK is the only way out.
        dialog.setCancelable(false);

        ConstraintLayout rootLayout = new ConstraintLayout(context);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Black with alpha 0x99, the same dimming as the two-button dialog.
        rootLayout.setBackgroundColor(0x99000000);

        ConstraintLayout contentLayout = new ConstraintLayout(context);
        int contentId = View.generateViewId();
        contentLayout.setId(contentId);
        contentLayout.setBackground(ContextCompat.getDrawable(context, R.mipmap.bg_status));
        contentLayout.setPadding(48, 48, 48, 48);
        ConstraintLayout.LayoutParams contentParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        contentParams.setMargins(60, 0, 60, 0);
        // Top and bottom tied to the parent (id 0) centre the panel vertically.
        contentParams.topToTop = 0;
        contentParams.bottomToBottom = 0;
        contentLayout.setLayoutParams(contentParams);

        TextView titleView = new TextView(context);
        int titleId = View.generateViewId();
        titleView.setId(titleId);
        titleView.setText(title);
        titleView.setTextSize(28);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);

        TextView messageView = new TextView(context);
        int messageId = View.generateViewId();
        messageView.setId(messageId);
        messageView.setText(message);
        messageView.setTextSize(20);
        messageView.setTextColor(0xFFFFFFFF);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, 24, 0, 24);

        Button okButton = createDefaultButton(context, ThrMachineInfo.T_BTN_OK);
        // The dialog is dismissed before the callback, so a callback that opens another dialog
        // starts with this one closed.
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (onContinue != null) {
                onContinue.run();
            }
        });

        ConstraintLayout.LayoutParams titleParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        titleParams.topToTop = 0;

        ConstraintLayout.LayoutParams messageParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        messageParams.topToBottom = titleId;

        // Wrap-content width with start and end tied to the parent centres the button horizontally
        // below the message.
        ConstraintLayout.LayoutParams okParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
        );
        okParams.topToBottom = messageId;
        okParams.startToStart = 0;
        okParams.endToEnd = 0;

        contentLayout.addView(titleView, titleParams);
        contentLayout.addView(messageView, messageParams);
        contentLayout.addView(okButton, okParams);

        rootLayout.addView(contentLayout);
        dialog.setContentView(rootLayout);

        // Applied in the show listener and again right after show(), so the bars are hidden
        // whichever of the two runs last.
        dialog.setOnShowListener(d -> applyKioskImmersive(dialog));

        Window window = dialog.getWindow();
        if (window != null) {
            // Full-screen transparent window so only the dimmed root layout is visible.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        dialog.show();
        applyKioskImmersive(dialog);

        return dialog;
    }
}
