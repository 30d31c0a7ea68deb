/*
 * Edits a shown tree through its StdTreeDataModel and checks the node count and layout after each
 * edit: removing a node, removing all children, announcing direct node inserts with
 * nodeStructureChanged, and replacing the root.
 */
package com.taltarix.hypertree;

import static com.taltarix.hypertree.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Edits made through the shown tree's model are laid out again at once. */
class ModelEditTest {

    @Test
    void theTreeFollowsInsertsRemovalsStructureChangesAndANewRoot() {
        HTPanel2 panel = show(onEdt(HTPanel2::new));
        try {
            HyperbolicTree tree = panel.getHyperbolicTree();
            StdTreeDataModel model = (StdTreeDataModel) tree.getTree();
            StdTreeDataNode a = add(tree, root(tree), "a");
            add(tree, root(tree), "b");
            StdTreeDataNode a1 = add(tree, a, "a1");
            StdTreeDataNode a2 = add(tree, a, "a2");
            assertEquals(5, tree.getTotalNodes());

            run(() -> model.removeNode(a1));
            assertEquals(4, tree.getTotalNodes());
            repaintUntilVisible(panel, tree, a2);
            // a1 is out of the tree, so the repaint no longer draws it.
            assertFalse(tree.isVisible(a1));

            run(() -> model.removeAllChildren(a));
            assertEquals(3, tree.getTotalNodes());
            assertEquals(0, a.getChildCount());

            a.insertChildAt(new StdTreeDataNode("x", null, null, null), 0);
            a.insertChildAt(new StdTreeDataNode("y", null, null, null), 1);
            // Inserting on the node itself skips the model, so the tree does not see x and y until
            // nodeStructureChanged.
            assertEquals(3, tree.getTotalNodes(), "node edits are not seen until announced");
            run(() -> model.nodeStructureChanged(a));
            assertEquals(5, tree.getTotalNodes());

            StdTreeDataNode newRoot = new StdTreeDataNode("new root", null, null, null);
            StdTreeDataNode z = new StdTreeDataNode("z", null, null, null);
            newRoot.insertChildAt(z, 0);
            run(() -> model.setRoot(newRoot));
            // The new root and z are all that remain: two nodes.
            assertEquals(2, tree.getTotalNodes());
            repaintUntilVisible(panel, tree, z);
            // The view restarts with the new root at the centre.
            assertNear(centre(tree), position(tree, newRoot), 1);
        } finally {
            close(panel);
        }
    }
}
