package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): the legend; its
 * settings are accepted and not kept, as nothing is drawn.
 */
public class Legend {

    /**
     * Only one of the library's positions.
     */
    public enum LegendPosition {
        RIGHT_OF_CHART
    }

    public void setPosition(LegendPosition position) {
    }

    public void setEnabled(boolean enabled) {
    }
}
