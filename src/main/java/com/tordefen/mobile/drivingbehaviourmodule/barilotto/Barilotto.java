/*
 * Draws a vertical cylinder gauge whose colored body rises from the bottom to a level taken from
 * value, with an optional second band when frozenValue is positive, an outlined top rim and two
 * colored marker arcs. onMeasure derives the height from the resolved width and aspectRatio.
 * onSizeChanged calls setupDraw, which sizes the cylinder body and its ellipses inside the padding
 * and prepares the two shared paints. onDraw reads that geometry, so getBarHeight and
 * getOvalsHeight stay 0 until the first size change. No setter calls invalidate, and changes to
 * border size, aspectRatio or ovalRatio take effect only at the next setupDraw.
 */
package com.tordefen.mobile.drivingbehaviourmodule.barilotto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * Draws a barrel-shaped gauge with an optional frozen value and two level markers.
 */
public class Barilotto extends View {

    /**
     * ARGB colors; onDraw applies each one to its paint on every draw, so a new color shows at the
     * next redraw.
     */
    private int baseColor = 0xFF6399D1;
    private int fillColor = 0xFF365A7F;
    private int level1Color = 0xFFEACF00;
    private int level2Color = 0xFFABBD00;
    private int fillBorderColor = 0xFFFFFFFF;
    private int borderColor = 0xFFD1D1D1;

    /**
     * Values map linearly onto the body height: 0 is the bottom and maxValue the top, so 500 of
     * 1000 sits halfway.
     */
    private float maxValue = 1000;
    private float level1Value = 500;
    private float level2Value = 750;

    /**
     * Converted to pixels in setupDraw; half of it is kept as margin so strokes on the edges are
     * not clipped.
     */
    private int borderSizeDp = 5;
    private float value = 0;
    private float frozenValue = 0;
    /**
     * Width divided by height of the whole drawing, rims included; ovalRatio is body width divided
     * by ellipse height.
     */
    private float aspectRatio = 0.84f;
    private float density = 0;
    private float ovalRatio = 4.8f;

    /**
     * Pixel geometry written by setupDraw and read by onDraw.
     */
    private float barW, barH;
    private float ovalsHeight = 0;
    float  halfStroke;
    private float vW;
    private float vH;
    private float offsetX;
    private float offsetY;

    public Barilotto(Context context) {
        super(context);
    }

    public Barilotto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Barilotto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public float getOvalsHeight() {
        return ovalsHeight;
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        setupDraw(w, h);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Try for a width based on our minimum
        int minW = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();
        int w = resolveSizeAndState(minW, widthMeasureSpec, 1);

        // Derive the height from the resolved width and the aspect ratio
        int minH = (int) ((w - getPaddingLeft()  - getPaddingRight()) / aspectRatio) + getPaddingBottom() + getPaddingTop();
        // Height is the padded width divided by aspectRatio plus vertical padding, e.g. 420 px
        // wide with no padding asks for 420/0.84 = 500 px.
        int h = resolveSizeAndState(minH, heightMeasureSpec, 0);

        setMeasuredDimension( w, h );
    }

    public float getBarHeight() {
        return barH;
    }

    private void setupDraw(int w, int h) {
        // Read here, so dpToPx gives 0 for every input until the first setupDraw.
        density = getResources().getDisplayMetrics().density;

        // With density 2 and a 5 dp border this is (int)(2.5*2+0.5) = 5 px.
        halfStroke = dpToPx((float) borderSizeDp/2);

        vW = w - getPaddingLeft() - getPaddingRight();
        vH = h - getPaddingTop() - getPaddingBottom();
        // A box wider than aspectRatio is limited by height, otherwise by width. E.g. 420x600 px,
        // density 2: ratio 0.7 takes the else branch, barW = 410, ovalsHeight = 410/4.8 ≈ 85.4,
        // barH = 410/0.84 − 85.4 − 10 ≈ 392.7. At 600x500 px: barW = 0.84*500 − 10 = 410, barH =
        // 500 − 10 − 85.4 ≈ 404.6.
        if (vW/vH > aspectRatio) {
            barW = aspectRatio*vH - halfStroke*2;
            ovalsHeight = barW/ovalRatio;
            barH = vH - halfStroke*2 - ovalsHeight;

        } else {
            barW = vW - halfStroke*2;
            ovalsHeight = barW/ovalRatio;
            barH = barW/aspectRatio - ovalsHeight - halfStroke*2;

        }
        offsetX = getPaddingLeft();
        offsetY = getPaddingTop();

        Log.d("Barilotto","vW:"+vW+", vH:"+vH+", bar:"+barW+"x"+barH+", offset:"+offsetX+","+offsetY+", ovalsHeight:"+ovalsHeight);

        // Run after density is set, because stroke widths go through dpToPx.
        setupPaints();
    }

