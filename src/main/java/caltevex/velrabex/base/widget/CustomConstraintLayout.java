/*
 * A ConstraintLayout that claims every touch before its children see it.
 */
package caltevex.velrabex.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * A ConstraintLayout that takes every touch itself, so that a tap anywhere on it (also on a
 * banner inside) is one tap of the layout.
 */
public class CustomConstraintLayout extends ConstraintLayout {

    public CustomConstraintLayout(Context context) {
        super(context);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning true for every event, ACTION_DOWN included, sends the whole gesture to this
     * layout's own onTouchEvent and click handling, so child views never receive touches or
     * clicks.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }
}
