// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): a line, with or without
// circles on its points, straight or cubic.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {

    boolean drawCircles = true;
    boolean drawCubic = false;
    float cubicIntensity = 0.2f;

    public LineDataSet(List<Entry> entries, String label) {
        super(entries, label);
    }

    public void setDrawCircles(boolean drawCircles) {
        this.drawCircles = drawCircles;
    }

    public void setDrawCubic(boolean drawCubic) {
        this.drawCubic = drawCubic;
    }

    public void setCubicIntensity(float cubicIntensity) {
        this.cubicIntensity = cubicIntensity;
    }

    public boolean isDrawCircles() {
        return drawCircles;
    }

    public boolean isDrawCubic() {
        return drawCubic;
    }

    public float getCubicIntensity() {
        return cubicIntensity;
    }
}
