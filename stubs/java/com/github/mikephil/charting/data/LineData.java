package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): the lines of a chart.
 */
public class LineData {

    private final List<ILineDataSet> dataSets = new ArrayList<>();

    public ILineDataSet getDataSetByIndex(int index) {
        return index >= 0 && index < dataSets.size() ? dataSets.get(index) : null;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void addDataSet(ILineDataSet dataSet) {
        dataSets.add(dataSet);
    }

    public void addEntry(Entry e, int dataSetIndex) {
        // A bad index throws here, where the library logs it and adds nothing.
        dataSets.get(dataSetIndex).addEntry(e);
    }

    public boolean removeEntry(Entry e, int dataSetIndex) {
        ILineDataSet set = getDataSetByIndex(dataSetIndex);
        return set != null && e != null && set.removeEntry(e);
    }

    /** Drops every line. */
    public void clearValues() {
        dataSets.clear();
    }

    /**
     * Does nothing here; the library recomputes value ranges.
     */
    public void notifyDataChanged() {
    }
}
