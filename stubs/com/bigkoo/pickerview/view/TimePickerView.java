// Stand-in for com.contrarywind:Android-PickerView 4.1.x (not served): a date picker shown in a dialog
// (android.widget.DatePicker); confirming reports the picked date to the OnTimeSelectListener.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class TimePickerView {

    private final Dialog dialog;
    private final LinearLayout container;

    /**
     * isDialog, textColor and textSize are unused: this is always a Dialog, so getDialog never
     * returns null, unlike the library, which makes a dialog only when isDialog is set.
     */
    public TimePickerView(Context context, OnTimeSelectListener listener, boolean isDialog, boolean outSideCancelable,
                          int bgColor, int textColor, int textSize) {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(bgColor);
        container.setGravity(Gravity.CENTER);
        DatePicker datePicker = new DatePicker(context);
        Button confirm = new Button(context);
        confirm.setText(android.R.string.ok);
        container.addView(datePicker);
        container.addView(confirm);
        FrameLayout root = new FrameLayout(context);
        root.addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        dialog = new Dialog(context);
        dialog.setContentView(root);
        dialog.setCancelable(outSideCancelable);
        confirm.setOnClickListener(v -> {
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
            listener.onTimeSelect(calendar.getTime(), v);
            dialog.dismiss();
        });
    }

    public Dialog getDialog() {
        return dialog;
    }

    public ViewGroup getDialogContainerLayout() {
        return container;
    }

    public void show() {
        dialog.show();
    }
}
