// Stand-in for com.contrarywind:Android-PickerView 4.1.x (not served): collects the picker options the
// project sets and builds a TimePickerView.
package com.bigkoo.pickerview.builder;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

public class TimePickerBuilder {

    final Context context;
    final OnTimeSelectListener listener;
    boolean[] type = new boolean[]{true, true, true, false, false, false};
    boolean isDialog;
    boolean outSideCancelable = true;
    int bgColor = 0xFFFFFFFF;
    int textColorCenter = 0xFF2A2A2A;
    int textColorOut = 0xFFA8A8A8;
    int contentTextSize = 18;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public TimePickerBuilder setType(boolean[] type) { this.type = type; return this; }
    public TimePickerBuilder isDialog(boolean isDialog) { this.isDialog = isDialog; return this; }
    public TimePickerBuilder setItemVisibleCount(int count) { return this; }
    public TimePickerBuilder setContentTextSize(int textSize) { this.contentTextSize = textSize; return this; }
    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) { return this; }
    public TimePickerBuilder setBgColor(int color) { this.bgColor = color; return this; }
    public TimePickerBuilder setTextColorCenter(int color) { this.textColorCenter = color; return this; }
    public TimePickerBuilder setTextColorOut(int color) { this.textColorOut = color; return this; }
    public TimePickerBuilder setOutSideCancelable(boolean cancelable) { this.outSideCancelable = cancelable; return this; }
    public TimePickerBuilder isAlphaGradient(boolean alphaGradient) { return this; }

    /**
     * The view gets neither type nor textColorOut, and setItemVisibleCount,
     * setLineSpacingMultiplier and isAlphaGradient keep nothing, so it is always a year-month-day
     * picker whatever setType asked for, unlike the library's wheels.
     */
    public TimePickerView build() {
        return new TimePickerView(context, listener, isDialog, outSideCancelable, bgColor, textColorCenter, contentTextSize);
    }
}
