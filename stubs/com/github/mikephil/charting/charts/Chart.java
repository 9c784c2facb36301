// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): the base of the charts.
// It draws its data on a Canvas (or the no-data text when there is none), the description and the
// legend, and turns a tap into a selection that it reports to the OnChartValueSelectedListener
// (a tap on the selected value, or beside the values, clears it). There is no zoom or drag.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    public static final int PAINT_INFO = 7;

    protected T data;
    protected Highlight highlight;
    private String noDataText = "No chart data available.";
    private String description = "Description";
    private boolean touchEnabled = true;
    private final Legend legend = new Legend();
    private OnChartValueSelectedListener listener;
    private float downX, downY;
    protected final Paint infoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        infoPaint.setColor(Color.rgb(247, 189, 51));
        infoPaint.setTextAlign(Paint.Align.CENTER);
        infoPaint.setTextSize(dp(12));
        descPaint.setTextAlign(Paint.Align.RIGHT);
        descPaint.setTextSize(dp(9));
    }

    protected float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public Paint getPaint(int which) {
        // Only PAINT_INFO gives a paint in this stub and every other constant gives null, unlike
        // MPAndroidChart, which also hands out its other paints, such as the description paint.
        return which == PAINT_INFO ? infoPaint : null;
    }

    public void setNoDataText(String text) {
        noDataText = text;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        descPaint.setColor(color);
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public Legend getLegend() {
        return legend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        this.listener = listener;
    }

    public void setData(T data) {
        this.data = data;
        highlight = null;
        invalidate();
    }

    public T getData() {
        return data;
    }

    public void clear() {
        data = null;
        highlight = null;
        invalidate();
    }

    public void notifyDataSetChanged() {
        // In this stub this only asks for a redraw. MPAndroidChart also recomputes the value
        // ranges and offsets here, but this stub works them out again during every draw instead.
        invalidate();
    }

    public boolean isEmpty() {
        return data == null || data.getEntryCount() == 0;
    }

    /** Selects the value of the given highlight (null clears the selection) and tells the listener. */
    public void highlightTouch(Highlight h) {
        Entry e = h == null || isEmpty() || h.getDataSetIndex() >= data.getDataSets().size() ? null
                : data.getDataSets().get(h.getDataSetIndex()).getEntryForXIndex(h.getXIndex());
        highlight = e == null ? null : h;
        invalidate();
        if (listener != null) {
            if (e == null) {
                listener.onNothingSelected();
            } else {
                listener.onValueSelected(e, h.getDataSetIndex(), h);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!touchEnabled || isEmpty()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            onTouchStart();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.abs(event.getX() - downX) <= slop && Math.abs(event.getY() - downY) <= slop) {
                Highlight h = getHighlightAt(event.getX(), event.getY());
                highlightTouch(h != null && h.equals(highlight) ? null : h);
                performClick();
            }
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    protected void onTouchStart() {
    }

    /** The value under the point, or null. */
    protected abstract Highlight getHighlightAt(float x, float y);

    protected abstract void drawData(Canvas canvas);

    /** Height kept free under the data for the legend. */
    protected float legendHeight() {
        return legend.isEnabled() && !isEmpty() ? dp(legend.getTextSize()) * 2 : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isEmpty()) {
            if (noDataText != null && !noDataText.isEmpty()) {
                canvas.drawText(noDataText, getWidth() / 2f, getHeight() / 2f, infoPaint);
            }
            return;
        }
        drawData(canvas);
        if (description != null && !description.isEmpty()) {
            canvas.drawText(description, getWidth() - dp(4), getHeight() - dp(4) - legendHeight(), descPaint);
        }
        if (legend.isEnabled()) {
            drawLegend(canvas);
        }
    }

    private void drawLegend(Canvas canvas) {
        float size = dp(legend.getTextSize());
        float x = dp(4);
        float y = getHeight() - size / 2;
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(size);
        paint.setTextAlign(Paint.Align.LEFT);
        for (DataSet<? extends Entry> set : data.getDataSets()) {
            // Each data set gives exactly one legend entry, with its first colour and its label.
            // MPAndroidChart instead lists a set's colours, and for a pie chart it lists each
            // slice under its x value.
            paint.setColor(set.getColor(0));
            canvas.drawRect(x, y - size, x + size, y, paint);
            x += size * 1.5f;
            paint.setColor(legend.getTextColor());
            canvas.drawText(String.valueOf(set.getLabel()), x, y, paint);
            x += paint.measureText(String.valueOf(set.getLabel())) + size;
        }
    }
}
