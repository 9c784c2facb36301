// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): slices clockwise from
// the top, one per value, in the set's colours, with an optional hole (radius in percent) and
// slice labels; the selected slice moves out by the selection shift. A tap selects the slice under it.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.List;

public class PieChart extends Chart<PieData> {

    private boolean drawSliceText = true;
    private boolean drawHole = true;
    private boolean drawCenterText = true;
    private int holeColor = Color.WHITE;
    private float holeRadius = 50f;
    private final RectF oval = new RectF();

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawSliceText(boolean enabled) {
        drawSliceText = enabled;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        drawHole = enabled;
    }

    /** No centre text is ever set here, so nothing is drawn in the centre either way. */
    public void setDrawCenterText(boolean enabled) {
        drawCenterText = enabled;
    }

    public void setHoleColor(int color) {
        holeColor = color;
    }

    public void setHoleRadius(float percent) {
        holeRadius = percent;
    }

    private PieDataSet set() {
        return data.getDataSets().get(0);
    }

    private float total() {
        float total = 0;
        for (Entry e : set().getEntries()) {
            total += Math.abs(e.getVal());
        }
        return total;
    }

    private float radius() {
        return Math.max(0, Math.min(getWidth(), getHeight() - legendHeight()) / 2f - dp(set().getSelectionShift()) - dp(2));
    }

    private float centerY() {
        return (getHeight() - legendHeight()) / 2f;
    }

    @Override
    protected void drawData(Canvas canvas) {
        List<Entry> entries = set().getEntries();
        float total = total();
        if (total == 0) {
            return;
        }
        float cx = getWidth() / 2f, cy = centerY(), r = radius();
        float angle = -90;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f;
            float shift = new Highlight(e.getXIndex(), 0).equals(highlight) ? dp(set().getSelectionShift()) : 0;
            double mid = Math.toRadians(angle + sweep / 2);
            float dx = (float) Math.cos(mid) * shift, dy = (float) Math.sin(mid) * shift;
            oval.set(cx - r + dx, cy - r + dy, cx + r + dx, cy + r + dy);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(set().getColor(i));
            canvas.drawArc(oval, angle, sweep, true, paint);
            float labelR = drawHole ? r * (1 + holeRadius / 100f) / 2 : r * 0.6f;
            float lx = cx + (float) Math.cos(mid) * labelR, ly = cy + (float) Math.sin(mid) * labelR;
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(dp(data.getValueTextSize()));
            if (drawSliceText && e.getXIndex() < data.getXVals().size()) {
                canvas.drawText(data.getXVals().get(e.getXIndex()), lx, ly, paint);
                ly += paint.getTextSize();
            }
            if (data.isDrawValues()) {
                canvas.drawText(set().formatValue(e.getVal()), lx, ly, paint);
            }
            angle += sweep;
        }
        // The hole is a plain disc, whereas MPAndroidChart also draws a translucent ring around it
        // (its transparent circle); this stub has no such ring and no setting for it.
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        }
    }

    /**
     * The tap angle is measured from the fixed start at the top, so this stub never rotates,
     * whereas MPAndroidChart's pie turns on drag by default and finds the slice from its current
     * rotation.
     */
    @Override
    protected Highlight getHighlightAt(float x, float y) {
        float dx = x - getWidth() / 2f, dy = y - centerY();
        double distance = Math.sqrt(dx * dx + dy * dy);
        if (distance > radius() || (drawHole && distance < radius() * holeRadius / 100f)) {
            return null;
        }
        double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
        float total = total();
        float start = 0;
        for (Entry e : set().getEntries()) {
            start += Math.abs(e.getVal()) / total * 360f;
            if (angle < start) {
                return new Highlight(e.getXIndex(), 0);
            }
        }
        return null;
    }
}
