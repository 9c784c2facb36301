// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): grouped bars, one per
// data set in each x slot, drawn in the data set's colour; a selected bar is drawn darker. A tap
// selects the bar under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Highlight;

public class BarChart extends BarLineChartBase<BarData> {

    /**
     * The group gap is a fixed fifth of each x slot with no setter, and the bars of one group
     * touch; MPAndroidChart instead takes the group gap from BarData and the gap between bars from
     * each data set.
     */
    private static final float GROUP_SPACE = 0.2f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarData getBarData() {
        return data;
    }

    private float barWidth() {
        return slotWidth() * (1 - GROUP_SPACE) / data.getDataSets().size();
    }

    private float barLeft(int xIndex, int dataSetIndex) {
        return content.left + slotWidth() * (xIndex + GROUP_SPACE / 2) + barWidth() * dataSetIndex;
    }

    @Override
    protected void drawValues(Canvas canvas) {
        float zero = yToPixel(Math.max(yMin, 0));
        for (int d = 0; d < data.getDataSets().size(); d++) {
            BarDataSet set = data.getDataSets().get(d);
            for (BarEntry e : set.getEntries()) {
                if (Float.isNaN(e.getVal())) {
                    continue;
                }
                int color = set.getColor(e.getXIndex());
                // A selected bar is darkened to two thirds of each colour channel, whereas
                // MPAndroidChart paints the data set's highlight colour over the bar at its
                // highlight alpha.
                if (new Highlight(e.getXIndex(), d).equals(highlight)) {
                    color = Color.rgb(Color.red(color) * 2 / 3, Color.green(color) * 2 / 3, Color.blue(color) * 2 / 3);
                }
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(color);
                float left = barLeft(e.getXIndex(), d);
                float top = yToPixel(e.getVal());
                canvas.drawRect(left, Math.min(top, zero), left + barWidth(), Math.max(top, zero), paint);
                drawValueText(canvas, set, e, left + barWidth() / 2, Math.min(top, zero));
            }
        }
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        int xIndex = xIndexAt(x, y);
        if (xIndex < 0) {
            return null;
        }
        int d = (int) ((x - barLeft(xIndex, 0)) / barWidth());
        if (d < 0 || d >= data.getDataSets().size()) {
            return null;
        }
        return new Highlight(xIndex, d);
    }
}
