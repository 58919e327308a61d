/*
 * Builds one TextView per label in a horizontal row and tracks selection on the views themselves;
 * onLabelClick clears every selected child and selects the tapped one, and setSelected applies the
 * colors and notifies the listener for each change.
 */
package caltevex.velrabex.pocvideo.ipcutil;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

/**
 * A row of selectable text labels (the recording time slots of MonitorActivity). With
 * SelectType.SINGLE a tap selects that label and deselects the one selected before; the listener
 * hears both changes.
 */
public class LabelsView extends LinearLayout {
    private static final int COLOR_SELECTED = Color.rgb(40, 120, 220);
    private static final int COLOR_NORMAL = Color.rgb(230, 230, 230);
    /**
     * Defaults to NONE, in which taps change nothing until setSelectType(SINGLE) is called.
     */
    private SelectType selectType = SelectType.NONE;
    private OnLabelSelectChangeListener onLabelSelectChangeListener;

    public enum SelectType {
        NONE,
        SINGLE
    }

    public interface OnLabelSelectChangeListener {
        void onLabelSelectChange(TextView label, Object data, boolean isSelect, int position);
    }

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setLabels(List<String> labels) {
        // All children are rebuilt, so any earlier selection is lost; each label's text doubles as
        // its tag, which the listener receives as data. Padding is in raw pixels.
        removeAllViews();
        for (int i = 0; i < labels.size(); i++) {
            TextView label = new TextView(getContext());
            label.setText(labels.get(i));
            label.setTag(labels.get(i));
            label.setPadding(16, 8, 16, 8);
            label.setBackgroundColor(COLOR_NORMAL);
            label.setTextColor(Color.BLACK);
            // Copied into a final local so each click lambda keeps its own index.
            final int position = i;
            label.setOnClickListener(v -> onLabelClick((TextView) v, position));
            addView(label);
        }
    }

    public void setSelectType(SelectType selectType) {
        this.selectType = selectType;
    }

    public void setOnLabelSelectChangeListener(OnLabelSelectChangeListener listener) {
        this.onLabelSelectChangeListener = listener;
    }

    private void onLabelClick(TextView label, int position) {
        // A tap on the label already selected is ignored, so no event repeats; e.g. tapping label
        // 2 while 0 is selected sends (0, false) and then (2, true).
        if (selectType != SelectType.SINGLE || label.isSelected()) {
            return;
        }
        // The children are scanned instead of a stored index, so every selected label is cleared
        // before the new one is set; the cast holds while only setLabels adds children.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.isSelected()) {
                setSelected((TextView) child, false, i);
            }
        }
        setSelected(label, true, position);
    }

    private void setSelected(TextView label, boolean selected, int position) {
        label.setSelected(selected);
        // Colors are set here on every change, so the selected flag and the look always change
        // together.
        label.setBackgroundColor(selected ? COLOR_SELECTED : COLOR_NORMAL);
        label.setTextColor(selected ? Color.WHITE : Color.BLACK);
        if (onLabelSelectChangeListener != null) {
            onLabelSelectChangeListener.onLabelSelectChange(label, label.getTag(), selected, position);
        }
    }
}
