/*
 * Drives an HTPanel2 with mouse and key events as a user gives them and checks layout and paint,
 * recentring and panning, collapse, selection, hover messages, double-click execution, label
 * editing, popups and surrogate loading. Before each test the panel is built as an anonymous
 * subclass whose executeNode and loadSurrogateNode only record their node, and a listener records
 * each property change's new value as a message. These lists are synchronized because the panel
 * can add to them from the event thread while the test thread reads them. The fixture adds three
 * children under the root and two under a, and the panel is closed after each test.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The jobs of the Swing panel, driven through mouse events as a user gives them. */
class SwingPanelTest {
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    final List<Object> executed = Collections.synchronizedList(new ArrayList<>());
    final List<Object> surrogatesLoaded = Collections.synchronizedList(new ArrayList<>());
    HTPanel2 panel;
    HyperbolicTree tree;
    StdTreeDataNode root, a, b, c, a1, a2;

    @BeforeEach
    void showTree() {
        panel = onEdt(() -> new HTPanel2() {
            public void executeNode(Object node) {
                executed.add(node);
            }

            public void loadSurrogateNode(Object node) {
                surrogatesLoaded.add(node);
            }
        });
        panel.addPropertyChangeListener(e -> messages.add((String) e.getNewValue()));
        show(panel);
        tree = panel.getHyperbolicTree();
        root = root(tree);
        a = add(tree, root, "a");
        b = add(tree, root, "b");
        c = add(tree, root, "c");
        a1 = add(tree, a, "a1");
        a2 = add(tree, a, "a2");
        // Waiting for a2, the last node added, means that the boxes and positions a test reads
        // come from a paint that holds all five added nodes.
        repaintUntilVisible(panel, tree, a2);
    }

    @AfterEach
    void close() {
        Fixture.close(panel);
    }

