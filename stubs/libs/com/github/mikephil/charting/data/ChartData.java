// Stand-in for MPAndroidChart 2.x (not served): the x labels of a chart and its data sets.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

public abstract class ChartData<T extends IDataSet<? extends Entry>> {

    private final List<String> xVals;
    private final List<T> dataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.xVals = xVals != null ? xVals : new ArrayList<String>();
        this.dataSets = dataSets != null ? dataSets : new ArrayList<T>();
    }

    public List<String> getXVals() {
        return xVals;
    }

    public int getXValCount() {
        return xVals.size();
    }

    public List<T> getDataSets() {
        return dataSets;
    }

    /** The entry of the given data set at the given x index, or null. */
    public Entry getEntry(int dataSetIndex, int xIndex) {
        if (dataSetIndex < 0 || dataSetIndex >= dataSets.size()) {
            return null;
        }
        for (Entry e : dataSets.get(dataSetIndex).getEntries()) {
            if (e.getXIndex() == xIndex) {
                return e;
            }
        }
        return null;
    }
}
