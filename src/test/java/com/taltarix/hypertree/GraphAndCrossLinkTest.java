/*
 * Shows an HTPanel2 for each test and checks cross links and a graph model in it. The cross-link
 * test stores data on a link, counts magenta pixels before and after cross links are drawn, and
 * removes the link. The graph test builds a node with two parents, expands it under its second
 * parent with and without main-parent mode, checks hover outlining, removes links and nodes, and
 * ends back on a plain tree model.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Cross links, and a graph model whose nodes may have several parents, in a shown panel. */
class GraphAndCrossLinkTest {
    HTPanel2 panel;
    HyperbolicTree tree;

    @BeforeEach
    void show() {
        panel = Fixture.show(onEdt(HTPanel2::new));
        tree = panel.getHyperbolicTree();
    }

    @AfterEach
    void close() {
        Fixture.close(panel);
    }

    @Test
    void crossLinksKeepTheirDataAndAreDrawnWhenAskedFor() {
        StdTreeDataNode a1 = add(tree, root(tree), "a1");
        add(tree, root(tree), "between");
        StdTreeDataNode b1 = add(tree, root(tree), "b1");
        tree.addCrossLink(a1, b1, "data");
        assertEquals("data", tree.getCrossLinkData(a1, b1));
        // Cross-link data is kept per direction: b1 to a1 has none.
        assertNull(tree.getCrossLinkData(b1, a1));
        assertArrayEquals(new Object[] {a1, b1, "data"}, (Object[]) tree.getCrossLinks().nextElement());

        a1.setLinkColor(Color.magenta);
        // Magenta pixels from a1's tree link alone, the baseline before cross links are drawn.
        int treeLinkOnly = count(snapshot(panel), Color.magenta);
        tree.setDrawCrossLinks(true);
        assertTrue(count(snapshot(panel), Color.magenta) > treeLinkOnly + 20, "cross link drawn");

        tree.removeCrossLink(a1, b1);
        assertNull(tree.getCrossLinkData(a1, b1));
        assertFalse(tree.getCrossLinks().hasMoreElements());
    }

    private StdGraphDataNode addNode(StdGraphDataModel model, StdGraphDataNode parent, String text) {
        StdGraphDataNode node = new StdGraphDataNode(text, null, null, null);
        run(() -> model.insertChildAt(parent, node, parent.getChildCount()));
        return node;
    }

    @Test
    void aGraphModelShowsASharedNodeUnderEachParentAndMovesItsChildrenOnExpansion() {
        StdGraphDataModel model = new StdGraphDataModel();
        run(() -> tree.setTree(model));
        StdGraphDataNode root = (StdGraphDataNode) model.getRoot();
        StdGraphDataNode a = addNode(model, root, "a");
        StdGraphDataNode b = addNode(model, root, "b");
        StdGraphDataNode shared = addNode(model, a, "shared");
        StdGraphDataNode x = addNode(model, shared, "x");
        // addLink returns a separate Link object standing for shared under b, which the tree lays
        // out as its own place.
        Link underB = onEdt(() -> model.addLink(shared, b));
        assertNotSame(shared, underB);
        assertEquals(List.of(a, b), Collections.list(model.getParents(shared)));
        // Root, a, b, shared, x and the second place of shared make six.
        assertEquals(6, tree.getTotalNodes());
        repaintUntilVisible(panel, tree, underB);
        // x is shown, and under b the shared node starts collapsed.
        assertTrue(tree.isVisible(x) && !tree.getExpanded(underB));

        model.setMainParentMode(true);
        run(() -> tree.setExpanded(underB, true));
        assertFalse(tree.getExpanded(underB), "in main-parent mode only the first parent expands it");
        model.setMainParentMode(false);
        // Outside main-parent mode the expansion under b works, b becomes the first parent and the
        // children move, so x ends nearer underB than shared.
        run(() -> tree.setExpanded(underB, true));
        repaintUntilVisible(panel, tree, x);
        assertFalse(tree.getExpanded(shared));
        assertSame(b, model.getFirstParent(shared));
        Point px = position(tree, x);
        assertTrue(px.distance(position(tree, underB)) < px.distance(position(tree, shared)), "x now under b");

        ((StdPainter) tree.getPainter()).setStyle(StdPainter.STYLE_ALL);
        Rectangle other = box(tree, shared);
        move(panel, new Point(box(tree, underB).x + 3, box(tree, underB).y + 3));
        // Hovering over one place of shared outlines its other place in black, just outside its
        // text box.
        assertEquals(Color.black.getRGB(), snapshot(panel).getRGB(other.x - 2, other.y - 2), "other place outlined");

        run(() -> model.removeLink(underB));
        assertEquals(1, shared.getParentCount());
        assertEquals(0, b.getChildCount());
        run(() -> model.removeLink(shared));
        assertEquals(0, a.getChildCount());
        // Removing the last link of shared takes it and x out of the tree, leaving root, a and b.
        assertEquals(3, tree.getTotalNodes());
        run(() -> model.removeNode(root));
        assertEquals(3, tree.getTotalNodes(), "a node without parents stays");

        run(() -> tree.setTree(new StdTreeDataModel()));
        repaintUntilVisible(panel, tree, add(tree, root(tree), "in a plain tree again"));
    }
}
