package com.taltarix.hypertree;

/**
 * Möbius map of the disk, p -> (rotation * p + center) / (1 + conj(center) * rotation * p). The
 * center is the image of zero.
 */
class MobiusTransform extends PointMapper {
    Complex center;
    Complex rotation;

    // (rotation * p + center) / (1 + conj(center) * rotation * p)
    Complex map(Complex p) {
        Complex tp = rotation.multiply(p);
        Complex tc = center.conjugate().multiply(tp);
        // tp is still rotation * p here, so the denominator must be built before center is added
        // to tp below.
        tc = Complex.UNIT_X.add(tc);
        tp = tp.add(center);
        return tp.divide(tc);
    }

    public String toString() {
        StringBuffer s = new StringBuffer("p:");
        s.append(center.toString());
        s.append(" t:");
        s.append(rotation.toString());
        return s.toString();
    }

    /**
     * With center -p and rotation 1, map(p) = (p - p) / (...) = 0, so p is moved to the origin.
     */
    static MobiusTransform fromPoint(Complex p) {
        return new MobiusTransform(p.negate(), Complex.UNIT_X);
    }

    /**
     * s moves q to the origin, and the result applies s first, then fromCenter(q1).
     */
    static MobiusTransform between(Complex p, Complex p2, Complex q) {
        MobiusTransform s = fromPoint(q);
        Complex p1 = s.map(p);
        Complex a = p1.multiply(p2);
        Complex b = p2.subtract(p1);
        Complex c = a.conjugate();
        double d = 1.0 - a.normSquared();
        double r = b.multiply(Complex.UNIT_X.add(c)).getReal() / d;
        double i = b.multiply(Complex.UNIT_X.subtract(c)).getImag() / d;
        Complex q1 = new Complex(r, i);
        MobiusTransform t = fromCenter(q1);
        return t.compose(s);
    }

    // Transform covering the given fraction (1 / s) of the way along this one.
    MobiusTransform atRadius(double s) {
        // a2 = |center|², b2 = |rotation - 1|², c2 = |rotation + 1|². The sign of d = 4a2 - b2
        // picks the interpolation branch below.
        double a2 = center.normSquared();
        double b2 = rotation.subtract(Complex.UNIT_X).normSquared();
        double c2 = rotation.add(Complex.UNIT_X).normSquared();
        double d = 4.0 * a2 - b2;
        double p;
        double k;
        // A clearly negative d uses tangent interpolation of the angle phi.
        if (d <= -1e-06) {
            double phi = Math.atan2(Math.sqrt(-d), Math.sqrt(c2));
            double phi_s = phi / s;
            double K = Math.tan(phi_s);
            double k2 = K * K;
            p = k2 * b2 / -d;
            k = Math.sqrt(4.0 * p / ((1.0 + p) * b2));
        } else {
            double e2 = b2 / c2;
            double t;
            // When |d| is below 1e-06, the linear limit t = 1 / s is used, so sqrt(d / c2) and
            // atanh are never taken near zero.
            if (d < 1e-06) {
                t = 1.0 / s;
            } else {
                double e = Math.sqrt(d / c2);
                double phi = HyperbolicMath.atanh(e);
                double phi_s = phi / s;
                t = HyperbolicMath.tanh(phi_s) / e;
            }
            p = e2 * t * t;
            k = t * Math.sqrt((1.0 + e2) / (1.0 + p));
        }
        // args always has modulus 1, since ((1-p)/(1+p))² + 4p/(1+p)² = 1. Its imaginary sign
        // follows rotation, and zero counts as positive.
        Complex args = new Complex((1.0 - p) / (1.0 + p), 2.0 * Math.sqrt(p) / (1.0 + p)
                * (rotation.getImag() >= 0.0 ? 1.0 : -1.0));
        Complex pt = center.scale(k).multiply(
                args.divide(rotation).sqrt());
        return new MobiusTransform(pt, args);
    }

    /**
     * A zoom of exactly 1 skips the radial rescaling of ScaledTransform.
     */
    PointMapper withZoom(double z) {
        if (z == 1.0) {
            return new DiskTransform(this);
        }
        return new ScaledTransform(this, z);
    }

    PointMapper toDiskTransform() {
        return new DiskTransform(this);
    }

    /**
     * This inverts map only when rotation has modulus 1, because the derivation uses rotation *
     * conj(rotation) = 1.
     */
    MobiusTransform inverse() {
        Complex b = rotation.conjugate();
        Complex a = b.multiply(center).negate();
        return new MobiusTransform(a, b);
    }

    /**
     * Sends zero to p.
     */
    static MobiusTransform fromCenter(Complex p) {
        return new MobiusTransform(p, Complex.UNIT_X);
    }

    double visualAngle() {
        double a = center.modulus();
        double b = rotation.subtract(Complex.UNIT_X).modulus();
        double c = rotation.add(Complex.UNIT_X).modulus();
        double d = 4.0 * a * a - b * b;
        double r = Math.sqrt(Math.abs(d));
        double th = Math.atan2(b, c);
        double s;
        // Near r = 0, atanh(r/c)/r and atan(r/c)/r both tend to 1/c, so s takes its limit 2a/c.
        if (r < 1e-06) {
            s = (2.0 * a) / c;
        } else {
            s = 2.0 * (a / r) * (d > 0.0 ? HyperbolicMath.atanh(r / c) : Math.atan2(r, c));
        }
        return th + s;
    }

    /**
     * Returns the map that applies t first and then this. Its center is this.map(t.center), the
     * image of zero.
     */
    MobiusTransform compose(MobiusTransform t) {
        Complex c = center;
        Complex a = rotation;
        Complex d = t.center;
        Complex b = t.rotation;

        Complex tc = c.conjugate();
        Complex delta = tc.multiply(d);
        delta = a.multiply(delta);
        delta = delta.add(Complex.UNIT_X);

        Complex tp = a.multiply(d);
        tp = tp.add(c);
        tp = tp.divide(delta);

        Complex ta = c;
        Complex tb = d.conjugate();
        ta = ta.multiply(tb);
        ta = a.add(ta);
        ta = b.multiply(ta);
        ta = ta.divide(delta);
        return new MobiusTransform(tp, ta);
    }

    /**
     * s sends a to zero and t sends zero to b, so a goes to b. The middle factor multiplies by
     * v/u, turning s(toCenter) toward t's preimage of toCenter.
     */
    static MobiusTransform mapPair(Complex a, Complex b, Complex toCenter) {
        MobiusTransform s = fromPoint(a);
        MobiusTransform t = fromCenter(b);
        Complex u = s.map(toCenter);
        Complex v = t.inverse().map(toCenter);
        return t.compose(
                new MobiusTransform(Complex.ZERO, v.divide(u))).compose(s);
    }

    MobiusTransform(Complex center, Complex rotation) {
        this.center = center;
        this.rotation = rotation.normalize();
    }
}
