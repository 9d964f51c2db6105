package com.alrelia.todaychina.util;

/**
 * Mercator tile boundary box coordinates
 */
public class BBoxPos {
    public double left;
    public double right;
    public double top;
    public double bottom;

    /**
     * Pixel offset of the point inside its tile, measured from the left and top edges.
     */
    public int innerX;
    public int innerY;
}
