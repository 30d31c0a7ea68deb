/*
 * Single-method callback; StrokeResetter implements it by installing a default BasicStroke.
 */
package com.taltarix.hypertree;

interface StrokeResettable {
    void resetStroke();
}
