/*
 * Commits a label edit by passing the action event's command string to commitLabelEdit on the
 * panel it was built with.
 */
package com.taltarix.hypertree;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LabelEditListener
        implements ActionListener {
    private final HTPanel2 panel;

    public void actionPerformed(ActionEvent event) {
        panel.commitLabelEdit(event.getActionCommand());
    }

    LabelEditListener(HTPanel2 panel) {
        this.panel = panel;
    }
}
