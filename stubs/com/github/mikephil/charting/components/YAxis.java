// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): a y axis, its labels
// (through the value formatter) and its lowest value.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.ValueFormatter;

public class YAxis extends AxisBase {

    private ValueFormatter valueFormatter;
    private Float axisMinValue;
    private boolean drawLimitLinesBehindData = false;

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public String getFormattedLabel(float value) {
        return (valueFormatter != null ? valueFormatter : ValueFormatter.DEFAULT).getFormattedValue(value);
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public Float getAxisMinValue() {
        return axisMinValue;
    }

    public void setDrawLimitLinesBehindData(boolean behind) {
        drawLimitLinesBehindData = behind;
    }

    public boolean isDrawLimitLinesBehindDataEnabled() {
        return drawLimitLinesBehindData;
    }
}
