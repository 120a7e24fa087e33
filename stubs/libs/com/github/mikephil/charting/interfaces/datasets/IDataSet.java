// Stand-in for MPAndroidChart 2.x (not served): what the charts read from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;

import java.util.List;

public interface IDataSet<T extends Entry> {

    List<T> getEntries();

    String getLabel();

    int getColor(int index);

    int getHighLightColor();

    int getValueTextColor();

    boolean isDrawValuesEnabled();

    boolean isHighlightEnabled();
}
