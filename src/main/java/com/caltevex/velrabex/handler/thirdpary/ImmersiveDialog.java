/*
 * Shared helpers for code-built kiosk dialogs: a styled button factory, a two-layer rounded button
 * background, and a routine that hides the status and navigation bars on a dialog window.
 * Subclasses call createDefaultButton while building their layout and applyKioskImmersive from the
 * show listener and again right after show.
 */
package com.caltevex.velrabex.handler.thirdpary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.caltevex.velrabex.R;

public class ImmersiveDialog {

    /**
     * The text argument is a translation key resolved through ThrMachineInfo; the generated id
     * lets ConstraintLayout siblings refer to the button before it is added.
     */
    protected static Button createDefaultButton(Context context, String text) {
        Button button = new Button(context);
        button.setId(View.generateViewId());
        button.setText(ThrMachineInfo.getTranslation(text));
        button.setAllCaps(false);
        button.setTextSize(24);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        button.setTextColor(ContextCompat.getColor(context, R.color.tip_text_white));
        button.setBackground(createButtonBackground(context));
        button.setPadding(40, 22, 40, 22);
        return button;
    }
    
    /**
     * Does nothing if the dialog has no window yet; sticky immersive mode lets the bars appear
     * briefly on a swipe and then hide again.
     */
    protected static void applyKioskImmersive(Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        View decorView = window.getDecorView();
        // 设置沉浸式标志
        int flags = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decorView.setSystemUiVisibility(flags);
        // Re-apply the flags while the window is temporarily not focusable, then make it focusable again
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        decorView.setSystemUiVisibility(flags);
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Returns a LayerDrawable whose later layer draws on top of the earlier one.
     */
    protected static Drawable createButtonBackground(Context context) {
        // 底层：按钮底色
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.RECTANGLE);
        background.setColor(ContextCompat.getColor(context, R.color.button_shadow_blue));
        background.setCornerRadius(28f);

        // 上层：增加阴影效果
        GradientDrawable shadowLayer = new GradientDrawable();
        shadowLayer.setShape(GradientDrawable.RECTANGLE);
        shadowLayer.setColor(ContextCompat.getColor(context, R.color.shadow_color));
        shadowLayer.setCornerRadius(24f);
        shadowLayer.setStroke(2, ContextCompat.getColor(context, R.color.button_border_blue));

        Drawable[] layers = {background, shadowLayer};
        LayerDrawable layerDrawable = new LayerDrawable(layers);
        // Layer 0 shrinks by 6 px on every side, while layer 1 fills the full bounds with its 2-px
        // border.
        layerDrawable.setLayerInset(0, 6, 6, 6, 6);
        layerDrawable.setLayerInset(1, 0, 0, 0, 0);

        return layerDrawable;
    }
}