    /**
     * Centre of a rectangle by integer division, e.g. (10, 20, 31, 9) gives (25, 24).
     */
    static Point middle(Rectangle r) {
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    @Test
    void insertedNodesAreLaidOutAndPaintedAsBoxesJoinedByLinks() {
        // The root plus the five added nodes make 6.
        assertEquals(6, tree.getTotalNodes());
        BufferedImage image = snapshot(panel);
        Rectangle box = box(tree, a);
        assertTrue(box.contains(position(tree, a)), "box drawn at the node's position");
        // The default fill is gray, checked at the top-left pixel of a's box.
        assertEquals(Color.gray.getRGB(), image.getRGB(box.x, box.y), "box filled");
        assertTrue(count(image, Color.black) > 50, "links drawn");
    }

    @Test
    void clickingANodeAnimatesItToTheCentreAndDraggingPans() {
        Point centre = centre(tree);
        move(panel, middle(box(tree, a1)));
        click(panel, middle(box(tree, a1)), 0);
        // The click only starts an animation, so the test waits until no frames are pending and a1
        // lies within one pixel of the centre.
        waitFor(() -> {
            Point p = new Point();
            tree.getNodePosition(a1, p);
            return !tree.hasPendingFrames() && Math.abs(p.x - centre.x) <= 1 && Math.abs(p.y - centre.y) <= 1;
        }, "a1 at the centre");

        // A drag of (30, 20) starting at the centre must carry a1, which now sits there, by the
        // same offset, within one pixel.
        mouse(panel, MouseEvent.MOUSE_PRESSED, centre.x, centre.y, InputEvent.BUTTON1_DOWN_MASK, false);
        mouse(panel, MouseEvent.MOUSE_DRAGGED, centre.x + 30, centre.y + 20, InputEvent.BUTTON1_DOWN_MASK, false);
        mouse(panel, MouseEvent.MOUSE_RELEASED, centre.x + 30, centre.y + 20, 0, false);
        assertNear(new Point(centre.x + 30, centre.y + 20), position(tree, a1), 1);
    }

    @Test
    void clickingThePlusMinusBoxCollapsesAndExpands() {
        Rectangle box = box(tree, a);
        // Four pixels inside the lower right corner of a's box is where the plus/minus box is hit.
        Point minus = new Point(box.x + box.width - 4, box.y + box.height - 4);
        move(panel, minus);
        click(panel, minus, 0);
        assertFalse(tree.getExpanded(a));
        // isVisible is checked after a paint, so it reflects the collapsed tree as drawn.
        snapshot(panel);
        assertFalse(tree.isVisible(a1), "children hidden");

        // The pointer leaves for b and comes back, so the second click is a fresh hover and click
        // on the same point.
        move(panel, middle(box(tree, b)));
        move(panel, minus);
        click(panel, minus, 0);
        assertTrue(tree.getExpanded(a));
        // Expanding must bring a1 back into a painted frame.
        repaintUntilVisible(panel, tree, a1);
    }

    @Test
    void shiftClickSelectsAndCtrlTogglesInVizControlMode() {
        // A plain click on b comes first; the shift click then selects a alone and brings it up
        // front.
        click(panel, middle(box(tree, b)), 0);
        move(panel, middle(box(tree, a)));
        click(panel, middle(box(tree, a)), InputEvent.SHIFT_DOWN_MASK);
        assertSame(a, tree.getSelectedItem());
        assertTrue(tree.getPainter().isUpFront(a), "selected node brought to the front");

        move(panel, middle(box(tree, b)));
        // Shift with Ctrl adds b, listed before a; the same click again removes it, so Ctrl
        // toggles membership.
        click(panel, middle(box(tree, b)), InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of(b, a), Collections.list(tree.getSelectedNodes()));
        click(panel, middle(box(tree, b)), InputEvent.SHIFT_DOWN_MASK | InputEvent.CTRL_DOWN_MASK);
        assertEquals(List.of(a), Collections.list(tree.getSelectedNodes()));

        // In WINDOWS_MODE a plain click on b selects it alone, replacing a.
        panel.setUIMode(HTPanel2.WINDOWS_MODE);
        click(panel, middle(box(tree, b)), 0);
        assertEquals(List.of(b), Collections.list(tree.getSelectedNodes()));
    }

    @Test
    void hoveringANodeReportsItsTextThroughTheMessageProperty() {
        // Messages from setup are dropped, so only this test's hovers are counted.
        messages.clear();
        move(panel, middle(box(tree, b)));
        assertEquals(List.of("b"), messages);
        // Hovering also marks b as the drop highlight, and its tooltip text is what the panel
        // reports.
        assertSame(b, tree.getDropHighlight());
        b.setTooltipText("tip of b");
        assertEquals("tip of b", panel.getToolTipText(null));

        // Moving onto empty space reports an empty message; with setFeedbackText2 on, the hover
        // over c reports "c-2".
        move(panel, new Point(5, 5));
        panel.setFeedbackText2(true);
        move(panel, middle(box(tree, c)));
        assertEquals(List.of("b", "", "c-2"), messages);
    }

    @Test
    void doubleClickingANodeExecutesIt() {
        // The second press must come while the first click's transition still waits.
        run(() -> panel.setDoubleClickMillis(5000));
        Point p = middle(box(tree, c));
        move(panel, p);
        click(panel, p, 0);
        // A single press, not a full click, serves as the second click of the pair, and the
        // overridden executeNode records c.
        mouse(panel, MouseEvent.MOUSE_PRESSED, p.x, p.y, InputEvent.BUTTON1_DOWN_MASK, false);
        assertEquals(List.of(c), executed);
    }

    @Test
    void labelEditsCommitOnEnterOrPressAndAreDiscardedOnEscape() {
        // Compared in the same event turn, before a late resize of the new window lays the panel out.
        JTextField field = onEdt(() -> {
            JTextField f = panel.startLabelEdit(b, 0, 0);
            // The editor field takes the bounds the painter cached for b's text.
            assertEquals(tree.getPainter().getCachedNodeTextRectangle(b), f.getBounds());
            return f;
        });
        run(() -> {
            field.setText("bee");
            // postActionEvent fires the field's action as Enter would, which commits the text and
            // removes the field, leaving the panel with no child components.
            field.postActionEvent();
        });
        assertEquals("bee", b.getText());
        assertEquals(0, panel.getComponentCount());

        JTextField second = onEdt(() -> panel.startLabelEdit(b, 0, 0));
        run(() -> {
            second.setText("discarded");
            // Escape as a key press discards the typed text and also removes the field.
            second.dispatchEvent(new KeyEvent(second, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ESCAPE, '\033'));
        });
        assertEquals("bee", b.getText());
        assertEquals(0, panel.getComponentCount());

        Point overC = middle(box(tree, c));
        // A null node with a point edits whichever node lies under the point, here c; a press on
        // empty space then commits the text.
        JTextField third = onEdt(() -> panel.startLabelEdit(null, overC.x, overC.y));
        run(() -> third.setText("sea"));
        mouse(panel, MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.BUTTON1_DOWN_MASK, false);
        assertEquals("sea", c.getText());
    }

    @Test
    void aPopupTriggerOverANodeShowsTheMenuForThatNode() {
        JPopupMenu menu = onEdt(() -> {
            JPopupMenu m = new JPopupMenu();
            m.add(new JMenuItem("open"));
            return m;
        });
        panel.setPopup(menu);
        move(panel, new Point(5, 5));
        // A popup trigger press and release over empty space must leave the menu hidden.
        mouse(panel, MouseEvent.MOUSE_PRESSED, 5, 5, InputEvent.BUTTON3_DOWN_MASK, true);
        mouse(panel, MouseEvent.MOUSE_RELEASED, 5, 5, 0, true);
        assertFalse(menu.isVisible(), "nothing over empty space");

        Point p = middle(box(tree, c));
        move(panel, p);
        mouse(panel, MouseEvent.MOUSE_PRESSED, p.x, p.y, InputEvent.BUTTON3_DOWN_MASK, true);
        mouse(panel, MouseEvent.MOUSE_RELEASED, p.x, p.y, 0, true);
        // Over c the menu shows and the panel records c as its popup node; the menu is hidden
        // again so it does not outlive the test.
        assertTrue(menu.isVisible());
        assertSame(c, panel.getPopupNode());
        run(() -> menu.setVisible(false));
    }

    @Test
    void surrogateCueClickAndAutomaticSurrogatesLoadThroughTheClient() {
        ((StdPainter) tree.getPainter()).setStyle(StdPainter.STYLE_INDEX_SURROGATE_CUE, true);
        c.setChildCountEst(4);
        repaintUntilVisible(panel, tree, c);
        Rectangle box = box(tree, c);
        Point cue = new Point(box.x + box.width - 5, box.y + box.height - 5);
        move(panel, cue);
        click(panel, cue, 0);
        assertEquals(List.of(c), surrogatesLoaded);

        // After an embedded surrogate is added under c with the flag true, the test waits for a
        // second recorded load once c is drawn again, with no click.
        tree.getTree().addSurrogateNode(c, TreeDataModel.SHOW_EMBED, true, "more of c");
        repaintUntilVisible(panel, tree, c);
        waitFor(() -> surrogatesLoaded.size() == 2, "automatic surrogate loaded when drawn");
    }
}
