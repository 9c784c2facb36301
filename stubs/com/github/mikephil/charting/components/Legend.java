// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): the legend drawn under
// the chart (a colour square and the label of each data set).
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
