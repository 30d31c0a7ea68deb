/*
 * Tests the AWT panel by inserting nodes, painting through update into an image and checking
 * pixels. It then drives an Alt-drag stretch gesture on both panel kinds with synthetic mouse
 * events, reading the stretch factor after each drag while the panel's maximum stretch is changed
 * between drags.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The AWT panel, and the stretch gesture that both panels offer. */
class AwtPanelTest {

    @Test
    void awtPanelLaysOutAndPaintsInsertedNodesThroughUpdateAndPaint() {
        HTPanel panel = show(onEdt(HTPanel::new));
        try {
            HyperbolicTree tree = panel.getHyperbolicTree();
            StdTreeDataNode a = add(tree, root(tree), "a");
            StdTreeDataNode a1 = add(tree, a, "a1");
            repaintUntilVisible(panel, tree, a1);
            assertEquals(3, tree.getTotalNodes());
            BufferedImage image = onEdt(() -> {
                BufferedImage i = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
                // Paints through update rather than paint, covering the AWT panel's own update
                // path.
                panel.update(i.getGraphics());
                return i;
            });
            Rectangle box = box(tree, a1);
            assertTrue(box.contains(position(tree, a1)));
            // The top-left pixel of a1's cached text box must be the gray fill; the box comes from
            // the last paint, so it is read after repaintUntilVisible.
            assertEquals(Color.gray.getRGB(), image.getRGB(box.x, box.y), "box filled");
            assertTrue(count(image, Color.black) > 20, "links drawn");
        } finally {
            close(panel);
        }
    }

    /** Alt-drags away from the tree's centre and back, with the stretch factor capped by the panel. */
    private static void stretch(Component panel, HyperbolicTree tree, Runnable capAtTwo) {
        Point centre = centre(tree);
        // Pixel offset of the press from the centre; ModelRulesTest shows scaleFactor at stretch
        // 1.0 returns its ratio, so this is that ratio times half the painter's height.
        int onCircle = (int) (HyperbolicMath.scaleFactor(HyperbolicMath.addVelocity(.12, .12), 1.0) * centre.y);
        StdPainter painter = (StdPainter) tree.getPainter();
        // centre is in painter coordinates, so the margins are added to reach panel coordinates
        // for the mouse events.
        centre.translate(painter.getLeftMargin(), painter.getTopMargin());
        int alt = InputEvent.ALT_DOWN_MASK | InputEvent.BUTTON1_DOWN_MASK;
        mouse(panel, MouseEvent.MOUSE_PRESSED, centre.x + onCircle, centre.y, alt, false);
        // Dragging outward from one offset to two must raise the stretch above 1.5.
        mouse(panel, MouseEvent.MOUSE_DRAGGED, centre.x + 2 * onCircle, centre.y, alt, false);
        double stretched = tree.getStretchFactor();
        assertTrue(stretched > 1.5, "outward drag stretches: " + stretched);
        // The cap drops to 2.0 only now, so the farther drag to three offsets must leave the
        // factor as it was.
        capAtTwo.run();
        mouse(panel, MouseEvent.MOUSE_DRAGGED, centre.x + 3 * onCircle, centre.y, alt, false);
        assertEquals(stretched, tree.getStretchFactor(), "refused past the maximum");
        // Dragging back inside the press point, to half the offset, must shrink the factor below
        // 1.0 by the release.
        mouse(panel, MouseEvent.MOUSE_DRAGGED, centre.x + onCircle / 2, centre.y, alt, false);
        mouse(panel, MouseEvent.MOUSE_RELEASED, centre.x + onCircle / 2, centre.y, 0, false);
        assertTrue(tree.getStretchFactor() < 1.0, "inward drag shrinks: " + tree.getStretchFactor());
    }

    @Test
    void altDraggingChangesTheStretchFactorWithinTheLimitsInEitherPanel() {
        HTPanel awt = show(onEdt(HTPanel::new));
        HTPanel2 swing = show(onEdt(HTPanel2::new));
        try {
            // First without margins, then about the centre of a tree drawn inside 30 px margins.
            for (int margin : new int[] {0, 30}) {
                for (Component panel : List.of(awt, swing)) {
                    HyperbolicTree tree = panel == awt ? awt.getHyperbolicTree() : swing.getHyperbolicTree();
                    ((StdPainter) tree.getPainter()).setLeftMargin(margin);
                    ((StdPainter) tree.getPainter()).setTopMargin(margin);
                    run(() -> {
                        // Re-applies the panel's own bounds and resets the stretch to 1.0 on the
                        // event thread, so each round starts fresh with its margins before the
                        // snapshot repaints.
                        panel.setBounds(panel.getBounds());
                        tree.setStretchFactor(1.0);
                    });
                    snapshot(panel);
                }
                // Raises the cap that the previous round left at 2.0, so this round's first drag
                // is not limited.
                awt.setMaxStretch(10);
                swing.setMaxStretch(10);
                stretch(awt, awt.getHyperbolicTree(), () -> awt.setMaxStretch(2.0));
                stretch(swing, swing.getHyperbolicTree(), () -> swing.setMaxStretch(2.0));
            }
        } finally {
            close(awt);
            close(swing);
        }
    }
}
