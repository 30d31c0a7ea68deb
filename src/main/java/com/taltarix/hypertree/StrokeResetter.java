/*
 * Resets the painter's Graphics2D stroke to a fresh default BasicStroke, 1.0 wide with square caps
 * and miter joins.
 */
package com.taltarix.hypertree;

import java.awt.BasicStroke;

class StrokeResetter
        implements StrokeResettable {
    private final StdPainter2 painter;

    public void resetStroke() {
        painter.graphics2D.setStroke(new BasicStroke());
    }

    StrokeResetter(StdPainter2 painter) {
        this.painter = painter;
    }
}
