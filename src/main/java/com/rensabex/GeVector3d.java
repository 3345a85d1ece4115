/*
 * Has the same double fields as GePnt3d but is a separate type. Neither one converts to the other
 * here.
 */
package com.rensabex;

/** 3D vector, as the library hands it over. */
public class GeVector3d {
    public double x;
    public double y;
    public double z;

    public GeVector3d(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
