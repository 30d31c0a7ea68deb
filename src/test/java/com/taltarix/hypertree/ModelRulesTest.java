/*
 * Tests the data models and math without showing a panel: value ranges on nodes, surrogate nodes,
 * tree walks and cycle refusal, graph parent order, the priority heap, Mobius transforms and the
 * scale-factor inverse. Each test builds its own model or values, so they share no state.
 */
package com.taltarix.hypertree;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

/** The rules of the models and the geometry that the jobs rest on. */
class ModelRulesTest {

    static StdTreeDataNode node(String text) {
        return new StdTreeDataNode(text, null, null, null);
    }

    @Test
    void nodesAndTheModelRefuseValuesOutsideTheirRules() {
        StdTreeDataNode leaf = node("leaf");
        // Quantity values just above 1 or below 0 are refused, as are thicknesses 0 and 21, while
        // -1 is accepted.
        assertThrows(IllegalArgumentException.class, () -> leaf.setQuantityValue(1.01f));
        assertThrows(IllegalArgumentException.class, () -> leaf.setQuantityValue(-0.01f));
        assertThrows(IllegalArgumentException.class, () -> leaf.setLinkThickness(0));
        assertThrows(IllegalArgumentException.class, () -> leaf.setLinkThickness(21));
        leaf.setLinkThickness(-1);
        assertEquals(-1, leaf.getLinkThickness());

        StdTreeDataModel model = new StdTreeDataModel();
        Object root = model.getRoot();
        // A surrogate needs a child estimate; a node with children is refused as a surrogate, and
        // so is an estimate on it.
        assertThrows(IllegalArgumentException.class, () -> model.addSurrogateNode(leaf, 0, false, null), "no estimate");
        model.insertChildAt(root, leaf, 0);
        assertThrows(IllegalArgumentException.class, () -> model.addSurrogateNode(root, 0, false, null), "has children");
        assertThrows(IllegalArgumentException.class, () -> ((StdTreeDataNode) root).setChildCountEst(2));

        StdTreeDataNode other = node("other");
        leaf.setChildCountEst(3);
        other.setChildCountEst(5);
        model.addSurrogateNode(leaf, TreeDataModel.SHOW_NEW, false, "leaf.tre");
        // other is not in the model but still becomes a surrogate; passing true marks it
        // automatic.
        model.addSurrogateNode(other, TreeDataModel.SHOW_REPLACE, true, "other.tre");
        assertTrue(model.isSurrogateNode(leaf) && !model.isSurrogateAutomatic(leaf) && model.isSurrogateAutomatic(other));
        assertEquals(TreeDataModel.SHOW_REPLACE, model.getSurrogateShowExternal(other));
        // A node that is not a surrogate answers SHOW_EMBED.
        assertEquals(TreeDataModel.SHOW_EMBED, model.getSurrogateShowExternal(root));
        assertEquals("other.tre", model.getSurrogateExternalURL(other));
        assertEquals(List.of(leaf, other), Collections.list(model.getSurrogateNodes()));
        assertTrue(model.removeSurrogateNode(leaf));
        // Removal reports true only the first time.
        assertFalse(model.removeSurrogateNode(leaf));
        model.removeAllSurrogatesNodes();
        assertEquals(0, model.getSurrogateNodeCount());
    }

    @Test
    void treeModelsWalkPathsSiblingsAndDepthFirstAndRefuseCycles() {
        StdTreeDataModel model = new StdTreeDataModel();
        StdTreeDataNode root = (StdTreeDataNode) model.getRoot();
        StdTreeDataNode a = node("a"), a1 = node("a1"), a2 = node("a2"), b = node("b"), b1 = node("b1");
        model.insertChildAt(root, a, 0);
        model.insertChildAt(root, b, 1);
        model.insertChildAt(a, a1, 0);
        model.insertChildAt(a, a2, 1);
        model.insertChildAt(b, b1, 0);
        assertEquals(List.of(root, a, a1, a2, b, b1), Collections.list(model.getNodes()));
        assertEquals(List.of(a, a1, a2, b, b1), Collections.list(model.getLinks()));

        assertNull(model.getPrevChild(root, a));
        assertSame(a, model.getPrevChild(root, b));
        assertSame(b, model.getNextChild(root, a));
        assertNull(model.getNextChild(root, b));
        assertSame(a2, model.getLastChild(a));

        // The path runs from the root down to a1.
        assertArrayEquals(new Object[] {root, a, a1}, model.getPathToRoot(a1, 0));
        StdTreeDataNode detached = node("detached");
        detached.insertChildAt(node("under"), 0);
        // A node whose ancestors never reach the model's root has no path.
        assertNull(model.getPathToRoot((Link) detached.getChildAt(0), 0));

        // Each of these would make a cycle and is refused with false: a node under itself, the
        // root under a1, and a under its own child a2.
        assertFalse(a.insertChildAt(a, 0));
        assertFalse(a1.insertChildAt(root, 0));
        assertFalse(a2.insertChildAt(a, 0));
        model.insertChildAt(b1, root, 0);
        // Through the model, inserting the root returns without changing anything.
        assertEquals(0, b1.getChildCount(), "the root is never inserted");
    }

