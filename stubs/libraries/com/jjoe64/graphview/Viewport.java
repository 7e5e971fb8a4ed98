/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that keeps the series and viewport bounds it is given and draws nothing.
 */
package com.jjoe64.graphview;

public class Viewport {

    private boolean xAxisBoundsManual;
    private double maxX;

    public void setXAxisBoundsManual(boolean manual) {
        xAxisBoundsManual = manual;
    }

    public void setMaxX(double maxX) {
        this.maxX = maxX;
    }
}
