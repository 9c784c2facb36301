/*
 * Draws a horizontal row of maxScore filled circles across the visible area. The first score
 * circles are painted in doneColor and the rest in defaultColor. setScore triggers a redraw, while
 * the other setters only take effect at the next draw.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class DotsView extends View {
    /**
     * Expected range is 0 to maxScore; a score at or above maxScore fills every dot, and a score
     * of 0 or less fills none.
     */
    private int score;
    private int maxScore = 100;
    private int defaultColor = Color.LTGRAY;
    private int doneColor = Color.GREEN;
    /**
     * Reused on every draw, so onDraw allocates no new Rect.
     */
    private Rect clipRect = new Rect();
    private Paint defPaint = new Paint();
    private Paint valuePaint = new Paint();
    /**
     * Passed to drawCircle as the radius, in pixels.
     */
    private int dotSize = 16;

    {
        // This block runs after the field initializers above it, so both Paint objects already
        // exist; if it were moved above them, the setters would hit null paints.
        setDefaultColor(defaultColor);
        setDoneColor(doneColor);
    }


    public DotsView(Context context) {
        super(context);
    }

    public DotsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public int getDotSize() {
        return dotSize;
    }

    public void setDotSize(int dotSize) {
        this.dotSize = dotSize;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
        // Asks for a redraw, so the new score shows on the next frame.
        invalidate();
    }

    public int getMaxScore() {
        return maxScore;
    }

    public void setMaxScore(int maxScore) {
        // Does not redraw on its own; the new count appears at the next onDraw, for example after
        // setScore.
        this.maxScore = maxScore;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public void setDefaultColor(int defaultColor) {
        this.defaultColor = defaultColor;
        defPaint.setColor(defaultColor);
        defPaint.setAntiAlias(true);
        defPaint.setStyle(Paint.Style.FILL);
    }

    public int getDoneColor() {
        return doneColor;
    }

    public void setDoneColor(int doneColor) {
        this.doneColor = doneColor;
        valuePaint.setColor(doneColor);
        valuePaint.setAntiAlias(true);
        valuePaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dots are placed inside the canvas clip bounds rather than across the full view size.
        canvas.getClipBounds(clipRect);

        // one dot per score point, centred in equal slots along the row
        int step = clipRect.width() / maxScore;
        // The first dot is centred in its slot. For example, a width of 400 with maxScore 100
        // gives a step of 4 and a first x of left + 2; any leftover from the integer division
        // falls at the right end.
        int x = clipRect.left + step / 2;
        int y = clipRect.top + clipRect.height() / 2;

        for (int i = 0; i < maxScore; i++) {
            // A circle is filled when its index is below score. With a score of 3, dots 0, 1 and 2
            // use valuePaint and the rest use defPaint.
            canvas.drawCircle(x, y, dotSize, score > i ? valuePaint : defPaint);
            x += step;
        }
    }
}
