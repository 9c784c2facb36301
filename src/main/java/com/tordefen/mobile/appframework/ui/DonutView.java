/*
 * Draws a full background ring with an arc on top whose sweep is value/max of a full turn,
 * starting at startAngle. The value is set directly, animated towards a target, or replaced by an
 * endless indeterminate spin, which stopIndeterminate or stopIndeterminateImmediate end. All
 * animations share the one valueAnimator field, and each method that starts one cancels a running
 * one first. An endless spin cancelled by detaching from the window restarts on the next attach.
 */
package com.tordefen.mobile.appframework.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.tordefen.mobile.appframework.Utils;

/**
 * Custom View that draws a donut circular progressbar
 */

public class DonutView extends View {
    private float max = 100;
    private float value = 0;
    /**
     * Angles follow Canvas.drawArc, where 0 is three o'clock and angles grow clockwise, so -90
     * starts the arc at twelve o'clock.
     */
    private float startAngle = -90;
    /**
     * Stroke width in dp; ticknessPx holds the pixel value used by both paints and by the drawing
     * inset.
     */
    private float tickness = 6;
    private float ticknessPx = 6;
    private int doneColor = Color.RED;

    private int undoneColor = Color.LTGRAY;
    private Paint undonePaint;
    private Paint donePaint;
    private ValueAnimator valueAnimator;
    private Context context;
    private RectF canvasRect;
    private Rect boundsRect;
    private boolean configured = false;
    /**
     * Set when detaching cancels an endless spin, so onAttachedToWindow can restart it; the stop
     * methods and setValueAnimated clear it.
     */
    private boolean resumeIndeterminate = false;

    public DonutView(Context context) {
        super(context);
        configure(context);
    }

