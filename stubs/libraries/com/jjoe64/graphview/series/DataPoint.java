/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that keeps the series and viewport bounds it is given and draws nothing.
 */
package com.jjoe64.graphview.series;

public class DataPoint {

    private final double x;
    private final double y;

    public DataPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
