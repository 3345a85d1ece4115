/*
 * Mutable double-precision coordinates held in public fields and set by the constructor.
 */
package com.rensabex;

/** 3D point, as the library hands it over. */
public class GePnt3d {
    public double x;
    public double y;
    public double z;

    public GePnt3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
