/*
 * Integer pixel coordinates in public fields, unlike the float GePnt2d.
 */
package com.rensabex;

/** Screen point in pixels. */
public class MCPoint {
    public int x;
    public int y;

    public MCPoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
