package com.taltarix.hypertree;

/**
   This is a static class for performing various computations necessary
   to implement hyperbolic trees.
*/
class HyperbolicMath {

    static final double tanh(double x)
        {
            double e = Math.exp(2*x);
            return (e-1)/(e+1);
        }

    /*
       This function, given a point in the unit disk, returns
       that point rescaled along its ray for the given new
       maximum length.
     */
    static Complex scaleVector(Complex p,double newMaxLength) 
    {
        // Lengths near the origin scale by about newMaxLength, and points on the unit circle stay
        // on it. The origin maps to itself.
        double a = p.getReal();
        double b = p.getImag();

        double r = a*a + b*b;
        double q = 1 - r;
        double t = newMaxLength;
        double sc = 2*t/(Math.sqrt(q*q+4*r*t*t)+q);

        return new Complex(sc*a, sc*b);
    }
    static double scaleFactor(double maxLength, double a)
        {
            double q = 1 - maxLength*maxLength;
            double sc = 2*a/(Math.sqrt(q*q+4*a*a*maxLength*maxLength)+q);
            return maxLength*sc;
        }
    /**
     * Scales p's hyperbolic distance from orig by distRatio, along the same geodesic. A distRatio
     * of 1 leaves p where it is.
     */
    static final Complex translate(Complex orig,Complex p,double distRatio)
        {
            // p transformed into h     
            MobiusTransform h = MobiusTransform.fromPoint(orig);
            p = h.map(p);

    	    double d = p.modulus();

            double td = tanh(HyperbolicMath.atanh(d)*distRatio);
            if (d != 0) p = p.scale(td/d);
            // h^-1(p)
            h = MobiusTransform.fromCenter(orig);

            return h.map(p);
        }    
    /**
     * Inverse of addVelocity(x, x): about 0.2366 gives back 0.12.
     */
    static final double halfAngleRadius(double scale)
        {
            return(scale/(1+Math.sqrt(1-scale*scale)));
        }
    static double radiusFromAngle(double radius,double angle)
        {
            return angle*(1-radius*radius)/(radius*(1-angle*angle));
        }

    /**
     * Hyperbolic distance. It grows without bound as n nears the unit circle.
     */
    static final double distance(Complex m,
                                 Complex n) 
    {
        MobiusTransform h = MobiusTransform.fromPoint(m);
	return 2*atanh(h.map(n).modulus());
    }

    static final double atanh(double a) 
    {
        return .5*Math.log((1+a)/(1-a));
    }

    // to add velocity x and y -- use this
    // (this does not scale the velocities)
    static final double addVelocity(double x,double y) 
    {
        // Stays inside (-1, 1) for inputs inside it: 0.12 with itself gives about 0.2366.
        return (x+y)/(1+x*y);
    }

}
