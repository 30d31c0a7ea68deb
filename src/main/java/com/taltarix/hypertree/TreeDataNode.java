/*
 * Adds child editing and an estimated child count to the Swing TreeNode contract.
 */
package com.taltarix.hypertree;

import javax.swing.tree.TreeNode;

public interface TreeDataNode extends TreeNode {
	boolean removeChild(Object child);
	boolean removeAllChildren();
	boolean insertChildAt(Object child, int index);
	int getChildCountEst();
	NodeData getNodeData();
}
