// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): the frame of the bar and
// line charts: grid background, y axes with labels through their formatter, grid lines, x axis line
// and x labels (skipping those that would overlap). Each x index gets an equal slot.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewParent;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    private static final int Y_LABELS = 5;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private int gridBackgroundColor = 0xfff0f0f0;
    private boolean scaleXEnabled = true, scaleYEnabled = true, pinchZoom = false, doubleTapToZoom = true;
    private boolean scrollDisabled = false;
    protected final RectF content = new RectF();
    protected float yMin, yMax;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setGridBackgroundColor(int color) {
        gridBackgroundColor = color;
    }

    // Zooming is not part of this stand-in; the flags are kept for the callers, which all turn it off
    // (or turn touch off).
    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    /** While the chart is touched its parents may not scroll. */
    public void disableScroll() {
        scrollDisabled = true;
    }

    @Override
    protected void onTouchStart() {
        ViewParent parent = getParent();
        if (scrollDisabled && parent != null) {
            parent.requestDisallowInterceptTouchEvent(true);
        }
    }

    protected int getXCount() {
        int count = data.getXVals().size();
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            for (Entry e : set.getEntries()) {
                count = Math.max(count, e.getXIndex() + 1);
            }
        }
        return Math.max(count, 1);
    }

    protected float slotWidth() {
        return content.width() / getXCount();
    }

    protected float yToPixel(float value) {
        return content.bottom - (value - yMin) / (yMax - yMin) * content.height();
    }

    /** The x index of a point, or -1 outside the data. */
    protected int xIndexAt(float x, float y) {
        if (!content.contains(x, y)) {
            return -1;
        }
        return Math.min(getXCount() - 1, (int) ((x - content.left) / slotWidth()));
    }

    private float labelStep() {
        float range = Math.max(yMax - yMin, 1e-6f) / (Y_LABELS - 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(range)));
        double[] steps = {1, 2, 2.5, 5, 10};
        for (double s : steps) {
            if (s * magnitude >= range) {
                return (float) (s * magnitude);
            }
        }
        return (float) (10 * magnitude);
    }

    private void computeRange() {
        Float min = axisLeft.getAxisMinValue();
        yMin = min != null ? min : Math.min(0, data.getYMin());
        yMax = Math.max(data.getYMax(), yMin + 1);
        float step = labelStep();
        yMin = (float) Math.floor(yMin / step) * step;
        yMax = (float) Math.ceil(yMax / step) * step;
    }

    @Override
    protected void drawData(Canvas canvas) {
        computeRange();
        float step = labelStep();
        paint.setTextSize(dp(axisLeft.getTextSize()));
        float labelWidth = Math.max(paint.measureText(axisLeft.getFormattedLabel(yMax)), paint.measureText(axisLeft.getFormattedLabel(yMin)));
        float pad = dp(6);
        float textHeight = dp(xAxis.getTextSize()) * 1.6f;
        content.set(pad + (axisLeft.isEnabled() ? labelWidth + pad : 0), pad + dp(axisLeft.getTextSize()) / 2,
                getWidth() - pad - (axisRight.isEnabled() ? labelWidth + pad : 0),
                getHeight() - pad - (xAxis.isEnabled() ? textHeight : 0) - legendHeight());

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(gridBackgroundColor);
        canvas.drawRect(content, paint);

        for (float v = yMin; v <= yMax + step / 2; v += step) {
            float y = yToPixel(v);
            if (axisLeft.isEnabled() && axisLeft.isDrawGridLinesEnabled()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(axisLeft.getGridColor());
                paint.setStrokeWidth(axisLeft.getGridLineWidth());
                paint.setPathEffect(axisLeft.getGridDashPathEffect());
                canvas.drawLine(content.left, y, content.right, y, paint);
                paint.setPathEffect(null);
            }
            paint.setStyle(Paint.Style.FILL);
            if (axisLeft.isEnabled()) {
                drawYLabel(canvas, axisLeft, v, content.left - pad, y, Paint.Align.RIGHT);
            }
            // The right axis gets the same values and steps as the left one. Data sets are not
            // split by axis, unlike MPAndroidChart, where each y axis has its own range.
            if (axisRight.isEnabled()) {
                drawYLabel(canvas, axisRight, v, content.right + pad, y, Paint.Align.LEFT);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1));
        if (axisLeft.isEnabled() && axisLeft.isDrawAxisLineEnabled()) {
            paint.setColor(axisLeft.getAxisLineColor());
            canvas.drawLine(content.left, content.top, content.left, content.bottom, paint);
        }
        if (axisRight.isEnabled() && axisRight.isDrawAxisLineEnabled()) {
            paint.setColor(axisRight.getAxisLineColor());
            canvas.drawLine(content.right, content.top, content.right, content.bottom, paint);
        }
        if (xAxis.isEnabled()) {
            drawXAxis(canvas);
        }
        drawValues(canvas);
    }

    private void drawYLabel(Canvas canvas, YAxis axis, float value, float x, float y, Paint.Align align) {
        paint.setColor(axis.getTextColor());
        paint.setTextSize(dp(axis.getTextSize()));
        paint.setTextAlign(align);
        canvas.drawText(axis.getFormattedLabel(value), x, y + paint.getTextSize() / 3, paint);
    }

    private void drawXAxis(Canvas canvas) {
        float slot = slotWidth();
        if (xAxis.isDrawAxisLineEnabled()) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(xAxis.getAxisLineColor());
            canvas.drawLine(content.left, content.bottom, content.right, content.bottom, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(dp(xAxis.getTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        float widest = 0;
        for (String label : data.getXVals()) {
            widest = Math.max(widest, paint.measureText(label));
        }
        float needed = widest + xAxis.getSpaceBetweenLabels() * paint.measureText("n");
        int skip = Math.max(1, (int) Math.ceil(needed / slot));
        for (int i = 0; i < data.getXVals().size(); i += skip) {
            float x = content.left + slot * (i + 0.5f);
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(xAxis.getGridColor());
                canvas.drawLine(x, content.top, x, content.bottom, paint);
            }
            paint.setColor(xAxis.getTextColor());
            canvas.drawText(data.getXVals().get(i), x, content.bottom + paint.getTextSize() * 1.3f, paint);
        }
    }

    /** Draws the data sets inside the content rectangle. */
    protected abstract void drawValues(Canvas canvas);

    protected void drawValueText(Canvas canvas, DataSet<? extends Entry> set, Entry e, float x, float y) {
        if (!data.isDrawValues()) {
            return;
        }
        paint.setStyle(Paint.Style.FILL);
        // The value text colour is fixed to dark grey in this stub, while MPAndroidChart takes it
        // from the data set's value text colour.
        paint.setColor(0xff3f3f3f);
        paint.setTextSize(dp(data.getValueTextSize()));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(set.formatValue(e.getVal()), x, y - dp(3), paint);
    }
}
