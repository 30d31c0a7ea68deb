/*
 * Builds a small tree, with a, b and c under the root and a1 under a, in a shown HTPanel2 before
 * each test. It then checks layout styles, view moves and queries by reading node positions in
 * pixels, compared with the painter centre captured after the first full paint, within a pixel or
 * so.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Layout styles, the calls that move the view, and the queries on a shown tree. */
class LayoutAndQueryTest {
    HTPanel2 panel;
    HyperbolicTree tree;
    StdTreeDataNode root, a, b, c, a1;
    Point centre;

    @BeforeEach
    void showTree() {
        panel = show(onEdt(HTPanel2::new));
        tree = panel.getHyperbolicTree();
        root = root(tree);
        a = add(tree, root, "a");
        b = add(tree, root, "b");
        c = add(tree, root, "c");
        a1 = add(tree, a, "a1");
        repaintUntilVisible(panel, tree, a1);
        centre = centre(tree);
    }

    @AfterEach
    void close() {
        Fixture.close(panel);
    }

    /**
     * Each child's offset from the root, dotted with (dx, dy), must exceed 20 px: for RIGHT, (1,
     * 0), a child 50 px right of the root scores 50.
     */
    private void assertChildrenToward(int style, int dx, int dy) {
        run(() -> tree.setLayoutStyle(style));
        Point r = position(tree, root);
        for (StdTreeDataNode child : List.of(a, b, c)) {
            Point p = position(tree, child);
            assertTrue((p.x - r.x) * dx + (p.y - r.y) * dy > 20, "style " + style + ": " + child + " at " + p);
        }
    }

    @Test
    void layoutStylesGrowTheTreeTheirWayAndKeepTheCentredNode() {
        assertChildrenToward(HyperbolicTree.RIGHT, 1, 0);
        assertChildrenToward(HyperbolicTree.LEFT, -1, 0);
        assertChildrenToward(HyperbolicTree.TOP, 0, -1);
        assertChildrenToward(HyperbolicTree.BOTTOM, 0, 1);
        run(() -> {
            tree.setLayoutOrientation(90);
            tree.setLayoutFraction(0.5);
        });
        // With orientation 90 and fraction 0.5, the client-defined style grows the children to the
        // left.
        assertChildrenToward(HyperbolicTree.CLIENT_DEFINED, -1, 0);
        int aBefore = position(tree, a).y;
        run(() -> tree.setLayoutFirstToLast(true));
        // Reversing the order puts c where a was.
        assertEquals(aBefore, position(tree, c).y, "child order reversed");

        run(() -> tree.moveNodeToCenter(a1));
        run(() -> tree.setLayoutStyle(HyperbolicTree.RADIAL));
        // Changing the style keeps a1, the centred node, at the centre.
        assertNear(centre, position(tree, a1), 1);
        // An unknown style number raises an Error, not an exception.
        assertThrows(Error.class, () -> tree.setLayoutStyle(6));
        assertThrows(IllegalArgumentException.class, () -> tree.setLayoutFraction(1.5));
    }

    @Test
    void theViewMovesToNodesAndPointsAtOnceOrAnimated() {
        run(() -> tree.moveNodeToCenter(b));
        assertNear(centre, position(tree, b), 1);
        run(tree::moveHome);
        assertNear(centre, position(tree, root), 0);
        Point pa = position(tree, a);
        run(() -> tree.movePointToCenter(pa.x, pa.y));
        assertNear(centre, position(tree, a), 1);
        run(() -> tree.moveNodeToPoint(b, 100, 120));
        assertNear(new Point(100, 120), position(tree, b), 1);
        run(tree::moveHome);

        Point pc = position(tree, c);
        // The call returns a positive value; the frames run only as the panel paints, so the
        // repaint and the wait are needed.
        assertTrue(onEdt(() -> tree.animatePointToCenter(pc.x, pc.y, 0.0, 0)) > 0);
        run(panel::repaintAll);
        waitFor(() -> !tree.hasPendingFrames(), "frames consumed by the panel's paint");
        assertNear(centre, position(tree, c), 1);

        run(() -> tree.setExpanded(a, false));
        snapshot(panel);
        // ensureVisible expands the collapsed parent a and animates a1 to the centre.
        assertTrue(onEdt(() -> tree.ensureVisible(a1)));
        assertTrue(tree.getExpanded(a));
        waitFor(() -> !tree.hasPendingFrames(), "animation to a1");
        assertNear(centre, position(tree, a1), 1);

        run(() -> tree.setView(a, 300, 200, 2.0));
        assertEquals(2.0, tree.getStretchFactor());
        run(() -> tree.moveNodeToCenter(a1));
        run(() -> tree.setStretchFactor(3.0));
        // After the stretch changes, (-1, -1) still yields a1, the node at the centre.
        assertSame(a1, tree.getNearestNode(-1, -1), "the centre maps back at the new stretch");
        assertThrows(IllegalArgumentException.class, () -> tree.setStretchFactor(100.5));
        // Stretch factors as large as 100.5 or as small as 0.0005 are refused.
        assertThrows(IllegalArgumentException.class, () -> tree.setStretchFactor(0.0005));
    }

    @Test
    void queriesAnswerFromTheLayoutAndWhatWasDrawn() {
        Point pa = position(tree, a);
        boolean[] where = new boolean[4];
        assertSame(a, tree.hitTest(pa.x, pa.y));
        assertSame(a, tree.hitTestNode(null, pa.x, pa.y, where));
        // A hit on a sets the first two flags and leaves the other two clear.
        assertTrue(where[0] && where[1] && !where[2] && !where[3]);
        // The corner at (5, 5) is empty.
        assertNull(tree.hitTest(5, 5));
        assertSame(a, tree.getNearestNode(pa.x + 3, pa.y + 3));

        Rectangle area = new Rectangle();
        tree.getNodeArea(a, area);
        assertTrue(area.contains(pa) && area.contains(box(tree, a)), "area " + area);
        Point view = new Point();
        assertSame(root, tree.getViewPosition(view));
        // The view reports the root and the painter centre while nothing has been moved.
        assertEquals(centre, view);

        assertEquals(0.0, tree.distanceFromCenter(root), 1e-9);
        assertEquals(1.0, tree.getScale(root), 1e-9);
        double toA = tree.distanceFromCenter(a);
        assertTrue(toA > 0.1 && tree.getScale(a) < 1.0);
        // Distance from the centre, which holds the root, equals the distance between root and a.
        assertEquals(toA, tree.distanceBetweenNodes(root, a), 1e-9);
        assertTrue(tree.distanceBetweenNodes(a1, b) > toA);
        assertTrue(HyperbolicTree.getVersion().startsWith("HTJ"));

        assertEquals(List.of(root, a, a1, b, c), Collections.list(tree.getTree().getNodes()));
        // getNodes walks depth first from the root; getLinks gives the same order without the
        // root.
        assertEquals(List.of(a, a1, b, c), Collections.list(tree.getTree().getLinks()));
    }
}
