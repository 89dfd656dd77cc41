package com.github.mikephil.charting.data;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): a line's points; the style settings are accepted and not kept.
 */
public class LineDataSet implements ILineDataSet {

    private final List<Entry> entries;

    public LineDataSet(List<Entry> entries, String label) {
        // The label is not kept, unlike the library's data set.
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForXPos(float xPos) {
        // Scans every entry, so order doesn't matter; the library binary-searches entries sorted
        // by x.
        Entry nearest = null;
        for (Entry e : entries) {
            if (nearest == null || Math.abs(e.getX() - xPos) < Math.abs(nearest.getX() - xPos)) {
                nearest = e;
            }
        }
        return nearest;
    }

    @Override
    public boolean addEntry(Entry e) {
        return entries.add(e);
    }

    @Override
    public boolean removeEntry(Entry e) {
        return entries.remove(e);
    }

    public void setAxisDependency(YAxis.AxisDependency dependency) {
    }

    public void setColor(int color) {
    }

    public void setDrawCircles(boolean enabled) {
    }

    public void setCircleColor(int color) {
    }

    public void setLineWidth(float width) {
    }

    public void setCircleRadius(float radius) {
    }

    public void setDrawCircleHole(boolean enabled) {
    }

    public void setValueTextSize(float size) {
    }
}
