/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that draws nothing; a series only answers its highest x.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.jjoe64.graphview.series.LineGraphSeries;

public class GraphView extends View {

    private final Viewport viewport = new Viewport();

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addSeries(LineGraphSeries<?> s) {
    }

    public void removeAllSeries() {
    }

    public Viewport getViewport() {
        return viewport;
    }
}
