/*
 * Draws a rounded horizontal bar whose filled part is progress percent of the width, and moves
 * progress from its current value to a new one with a ValueAnimator that writes progress and
 * redraws on every frame.
 */
package caltevex.velrabex.base.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar that fills to a percentage (bin fill level), animated to each new value.
 */
public class HorizontalWaveProgressView extends View {

    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private float progress;

    public HorizontalWaveProgressView(Context context) {
        this(context, null);
    }

    public HorizontalWaveProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        backPaint.setColor(Color.parseColor("#DDDDDD"));
        fillPaint.setColor(Color.parseColor("#2E8B57"));
    }

    /**
     * Moves the bar to percent (0-100) over durationMs; the listener hears the animation.
     */
    public void setProgress(int percent, long durationMs, Animator.AnimatorListener listener) {
        // The target is clamped to 0..100 and the animation starts from the current progress, so
        // at 30 with percent 150 the bar runs from 30 to 100, and with percent -5 it runs down to
        // 0.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, Math.max(0, Math.min(100, percent)));
        animator.setDuration(durationMs);
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidate();
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the height as corner radius gives fully round ends; the grey track covers the whole
        // view, then the green fill is drawn over it with width getWidth() * progress / 100, e.g.
        // 200 px at 40 gives 80 px.
        float radius = getHeight() / 2f;
        rect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, backPaint);
        rect.set(0, 0, getWidth() * progress / 100f, getHeight());
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}