    public DonutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configure(context);
    }

    private void configure(Context context) {
        this.context = context;
        ticknessPx = Utils.dpToPx(tickness, context.getResources());
        undonePaint = new Paint();
        undonePaint.setAntiAlias(true);
        undonePaint.setColor(undoneColor);
        undonePaint.setStrokeWidth(ticknessPx);
        undonePaint.setStyle(Paint.Style.STROKE);

        donePaint = new Paint();
        donePaint.setAntiAlias(true);
        donePaint.setColor(doneColor);
        donePaint.setStrokeWidth(ticknessPx);
        donePaint.setStyle(Paint.Style.STROKE);
        canvasRect = new RectF(0, 0, 0 + 0, 0 + 0);
        boundsRect = new Rect(0, 0, 0 + 0, 0 + 0);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boundsRect.set(0, 0, getWidth(), getHeight());

        // A stroke is centered on the oval's edge, so insetting by half the stroke keeps it inside
        // the view; e.g. a 12 px stroke in a 100x100 view draws the oval from 6 to 94.
        canvasRect.left = boundsRect.left + ticknessPx / 2;
        canvasRect.top = boundsRect.top + ticknessPx / 2;
        canvasRect.right = boundsRect.right - ticknessPx / 2;
        canvasRect.bottom = boundsRect.bottom - ticknessPx / 2;

        canvas.drawArc(canvasRect, 0, 360, false, undonePaint);
        // Sweep is value*360/max, e.g. value 25 with max 100 gives a 90 degree arc starting at
        // startAngle.
        canvas.drawArc(canvasRect, startAngle, value * 360 / max, false, donePaint);
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    public boolean isAnimating() {
        return valueAnimator != null && valueAnimator.isRunning();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (resumeIndeterminate) {
            resumeIndeterminate = false;
            startIndeterminate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Only an endless animation, the indeterminate spin, is cancelled and remembered here; a
        // finite animation keeps running.
        if (valueAnimator != null && valueAnimator.isRunning()
                && valueAnimator.getRepeatCount() == ValueAnimator.INFINITE) {
            resumeIndeterminate = true;
            valueAnimator.cancel();
        }
        super.onDetachedFromWindow();
    }

    /**
     * Simply start the indeterminate
     */
    public void startIndeterminate() {
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        // One accelerating turn per second from twelve o'clock back to twelve o'clock, repeated
        // without end.
        valueAnimator = ValueAnimator.ofFloat(-90, 270);
        valueAnimator.setDuration(1000);
        valueAnimator.setInterpolator(new AccelerateInterpolator(0.5f));
        valueAnimator.setRepeatCount(ValueAnimator.INFINITE);
        value = 0;
        // A non-positive max becomes 100 so the arc and the drawing division have a positive base.
        if (max <= 0f) max = 100f;
        // The spinning arc grows from 0 to a fifth of max over the first half of the first turn
        // and then stays. For example, max 100 gives value 20, a 72 degree arc, reached when the
        // animated fraction hits 0.5.
        final float thumbSizeFix = max / 5f;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                startAngle = (Float) valueAnimator.getAnimatedValue();
                if (value < thumbSizeFix) {
                    value = thumbSizeFix * Math.min(1f, (valueAnimator.getAnimatedFraction() * 2f));
                }
                postInvalidate();
            }
        });
        valueAnimator.start();

    }

    /**
     * Stops at once with the given value and angle, and clears resumeIndeterminate so a later
     * attach does not restart the spin.
     */
    public void stopIndeterminateImmediate(float stopIndeterminateValue, float finishAngle) {
        resumeIndeterminate = false;
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        startAngle = finishAngle;
        value = stopIndeterminateValue;
        postInvalidate();
    }

    public void stopIndeterminate(final float stopIndeterminateValue, float finishAngle) {
        resumeIndeterminate = false;
        // The animated stop happens only while an animation is running; otherwise nothing changes,
        // not even value. The arc turns from its current angle to finishAngle plus a full turn
        // over 500 ms, decelerating. Meanwhile value moves in step with the animated fraction from
        // its current amount to stopIndeterminateValue.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
            valueAnimator = ValueAnimator.ofFloat(startAngle, finishAngle + 360);
            valueAnimator.setDuration(500);
            valueAnimator.setInterpolator(new DecelerateInterpolator(0.5f));
            valueAnimator.setRepeatCount(0);
            final float startValue = value;
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    startAngle = (Float) valueAnimator.getAnimatedValue();
                    value = startValue + ((stopIndeterminateValue - startValue) * valueAnimator.getAnimatedFraction());
                    postInvalidate();
                }
            });
            valueAnimator.start();
        }
    }

    public void stopIndeterminate(float stopIndeterminateValue) {
        // Ends half a turn past the current angle: finishAngle is startAngle - 180 and the
        // animation runs to that plus 360, e.g. from 30 to 210.
        stopIndeterminate(stopIndeterminateValue, startAngle - 180);
    }

    /**
     * Animate value from "value" to x in "duration"
     * @param x         The final value of the donut
     * @param duration  Duration of the animation in millis
     */
    public void setValueAnimated(float x, int duration) {
        resumeIndeterminate = false;
        if (valueAnimator != null && valueAnimator.isRunning()) {
            valueAnimator.cancel();
        }
        // Animates value from its current amount to x over duration ms with the default
        // interpolator, leaving startAngle as it is; calling it also ends any indeterminate spin.
        valueAnimator = ValueAnimator.ofFloat(value, x);
        valueAnimator.setDuration(duration);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                value = (Float) valueAnimator.getAnimatedValue();
                invalidate();
            }
        });
        valueAnimator.start();
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public float getTickness() {
        return tickness;
    }

    /**
     * Set the tickness of the donut rendering
     * @param tickness  Tickness in dp
     */
    public void setTickness(float tickness) {
        // Converts the dp value to pixels and updates both paints; no redraw is requested.
        this.tickness = tickness;
        ticknessPx = Utils.dpToPx(tickness, context.getResources());
        undonePaint.setStrokeWidth(ticknessPx);
        donePaint.setStrokeWidth(ticknessPx);
    }

    public int getDoneColor() {
        return doneColor;
    }

    public void setDoneColor(int doneColor) {
        this.doneColor = doneColor;
        donePaint.setColor(doneColor);
    }


    public int getUndoneColor() {
        return undoneColor;
    }

    public void setUndoneColor(int undoneColor) {
        this.undoneColor = undoneColor;
        undonePaint.setColor(undoneColor);
    }

    public Paint getUndonePaint() {
        return undonePaint;
    }

    public Paint getDonePaint() {
        return donePaint;
    }
}
