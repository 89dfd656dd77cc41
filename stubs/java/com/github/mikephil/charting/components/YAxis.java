package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): a y axis and the side a data set is drawn against.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }
}