    @Test
    void graphNodesKeepTheirParentsInOrderAndLoseTheNodeWithTheLastLink() {
        StdGraphDataModel model = new StdGraphDataModel();
        StdGraphDataNode root = (StdGraphDataNode) model.getRoot();
        StdGraphDataNode p1 = new StdGraphDataNode("p1", null, null, null);
        StdGraphDataNode p2 = new StdGraphDataNode("p2", null, null, null);
        StdGraphDataNode p3 = new StdGraphDataNode("p3", null, null, null);
        StdGraphDataNode n = new StdGraphDataNode("n", null, null, null);
        model.insertChildAt(root, p1, 0);
        model.insertChildAt(root, p2, 1);
        model.insertChildAt(root, p3, 2);
        model.insertChildAt(p1, n, 0);
        model.addLink(n, p2);
        // A second addLink for the same pair returns the existing link.
        assertSame(model.addLink(n, p2), model.getLink(n, p2), "linking twice gives the same link");
        model.addLink(n, p3);
        // Parent order after each move, starting from p1, p2, p3: p3, p1, p2; then p2, p3, p1;
        // finally null, p1, p2, p3.
        model.moveParent(n, p3, p1);
        assertEquals(Arrays.asList(p3, p1, p2), Collections.list(model.getParents(n)));
        model.moveParent(n, p2, null);
        assertEquals(Arrays.asList(p2, p3, p1), Collections.list(model.getParents(n)));
        model.moveParent(n, null, null);
        model.moveParent(n, p1, null);
        assertEquals(Arrays.asList(null, p1, p2, p3), Collections.list(model.getParents(n)));
        // With null first in the parent list, getParent reports no parent.
        assertNull(n.getParent(), "a null placeholder makes the node a root");
        assertSame(p2, model.getNextParent(n, p1));
        assertSame(p1, model.getPrevParent(n, p2));

        StdGraphDataNode single = new StdGraphDataNode("single", null, null, null);
        model.insertChildAt(p1, single, 1);
        model.removeLink(model.getLink(single, p1));
        // Removing a node's only link removes it from its parent.
        assertEquals(-1, p1.getIndex(single), "the node goes with its last parent");
        assertNull(single.getParent());
    }

    @Test
    void priorityHeapGivesTheHighestFirstAndGrowsPastItsFirstEightEntries() {
        PriorityHeap heap = new PriorityHeap();
        // Twelve values, more than the first eight entries the heap starts with, make it grow.
        float[] values = {0.3f, 0.9f, 0.1f, 0.5f, 0.7f, 0.2f, 0.8f, 0.4f, 0.6f, 1.0f, 0.05f, 0.95f};
        for (float v : values) {
            heap.insert(v, v);
        }
        Arrays.sort(values);
        for (int i = values.length - 1; i >= 0; i--) {
            // removeTop returns the values highest first, and throws NoSuchElementException once
            // empty.
            assertEquals(values[i], heap.removeTop());
        }
        assertTrue(heap.isEmpty());
        assertThrows(NoSuchElementException.class, heap::removeTop);
    }

    static void assertSamePoint(Complex expected, Complex actual) {
        assertEquals(expected.real, actual.real, 1e-9, actual.toString());
        assertEquals(expected.imag, actual.imag, 1e-9, actual.toString());
    }

    @Test
    void mobiusTransformsComposeInvertAndMovePointsWhereAsked() {
        Complex p = new Complex(0.3, -0.2);
        Complex q = new Complex(-0.1, 0.45);
        Complex z = new Complex(0.05, 0.6);
        MobiusTransform s = MobiusTransform.fromPoint(p);
        MobiusTransform t = new MobiusTransform(q, new Complex(0.6, 0.8));
        // t.compose(s) applies s first, then t.
        assertSamePoint(t.map(s.map(z)), t.compose(s).map(z));
        assertSamePoint(z, t.inverse().map(t.map(z)));
        // fromPoint(p) sends p to zero.
        assertSamePoint(Complex.ZERO, s.map(p));

        // mapPair sends p to q while leaving UNIT_Y fixed; between(p, q, z) also sends p to q.
        MobiusTransform pair = MobiusTransform.mapPair(p, q, Complex.UNIT_Y);
        assertSamePoint(q, pair.map(p));
        assertSamePoint(Complex.UNIT_Y, pair.map(Complex.UNIT_Y));
        assertSamePoint(q, MobiusTransform.between(p, q, z).map(p));
    }

    @Test
    void scaleFactorAndRadiusFromAngleAreInverses() {
        double ratio = HyperbolicMath.addVelocity(0.12, 0.12);
        for (double stretch : new double[] {0.1, 0.5, 1.0, 2.5, 9.0}) {
            double radius = HyperbolicMath.scaleFactor(ratio, stretch);
            // radiusFromAngle undoes scaleFactor, giving back each stretch from 0.1 to 9.0.
            assertEquals(stretch, HyperbolicMath.radiusFromAngle(ratio, radius), 1e-9);
        }
        // At stretch 1.0 scaleFactor returns the ratio unchanged.
        assertEquals(ratio, HyperbolicMath.scaleFactor(ratio, 1.0), 1e-12);
    }
}
