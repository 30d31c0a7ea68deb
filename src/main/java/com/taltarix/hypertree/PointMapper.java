/*
 * Declares an abstract mapping from one complex point to another.
 */
package com.taltarix.hypertree;

    abstract class PointMapper {

	abstract Complex map(Complex p);
	
    }
