// Stand-in for MPAndroidChart 2.x (not served): the view a chart draws over its highlighted value.
// The constructor inflates the given layout into this view, so subclasses can look up its views
// right after super(...).
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    /** Called with the highlighted entry before each draw. */
    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Shift of the marker's left edge from the value's x position, in pixels. */
    public abstract int getXOffset(float xpos);

    /** Shift of the marker's top edge from the value's y position, in pixels. */
    public abstract int getYOffset(float ypos);
}
