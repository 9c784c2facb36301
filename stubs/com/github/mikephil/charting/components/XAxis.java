// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): the x axis, its labels
// under the chart; labels that would not fit (with the given space between them, in characters)
// are skipped.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private XAxisPosition position = XAxisPosition.BOTTOM;
    private int spaceBetweenLabels = 4;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public void setSpaceBetweenLabels(int characters) {
        spaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return spaceBetweenLabels;
    }

    /** The labels to skip are worked out from the space they need (the only mode here). */
    public void resetLabelsToSkip() {
    }
}
