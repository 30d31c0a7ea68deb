package com.taltarix.hypertree;

/**   
      A class representing a complex number.
*/
class Complex {

 
   
     /**
      * The fields are not final, so never pass these shared constants where a Complex is written
      * in place, such as mapPoint's tmp.
      */
     static final Complex ZERO = new Complex(0.0,0.0);
     static final Complex UNIT_X = new Complex(1.0,0.0);
     static final Complex UNIT_Y = new Complex(0.0,1.0);

    /** creates a copy of z */
    Complex(Complex z) {
	    real = z.real;
	    imag = z.imag; 
    }

    public String toString() 
    {
		return real + "+" + imag + 'i';
    }	
    Complex(double a, double b) {
		real = a;
		imag = b; 
    }
    /** returns the sum of this with z */
    final Complex add(Complex z) {
		return new Complex(real+z.real,
			    imag+z.imag);
    }

    /** returns the difference of this with z */
    final Complex subtract(Complex z) {
		return new Complex(real-z.real,
			    imag-z.imag);
    }

    /** returns the product of this complex value with z */
    final Complex multiply(Complex z) {
        return new Complex(real*z.real-imag*z.imag,
			    real*z.imag+imag*z.real);
    }

    /*
      This returns the sqrt of this as both +/- zero defined as the
      positive root.
      
     */
    final Complex sqrt() {
        double r = Math.sqrt((Math.abs(real)+
                              Math.sqrt(real*real+imag*imag))*0.5);
        if(r==0) return ZERO;

        double im = (imag/r)*0.5;

        // Principal root, whose real part is never negative. Example: -4 gives r = sqrt((4+4)/2) =
        // 2 and im = 0, so the result is 2i.
        if(real>0) {
            return new Complex(r,im);
        } if(imag>=0) {
            return new Complex(im,r);
        } else {
            return new Complex(-im,-r);
        }
    }

    /**
      Returns the additive inverse of this complex number (*-1).
     */
    final Complex negate() {
        return new Complex(-real,-imag);
    }

    /** 
     * returns the complex conjugate of this complex number. 
     */
    final Complex conjugate() {
		return new Complex(real,-imag);
    }

    final double normSquared() {
        return real*real + imag*imag;
    }

    /**
      Multiply this number by a scalar.
     */
    final Complex scale(double t) {
        return new Complex(t*real,t*imag);
    }

    /** returns the scalar t divided by this number */
    final Complex inverseScale(double t) {
		// Computes t times conj(z)/|z|². A zero value gives infinite or NaN parts.
		double s = real*real + imag*imag;
		return new Complex(t*real / s, -(t*imag)/s);
    }

    
    /**
      * Divide this number by z.
      */
     final Complex divide(Complex z) {
		 // Dividing by zero yields infinite or NaN parts, not an exception.
		 double t = z.real*z.real + z.imag*z.imag;
		 return new Complex((real*z.real+imag*z.imag)/t, 
			    (imag*z.real-real*z.imag)/t);
     }

     /**
      Divide this number by a scalar.
     */
    final Complex divideScalar(double a) {
        return new Complex(real/a,imag/a);
    }

    /**
      scale this complex to unit modulus.
     */
    final Complex normalize() {
        // Zero gives NaN parts.
        return divideScalar(modulus());
    }

    /**
      compute sqrt(real*real + imag*imag).
     */
    final double modulus() {
        return Math.sqrt(real*real+imag*imag);
    }

    /**
      returns the real part of a complex number.
     */
    final double getReal() { return real; }

    /**
      returns the imaginary part of a complex number.
     */
    final double getImag() { return imag; }

    /**
     * Overloads equals(Object) instead of overriding it, so Object-typed callers still compare
     * identity. The comparison is exact: 0.0 equals -0.0, and NaN never matches.
     */
    public final boolean equals(Complex w) {
        return (w.real == real && w.imag == imag);
    }


    /**
     * Other classes write these fields directly, for example CircleSolver and mapPoint.
     */
    double real;
    double imag; 
}
