/*
 * Applies a radial zoom by scale, then the DiskTransform of the given Möbius map.
 */
package com.taltarix.hypertree;

final class ScaledTransform
        extends PointMapper {
    private DiskTransform disk;
    private double scale;

    Complex map(Complex p) {
        double x = p.real;
        double y = p.imag;
        double r = x * x + y * y;
        double a = 1.0 - r;
        double f = 4.0 * r * scale * scale + a * a;
        // At r = 0, s equals scale; at r = 1, s is 1 for positive scale, so the rim stays on the
        // rim.
        double s = 2.0 * scale / (Math.sqrt(f) + a);
        return disk.map(new Complex(s * x, s * y));
    }

    ScaledTransform(MobiusTransform mobius, double s) {
        scale = s;
        disk = new DiskTransform(mobius);
    }
}
