/*
 * Builds a blocking wait dialog in code, with no layout XML. A root layout fills the window and
 * tints it. A card, centred vertically, stacks the title, the message and a spinning progress bar
 * through constraints that refer to the views' generated IDs. The window is stretched to full
 * screen and given a transparent background so only the root's tint shows. Kiosk immersive mode
 * from the parent class is applied on show, and the caller must dismiss the dialog.
 */
package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.caltevex.velrabex.R;

public class WaitDialog extends ImmersiveDialog {
    /**
     * Shows a full-screen modal wait dialog with the provided title and
     * message, back-button disabled, backed by a translucent black overlay.
     *
     * @param context activity context used to build and display the dialog.
     * @param title   bold heading text shown inside the card.
     * @param message secondary descriptive text shown below the heading.
     * @return the displayed {@link Dialog}; dismiss it when the wait is over.
     */
    public static Dialog show(Context context, String title, String message) {
        Dialog dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView, which happens further
        // down; Android rejects feature requests made after content is added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With cancelable off, neither the back key nor a touch outside the card can close the
        // dialog, so the returned dialog can only be closed by a dismiss call.
        dialog.setCancelable(false);

        ConstraintLayout root = new ConstraintLayout(context);
        ViewGroup.LayoutParams rootLp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        root.setLayoutParams(rootLp);
        // ARGB value: an alpha of 0x99 is 153 of 255, about 60% opaque black over whatever lies
        // beneath.
        root.setBackgroundColor(0x99000000);

        ConstraintLayout card = new ConstraintLayout(context);
        // Generated IDs give the constraints something to point at; msgLp and pbLp below refer to
        // the title and message IDs.
        card.setId(View.generateViewId());
        card.setBackground(ContextCompat.getDrawable(context, R.mipmap.bg_status));
        // Padding, margins and the spinner's top margin are raw pixels, not dp, so their visible
        // size changes with screen density.
        card.setPadding(48, 48, 48, 48);
        ConstraintLayout.LayoutParams cardLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        cardLp.setMargins(60, 0, 60, 0);
        // Tying both the top and the bottom to the parent centres the card vertically, while its
        // width fills the root minus 60 px on each side.
        cardLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        cardLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
        card.setLayoutParams(cardLp);

        TextView tvTitle = new TextView(context);
        tvTitle.setId(View.generateViewId());
        tvTitle.setText(title);
        tvTitle.setTextSize(28);
        tvTitle.setTextColor(Color.WHITE);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setGravity(Gravity.CENTER);

        TextView tvMessage = new TextView(context);
        tvMessage.setId(View.generateViewId());
        tvMessage.setText(message);
        tvMessage.setTextSize(20);
        tvMessage.setTextColor(Color.WHITE);
        tvMessage.setGravity(Gravity.CENTER);
        tvMessage.setPadding(0, 24, 0, 24);

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        progressBar.setId(View.generateViewId());
        progressBar.setIndeterminate(true);
        progressBar.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(context, R.color.button_border_blue), PorterDuff.Mode.SRC_IN);

        ConstraintLayout.LayoutParams titleLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        titleLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;

        ConstraintLayout.LayoutParams msgLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        // The message sits under the title by ID, so the title must have its ID before this line
        // runs.
        msgLp.topToBottom = tvTitle.getId();

        ConstraintLayout.LayoutParams pbLp = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        pbLp.topToBottom = tvMessage.getId();
        // Tying both start and end to the parent centres the wrap-content spinner horizontally
        // under the message.
        pbLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        pbLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        pbLp.topMargin = 16;

        card.addView(tvTitle, titleLp);
        card.addView(tvMessage, msgLp);
        card.addView(progressBar, pbLp);

        root.addView(card);

        dialog.setContentView(root);

        Window window = dialog.getWindow();
        // getWindow can return null, so the sizing and background steps are guarded.
        if (window != null) {
            window.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // A transparent window background keeps the dialog's default frame from showing,
            // leaving the root's tint as the only backdrop.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Re-apply immersive mode every time the dialog is shown.
        dialog.setOnShowListener(dialogInterface -> applyKioskImmersive(dialog));

        dialog.show();
        // Immersive mode is applied straight after show as well as from the show listener
        // registered above.
        applyKioskImmersive(dialog);
        return dialog;
    }



}
