package com.taltarix.hypertree;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Graph specific tree model.
 * 
 */
public class StdGraphDataModel extends StdTreeDataModel implements GraphDataModel {
	
	/**
	 * Only stored and returned in this class.
	 */
	boolean mainParentMode = false;

	/**
	 * @param from the node whose parents are checked
	 * @param to the parent to ignore
	 * @return true if every link from 'from' to a parent other than 'to' is an orphan link
	 */
	boolean isDetachedFrom(GraphDataNode from, GraphDataNode to) {
		GraphDataNode parent = null;
		
		for (Enumeration e = from.getParents(); e.hasMoreElements(); ) {
			
			parent = (GraphDataNode) (e.nextElement());
			
			// The link to 'to' is being removed, so it does not count.
			if (to.equals(parent))
				continue;
			
			// if from is not an orphan, we're not detached.
			if (!(isOrphanLink(getLink(from, parent))))
				return false;
		}
		
		return true;
	}
	
	/**
	 * Is a node link an orphan link.  An orphan link
	 * is one whose chain of parent links does not reach the root.
	 */
	boolean isOrphanLink(Link link) {
		Link parentLink;
		
		// Reaching the root ends the walk: the chain is connected.
		if (root.equals(link.getLinkChild()))
			return false;
		
		// The chain stops short of the root.
		if ((parentLink  = link.getParentLink()) == null)
			return true;
		
		// A parent that lists no children has been cut out, so the chain is broken.
		if (((GraphDataNode)parentLink).getChildCount() == 0)
			return true;
		
		return isOrphanLink(parentLink);
	}
	
