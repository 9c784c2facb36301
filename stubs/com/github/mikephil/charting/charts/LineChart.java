// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): one line per data set
// through its values (straight, or cubic with the set's intensity), with circles on the points if
// asked; a selected point gets a ring. A tap selects the nearest x index.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float xToPixel(int xIndex) {
        return content.left + slotWidth() * (xIndex + 0.5f);
    }

    @Override
    protected void drawValues(Canvas canvas) {
        for (int d = 0; d < data.getDataSets().size(); d++) {
            LineDataSet set = data.getDataSets().get(d);
            List<Entry> entries = set.getEntries();
            Path path = new Path();
            for (int i = 0; i < entries.size(); i++) {
                float x = xToPixel(entries.get(i).getXIndex());
                float y = yToPixel(entries.get(i).getVal());
                if (i == 0) {
                    path.moveTo(x, y);
                } else if (set.isDrawCubic()) {
                    Entry prev = entries.get(i - 1);
                    Entry before = entries.get(Math.max(0, i - 2));
                    Entry next = entries.get(Math.min(entries.size() - 1, i + 1));
                    float k = set.getCubicIntensity();
                    float px = xToPixel(prev.getXIndex()), py = yToPixel(prev.getVal());
                    path.cubicTo(px + (x - xToPixel(before.getXIndex())) * k, py + (y - yToPixel(before.getVal())) * k,
                            x - (xToPixel(next.getXIndex()) - px) * k, y - (yToPixel(next.getVal()) - py) * k, x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // The stroke width is fixed at 1.5 dp here, while MPAndroidChart takes it from the
            // data set's line width.
            paint.setStrokeWidth(dp(1.5f));
            paint.setColor(set.getColor(0));
            canvas.drawPath(path, paint);
            for (Entry e : entries) {
                float x = xToPixel(e.getXIndex());
                float y = yToPixel(e.getVal());
                // Circles use the set's colour for that index and a fixed 4 dp radius.
                // MPAndroidChart uses the set's own circle colours and circle size instead.
                paint.setColor(set.getColor(e.getXIndex()));
                if (set.isDrawCircles()) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(x, y, dp(4), paint);
                }
                // A selected point is marked with a ring here, where MPAndroidChart draws
                // highlight lines through the point.
                if (new Highlight(e.getXIndex(), d).equals(highlight)) {
                    paint.setStyle(Paint.Style.STROKE);
                    canvas.drawCircle(x, y, dp(7), paint);
                }
                drawValueText(canvas, set, e, x, y - dp(4));
            }
        }
    }

    @Override
    protected Highlight getHighlightAt(float x, float y) {
        int xIndex = xIndexAt(x, y);
        // Only the first data set can be selected in this stub. MPAndroidChart picks the data set
        // whose value lies closest to the touch.
        return xIndex < 0 ? null : new Highlight(xIndex, 0);
    }
}
