// Stand-in for MPAndroidChart 2.1 (not served by the reachable registries): turns a value into the
// text drawn for it (values and axis labels).
package com.github.mikephil.charting.utils;

import java.text.DecimalFormat;

public interface ValueFormatter {

    ValueFormatter DEFAULT = new ValueFormatter() {
        @Override
        public String getFormattedValue(float value) {
            return new DecimalFormat("#,##0.#").format(value);
        }
    };

    String getFormattedValue(float value);
}
