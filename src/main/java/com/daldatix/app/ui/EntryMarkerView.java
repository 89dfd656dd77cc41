/*
 * Chart marker that pops up over a highlighted point and shows that entry's y value in the
 * layout's tvContent text view, drawn centred above the point.
 */
package com.daldatix.app.ui;

import android.content.Context;
import android.widget.TextView;

import com.daldatix.app.R;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public class EntryMarkerView extends MarkerView {

    private Context context;
    private TextView contentText;

    public EntryMarkerView(Context context, int layoutResourceId) {
        super(context, layoutResourceId);
        this.context = context;
        contentText = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Concatenating with an empty string gives Float's default text, so a y of 12.5 shows as
        // 12.5 and a y of 3 shows as 3.0.
        contentText.setText(e.getY() + "");
    }

    @Override
    public int getXOffset(float xpos) {
        // Смещение для центровки маркера
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        // Смещение по вертикали, чтобы маркер был над точкой
        return -getHeight();
    }
}
