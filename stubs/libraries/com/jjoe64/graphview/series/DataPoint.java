/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that draws nothing; a series only answers its highest x.
 */
package com.jjoe64.graphview.series;

public class DataPoint {

    private final double x;

    public DataPoint(double x, double y) {
        this.x = x;
    }

    public double getX() {
        return x;
    }
}
