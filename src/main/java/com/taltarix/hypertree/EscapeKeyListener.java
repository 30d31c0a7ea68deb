/*
 * On the Escape key character, removes the panel's open edit field if there is one, clears the
 * field and the edited link through HTPanel2's static accessors, and repaints; other keys are
 * ignored.
 */
package com.taltarix.hypertree;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class EscapeKeyListener
        implements KeyListener {
    private final HTPanel2 panel;

    public void keyTyped(KeyEvent keyevent) {
    }

    public void keyReleased(KeyEvent keyevent) {
    }

    public void keyPressed(KeyEvent event) {
        if (event.getKeyChar() == '\033') {
            if (HTPanel2.getEditField(panel) != null) {
                panel.remove(HTPanel2.getEditField(panel));
            }
            HTPanel2.setEditField(panel, null);
            HTPanel2.setEditLink(panel, null);
            panel.repaintAll();
        }
    }

    EscapeKeyListener(HTPanel2 panel) {
        this.panel = panel;
    }
}
