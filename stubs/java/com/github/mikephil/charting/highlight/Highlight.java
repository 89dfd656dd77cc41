package com.github.mikephil.charting.highlight;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): a highlighted point.
 */
public class Highlight {
}
