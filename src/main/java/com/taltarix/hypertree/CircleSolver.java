package com.taltarix.hypertree;

class CircleSolver {
    
    Complex center;
    boolean clockwise;

    CircleSolver() 
    {
	center = new Complex(0,0);
    }
    
    /*
      Given 2 points a and b, or 2 points on a circle that is orthogonal  
      to the unit circle, this computes the center,c,  of that circle.
     */
    void computeCircleCenter(Complex a1, Complex a2) 
    {
	// x1,y1 -- a1.getReal, getImag
	// x2,y2 -- a2.getReal, getImag
	double x1 = a1.getReal();
	double y1 = a1.getImag();
	double x2 = a2.getReal();
	double y2 = a2.getImag();

	// origin is 0,0 
	double b = 2*(x1*y2 - x2*y1);

	// The points are nearly collinear with the origin. b is set to +1e-6, so a tiny negative b
	// also turns positive and clockwise ends up true.
	if(Math.abs(b)<1e-6) {
	    b = 1e-6;
	}
	double s1 = (1+x2*x2 + y2*y2)/b;
	double s2 = (1+x1*x1 + y1*y1)/b;

	// Sign of the cross product of a1 and a2.
	clockwise = (b>0);

	this.center.real = s2*y2-s1*y1;
	this.center.imag = s1*x1-s2*x2;
    }

}
