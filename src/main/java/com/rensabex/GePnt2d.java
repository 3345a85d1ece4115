/*
 * Mutable float coordinates held in public fields and set by the constructor.
 */
package com.rensabex;

/** 2D point in screen units, as the library hands it over. */
public class GePnt2d {
    public float x;
    public float y;

    public GePnt2d(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
