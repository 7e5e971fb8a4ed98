/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that keeps the series and viewport bounds it is given and draws nothing.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jjoe64.graphview.series.LineGraphSeries;

import java.util.ArrayList;
import java.util.List;

public class GraphView extends View {

    private final List<LineGraphSeries<?>> series = new ArrayList<>();
    private final Viewport viewport = new Viewport();

    public GraphView(Context context) {
        super(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSeries(LineGraphSeries<?> s) {
        series.add(s);
    }

    public List<LineGraphSeries<?>> getSeries() {
        return series;
    }

    public Viewport getViewport() {
        return viewport;
    }
}
