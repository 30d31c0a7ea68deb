/*
 * Forwards mouse presses to panel.onMouseEvent only when the panel itself is the event source;
 * presses from any other source are dropped.
 */
package com.taltarix.hypertree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class PanelMouseListener
        extends MouseAdapter {
    private final HTPanel panel;

    public void mousePressed(MouseEvent event) {
        if (event.getSource() == panel) {
            panel.onMouseEvent(event);
        }
    }

    PanelMouseListener(HTPanel panel) {
        this.panel = panel;
    }
}
