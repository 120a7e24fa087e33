// Stand-in for MPAndroidChart 2.x (not served): a data set of a line, with its point circles and
// highlight indicator lines.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

public interface ILineDataSet extends IDataSet<Entry> {

    float getCircleRadius();

    int getCircleColor(int index);

    int getCircleHoleColor();

    boolean isVerticalHighlightIndicatorEnabled();

    boolean isHorizontalHighlightIndicatorEnabled();
}
