package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.AxisValueFormatter;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): an axis; its
 * settings are accepted and not kept, as nothing is drawn.
 */
public class AxisBase {

    public void setEnabled(boolean enabled) {
    }

    public void setGranularity(float granularity) {
    }

    public void setValueFormatter(AxisValueFormatter valueFormatter) {
    }
}
