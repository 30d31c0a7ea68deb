/*
 * Holds one cached link's two screen points and root offset, which LinkCache updates in place.
 */
package com.taltarix.hypertree;

import java.awt.Point;

class CachedPlacement {
    Point from;
    Point to;
    int offsetX;
    int offsetY;

    CachedPlacement(Point from, Point to, int offsetX, int offsetY) {
        this.from = from;
        this.to = to;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
}
