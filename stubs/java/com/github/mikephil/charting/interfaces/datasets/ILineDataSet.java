package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

/**
 * Stand-in for MPAndroidChart 3.0.0-beta (a chart renderer not served here): a line's points.
 */
public interface ILineDataSet {

    int getEntryCount();

    /** The entry whose x is nearest xPos, or null when there is none. */
    Entry getEntryForXPos(float xPos);

    boolean addEntry(Entry e);

    boolean removeEntry(Entry e);
}
