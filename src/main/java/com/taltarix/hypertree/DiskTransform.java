package com.taltarix.hypertree;

final class DiskTransform
        extends PointMapper {
    private double cosA;
    private double sinA;
    private double offsetX;
    private double offsetY;
    private double numReal;
    private double numImag;

    /**
     * p.real goes into y and p.imag into x. When w is zero, the results are infinite or NaN.
     */
    Complex map(Complex p) {
        double y = p.real;
        double x = p.imag;
        double s = y + offsetX;
        double t = x + offsetY;
        double a = y * cosA + x * sinA + numReal;
        double b = x * cosA - y * sinA + numImag;
        double w = a * a + b * b;
        return new Complex((s * a + t * b) / w, (t * a - s * b) / w);
    }

    /**
     * Precomputes fixed coefficients so that map needs only arithmetic and one division per point.
     */
    DiskTransform(MobiusTransform transform) {
        Complex centered = transform.center;
        Complex conjugated = transform.conjugate;
        Complex ratio = centered.divide(conjugated);
        Complex scaled = conjugated.inverseScale(1.0);
        cosA = centered.real;
        sinA = centered.imag;
        offsetX = ratio.real;
        offsetY = ratio.imag;
        numReal = scaled.real;
        numImag = scaled.imag;
    }
}
