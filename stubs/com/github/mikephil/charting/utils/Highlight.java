// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): which value is selected.
package com.github.mikephil.charting.utils;

/**
 * Pairs an x index with a data set index; two are equal when both match.
 */
public class Highlight {

    private final int xIndex;
    private final int dataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        this.xIndex = xIndex;
        this.dataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return xIndex;
    }

    public int getDataSetIndex() {
        return dataSetIndex;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Highlight && ((Highlight) o).xIndex == xIndex && ((Highlight) o).dataSetIndex == dataSetIndex;
    }

    @Override
    public int hashCode() {
        return xIndex * 31 + dataSetIndex;
    }

    @Override
    public String toString() {
        return "Highlight xIndex: " + xIndex + " dataSetIndex: " + dataSetIndex;
    }
}
