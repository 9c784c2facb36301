// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries).
package com.github.mikephil.charting.data;

import java.util.Arrays;
import java.util.Collections;

public class PieData extends ChartData<PieDataSet> {

    public PieData(String[] xVals, PieDataSet dataSet) {
        super(Arrays.asList(xVals), Collections.singletonList(dataSet));
    }
}