	/**
	 * Set the main parent mode flag.
	 */
	public void setMainParentMode(boolean on) {
		mainParentMode = on;
	}
	public void removeNode(Object child) {
		int[] idx = new int[1];
		Object[] nodes = new Object[1];
		GraphDataNode[] parents;
		GraphDataNode parent;
		GraphDataNode node =  (GraphDataNode)child;
		int index = 0;
		
		// Parents are copied out first because removeParent below edits the list being enumerated.
		parents = new GraphDataNode[this.getParentCount(child)];
		
		for ( Enumeration e = getParents(node); e.hasMoreElements(); ) {
			parent =  (GraphDataNode)(e.nextElement());
			// A node without parents yields one null, and a placeholder is a null at the head.
			if (parent == null) continue;
			
			parents[index++] = parent;
			idx[0] = ((TreeNode)parent).getIndex(node);
			nodes[0] = node;
			
			// Fired once per parent while the node is still attached, so getIndex and the path to
			// the parent both still resolve.
			fireNodesRemoved(
				this, getPathToRoot(getLink(node, (TreeNode)parent).getParentLink(), 0), idx, nodes);
		}
		/* holding area for detached children */
		Vector orphans = null;
		
		/* remove node from all parents' list of children */
		for (int i = 0; i < index; i++)
			node.removeParent(parents[i]);
		
		orphans = new Vector(10);
		// children still reachable through another parent are detached
		// from node and collected in the orphan list.
		this.removeOrphanedChildren(node, node, orphans);
	}
	public void removeLink(Link child) {
		GraphDataNode childNode =  (GraphDataNode)(child.getLinkChild());
		GraphDataNode parentNode =  (GraphDataNode)(child.getLinkParent());
		// When the last parent is dropped, the whole node is removed, including any subtree left
		// unreachable.
		if (childNode.getParentCount() == 1) {
			removeNode(childNode);
			return;
		}
		// With other parents left, the node stays in the graph. Only this parent's structure is
		// reported as changed.
		childNode.removeParent(parentNode);
		
		this.nodeStructureChanged(parentNode);
	}
	/**
	 * Detach children that are still reachable through another parent
	 * and recurse into the others.
	 */
	private void removeOrphanedChildren(GraphDataNode self, GraphDataNode nodeToRemove, Vector orphans) {
		Object[] children;
		GraphDataNode child;
		Enumeration e;
		Link parentLink;
		int x = 0;
		
		// Children are snapshotted because removeParent edits self's children vector during the
		// loop.
		children = new Object[self.getChildCount()];
		
		for ( e = self.children(); e.hasMoreElements(); )
			children[x++] = e.nextElement();
		// find the link the parent which corresponds to this link
		for (x = 0; x < children.length; x++) {
			child = (GraphDataNode)(children[x]);
			parentLink = this.getLink(child, self);
			
			if (!isDetachedFrom(child, self)) {
				// if not detached, this child has other parents
				// (or the root) so don't remove its children
				child.removeParent(self);
				orphans.addElement(child);
				continue;
			}
			if (HyperbolicTree.isAncestorLink(parentLink, child, nodeToRemove))
				// don't remove ancestors.
				continue;
			
			this.removeOrphanedChildren(child, nodeToRemove, orphans);
			
		}
	}
	public void moveParent(Object node, Object currentParent, Object parentAbove) {
		((GraphDataNode)node).moveParent((GraphDataNode)currentParent, (GraphDataNode)parentAbove);
	}
	public Object getPrevParent(Object graphDataNode, Object parent) {
		return ((GraphDataNode)graphDataNode).getPrevParent(parent);
	}
	public Enumeration getParents(Object node) {
		return ((GraphDataNode)node).getParents();
	}
	public int getParentCount(Object node) {
		return ((GraphDataNode)node).getParentCount();
	}
	public Object getNextParent(Object graphDataNode, Object currentParent) {
		return ((GraphDataNode)graphDataNode).getNextParent(currentParent);
	}
	public boolean getMainParentMode() {
		return mainParentMode;
	}
	public Link getLink(Object child, Object node) {
		return ((GraphDataNode)child).getLink((GraphDataNode)node);
	}
	/**
	 * Uses the first parent only.
	 */
	public Link getLink(Object node) {
		GraphDataNode cd = (GraphDataNode)node;
		return cd.getLink((GraphDataNode)cd.getParent());
	}
	public Object getLastParent(Object dataNode) {
		return ((GraphDataNode)dataNode).getLastParent();
	}
	public Object getFirstParent(Object dataNode) {
		return ((GraphDataNode)dataNode).getFirstParent();
	}
	/**
	 * Convenience method for links
	 * @return Link if parent and child are linked, otherwise return null.
	 */
	Object toLink(Object child, Object parent) {
		return getLink(child, parent);
	}
	/**
	 * Add a link between two TreeDataNodes.
	 * @param node a TreeDataNode dataNode that is also a nodeData
	 * @param parentNode a TreeDataNode dataNode that is also a nodeData
	 * @return the link from parentNode to node
	 */
	public Link addLink(Object node, Object parentNode) {
		GraphDataNode child = (GraphDataNode)node;
		GraphDataNode parent = (GraphDataNode)parentNode;
		Link l = child.getLink(parent);
		int[] idx;
		// Linking twice returns the existing link and fires no event.
		if (l != null) {
			return l;
		}
		idx = new int[1];
		// Appends at the end: with 3 children the new index is 3.
		idx[0] = parent.getChildCount();
		parent.insertChildLinkAt(
			child, idx[0]);
		this.nodesWereInserted(parent, idx);
		// Looked up again because the parent may hold a new link node rather than child itself.
		return (child.getLink(parent));
	}

	/**
	 * Create a tree from the root specified.
	 * @param root the top node of the tree.
	 * @see TreeDataNode
	 */
	public StdGraphDataModel(GraphDataNode root) {
		// A null placeholder goes to the head of the root's parent list, so getParent returns null
		// and the node acts as root while keeping any other parents.
		root.moveParent(null, null);
		this.root = root;
	}
	
	public StdGraphDataModel() {
		root = new StdGraphDataNode("root", "root", null, null, true);
	}
}
// end of StdGraphDataModel