    /**
     * Shared by every draw call; onDraw sets their colors again each time.
     */
    Paint borderPaint = new Paint();
    Paint basePaint = new Paint();
    private void setupPaints() {

        borderPaint.setAntiAlias(true);
        borderPaint.setColor(borderColor);
        borderPaint.setStrokeWidth(dpToPx(borderSizeDp));
        borderPaint.setStrokeCap(Paint.Cap.ROUND);
        borderPaint.setStyle(Paint.Style.STROKE);


        basePaint.setAntiAlias(true);
        basePaint.setColor(baseColor);

        // FILL_AND_STROKE with the border width makes the colored body spread half a stroke past
        // its outline, covering the side lines.
        basePaint.setStrokeWidth(dpToPx(borderSizeDp));
        basePaint.setStyle(Paint.Style.FILL_AND_STROKE);



    }

    public int getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(int baseColor) {
        this.baseColor = baseColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public int getLevel1Color() {
        return level1Color;
    }

    public void setLevel1Color(int level1Color) {
        this.level1Color = level1Color;
    }

    public int getLevel2Color() {
        return level2Color;
    }

    public void setLevel2Color(int level2Color) {
        this.level2Color = level2Color;
    }

    public int getFillBorderColor() {
        return fillBorderColor;
    }

    public void setFillBorderColor(int fillBorderColor) {
        this.fillBorderColor = fillBorderColor;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public int getBorderSizeDp() {
        return borderSizeDp;
    }

    public void setBorderSizeDp(int borderSizeDp) {
        this.borderSizeDp = borderSizeDp;
    }

    public float getAspectRatio() {
        return aspectRatio;
    }

    public void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public float getOvalRatio() {
        return ovalRatio;
    }

    public void setOvalRatio(float ovalRatio) {
        this.ovalRatio = ovalRatio;
    }

    public float getFrozenValue() {
        return frozenValue;
    }

    public void setFrozenValue(float frozenValue) {
        // Values are capped at the current maxValue only, with no lower bound, so lowering
        // maxValue later does not re-clamp them.
        this.frozenValue = Math.min(frozenValue, maxValue);
    }

    public float getLevel1Value() {
        return level1Value;
    }

    public void setLevel1Value(float level1Value) {
        this.level1Value = level1Value;
    }

    public float getLevel2Value() {
        return level2Value;
    }

    public void setLevel2Value(float level2Value) {
        this.level2Value = level2Value;
    }

    public float getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(float maxValue) {
        this.maxValue = maxValue;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = Math.min(value, maxValue);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float baseY;
        float fillY = 0f;
        boolean hasFrozen;

        // Moves the origin so the top ellipse, centred on y = 0, fits inside the view, and the
        // body sits against the right edge with halfStroke to spare.
        float ovalHalfH = ovalsHeight/2;

        canvas.translate(getWidth()-barW-halfStroke, ovalHalfH+halfStroke);


        // Without a frozen value, the base body reaches the value level. With one, the base
        // reaches the frozen level and the fill band runs from there to the value level.
        if (frozenValue > 0f) {
            //draw double
            hasFrozen = true;
            fillY = barH * (1f - value / maxValue);
            baseY = barH * (1f - frozenValue / maxValue);

        } else {
            hasFrozen = false;
            fillY = baseY = barH * (1f - value / maxValue);
        }

        borderPaint.setColor(borderColor);
        RectF topRectF = new RectF(
                0f,
                - ovalHalfH,
                barW,
                ovalHalfH);


        //basepaint
        canvas.drawLine(0f,           0f, 0f, barH, borderPaint);
        canvas.drawLine(barW, 0f, barW, barH, borderPaint);

        // Closed outline of the body: the lower half of the bottom ellipse (angles 0 to 180 sweep
        // through the bottom), up the left edge, the upper half of the ellipse at baseY, then down
        // the right edge.
        Path basePathFill = new Path();
        basePathFill.addArc(new RectF(
                        0f,
                        barH - ovalHalfH,
                        barW,
                        barH + ovalHalfH),
                0f,
                180f
        );
        basePathFill.lineTo(0, baseY);
        basePathFill.arcTo(new RectF(
                0f,
                baseY-ovalHalfH,
                barW,
                baseY+ovalHalfH),
                180f,
                180f
        );
        basePathFill.lineTo(barW, barH);

        basePaint.setColor(baseColor);
        canvas.drawPath(basePathFill, basePaint);

        // A positive value shows the surface as a full ellipse. At zero only the front arc is
        // drawn, and the side lines are drawn again over the base fill.
        if (value > 0) {
            borderPaint.setColor(fillBorderColor);
            canvas.drawOval(new RectF(
                    0f,
                    baseY - ovalHalfH,
                    barW,
                    baseY + ovalHalfH), borderPaint);

        } else {
            borderPaint.setColor(borderColor);
            canvas.drawArc(new RectF(
                            0f,
                            baseY - ovalHalfH,
                            barW,
                            baseY + ovalHalfH),
                    0f,
                    180f,
                    false, borderPaint);
            canvas.drawLine(0f,           0f, 0f, barH, borderPaint);
            canvas.drawLine(barW, 0f, barW, barH, borderPaint);
        }


        //filled
        if (hasFrozen) {

            // Same shape as the base body, from the frozen level up to the value level, then
            // outlined by its lower arc, its top ellipse and its side lines.
            Path fillPathFill = new Path();
            fillPathFill.addArc(new RectF(
                            0f,
                            baseY-ovalHalfH,
                            barW,
                            baseY+ovalHalfH),
                    0f,
                    180f
            );
            fillPathFill.lineTo(0, fillY);
            fillPathFill.arcTo(new RectF(
                    0f,
                    fillY-ovalHalfH,
                    barW,
                    fillY+ovalHalfH),
                    180f,
                    180f
            );
            fillPathFill.lineTo(barW, baseY);

            basePaint.setColor(fillColor);
            canvas.drawPath(fillPathFill, basePaint);

            borderPaint.setColor(fillBorderColor);
            canvas.drawArc(new RectF(
                            0f,
                            baseY - ovalHalfH,
                            barW,
                            baseY + ovalHalfH),
                    0f,
                    180f,
                    false, borderPaint);

            canvas.drawOval(new RectF(
                    0f,
                    fillY - ovalHalfH,
                    barW,
                    fillY + ovalHalfH), borderPaint);
            canvas.drawLine(0f, baseY, 0f, fillY, borderPaint);
            canvas.drawLine(barW, baseY, barW, fillY, borderPaint);
        }


        //stroke
        borderPaint.setColor(borderColor);
        // Drawn after the fills, so the rim at the top of the body stays visible over them.
        canvas.drawOval(topRectF, borderPaint);


        //level1
        borderPaint.setColor(level1Color);
        // Markers are drawn last so they lie on top; only the front half arc is drawn, e.g.
        // level1Value 500 of 1000 puts it at barH/2.
        float levelY = barH * (1f - level1Value / maxValue);
        canvas.drawArc(new RectF(
                0f,
                levelY-ovalHalfH,
                barW,
                levelY+ovalHalfH),
                0, 180, false, borderPaint);
        //level2
        borderPaint.setColor(level2Color);
        levelY = barH * (1f - level2Value / maxValue);
        canvas.drawArc(new RectF(
                0f,
                levelY-ovalHalfH,
                barW,
                levelY+ovalHalfH),
                0, 180, false, borderPaint);


    }


    private int dpToPx(double dp) {
        // Adding 0.5 before the cast rounds non-negative results to the nearest pixel.
        return (int)(dp * density + 0.5);
    }

}
