package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): the legend's settings.
 */
public class Legend {

    public enum LegendPosition {
        RIGHT_OF_CHART
    }

    private LegendPosition position;
    private boolean enabled = true;

    public void setPosition(LegendPosition position) {
        this.position = position;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
