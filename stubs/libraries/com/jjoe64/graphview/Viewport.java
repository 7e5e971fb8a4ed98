/*
 * Stand-in for GraphView (com.jjoe64.graphview), a renderer no registry here serves: a plain view
 * that draws nothing; a series only answers its highest x.
 */
package com.jjoe64.graphview;

public class Viewport {

    public void setXAxisBoundsManual(boolean manual) {
    }

    public void setMaxX(double maxX) {
    }
}
