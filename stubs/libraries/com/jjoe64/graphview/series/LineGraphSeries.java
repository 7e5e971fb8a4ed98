/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that draws nothing; a series only answers its highest x.
 */
package com.jjoe64.graphview.series;

import java.util.Arrays;
import java.util.List;

public class LineGraphSeries<E extends DataPoint> {

    private final List<E> data;

    public LineGraphSeries(E[] data) {
        this.data = Arrays.asList(data);
    }

    /** 0 when the series is empty. */
    public double getHighestValueX() {
        double max = data.isEmpty() ? 0 : Double.NEGATIVE_INFINITY;
        for (E point : data) {
            max = Math.max(max, point.getX());
        }
        return max;
    }
}
