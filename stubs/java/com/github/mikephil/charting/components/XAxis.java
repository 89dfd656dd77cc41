package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): the x axis.
 */
public class XAxis extends AxisBase {
}
