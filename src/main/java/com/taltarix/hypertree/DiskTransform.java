/*
 * Evaluates a Möbius disk map from coefficients the constructor copies out of a MobiusTransform,
 * so map works on plain doubles and allocates only the result.
 */
package com.taltarix.hypertree;

final class DiskTransform
        extends PointMapper {
    private double centerReal;
    private double centerImag;
    private double shiftReal;
    private double shiftImag;
    private double denomReal;
    private double denomImag;

    /**
     * Computes (p + shift) / (conj(center) * p + denom). When w is zero, the results are infinite
     * or NaN.
     */
    Complex map(Complex p) {
        double re = p.real;
        double im = p.imag;
        double s = re + shiftReal;
        double t = im + shiftImag;
        // a + ib is conj(center) * p + denom, with the conjugate product expanded into real and
        // imaginary parts.
        double a = re * centerReal + im * centerImag + denomReal;
        double b = im * centerReal - re * centerImag + denomImag;
        double w = a * a + b * b;
        // Dividing by a + ib is done by multiplying by a - ib and dividing by w = |a + ib|².
        return new Complex((s * a + t * b) / w, (t * a - s * b) / w);
    }

    DiskTransform(MobiusTransform transform) {
        Complex center = transform.center;
        Complex rotation = transform.rotation;
        Complex shift = center.divide(rotation);
        Complex denom = rotation.inverseScale(1.0);
        centerReal = center.real;
        centerImag = center.imag;
        shiftReal = shift.real;
        shiftImag = shift.imag;
        denomReal = denom.real;
        denomImag = denom.imag;
    }
}
