package com.taltarix.hypertree;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

/**
 * Tree data node with multiple parent support.
 * In the hyperbolic tree context a leaf node is the same as a
 * node having no children.
 */
public class StdGraphDataNode extends StdTreeDataNode implements GraphDataNode {
	/**
	 * Null while the node has at most one parent, which is kept in 'parent'. A second parent
	 * creates the list with the existing parent first.
	 */
	private Vector parentList = null;

	public boolean removeParent(GraphDataNode parent) {
		if (parentList == null) {
			if (!parent.equals(this.parent))
				return false;
			this.parent = null;
		} else {
			if (!parentList.removeElement(parent))
				return false;
			// The 'parent' field follows the new first entry of the list, or none once it is empty.
			if (parent.equals(this.parent))
				this.parent = parentList.isEmpty() ? null : (StdTreeDataNode)parentList.firstElement();
			if (this.isDescendantOf(parent))
				parent.moveParent(null, null);
		}
		((StdGraphDataNode)parent).children.removeElement(this);
		return true;
	}
	public boolean removeChild(Object child) {
		if (child == null) return false;
		return ((StdGraphDataNode)child).removeParent(this);
	}

	/**
	 * Move a parent within the parent list: in front of parentAbove,
	 * to the front if parentAbove is null, or put a null placeholder
	 * at the head of the list if currentParent is null.
	 */
	public boolean moveParent(GraphDataNode currentParent, GraphDataNode parentAbove) {
		if (currentParent == null) {
			// A node with no parent gets no placeholder.
			if (this.getFirstParent() != null) {
				/* put a null placeholder at the head of parentList */
				if (parentList == null) {
					parentList = new Vector(2);
					parentList.addElement(null);
					parentList.addElement(parent);
				} else {
					parentList.insertElementAt(null, 0);
				}
				parent = null;
			}
			return true;
		}
		if (parentList == null) {
			// With a single parent, only moving that parent to the front succeeds.
			if (parentAbove == null &&
				currentParent.equals(parent))
					return true;
			else
				return false;
		}
		
		if (parentList.indexOf(currentParent) == -1)
			return false;
		if (parentAbove == null) {
			boolean nullParent = parentList.firstElement() == null;
			parentList.removeElement(currentParent);
			// A null placeholder at the head stays first. Moving B to the front of [null, A, B]
			// gives [null, B, A].
			parentList.insertElementAt(currentParent, nullParent ? 1 : 0);
			return true;
		}
		if (parentList.indexOf(parentAbove) == -1)
			return false;
		
		/* move currentParent just in front of parentAbove */
		parentList.removeElement(currentParent);
		// The index is taken after removal, so currentParent lands directly before parentAbove.
		// Moving C above A in [A, B, C] gives [C, A, B].
		parentList.insertElementAt(currentParent, parentList.indexOf(parentAbove));
		
		return true;
	}
	public StdTreeDataNode makeBlank() {
		return new StdGraphDataNode(null, null, null, null, false);
	}
	/**
	 * Insert node as a child. If node already has a parent, a new link
	 * node sharing its parents, children and data is inserted instead.
	 */
	public boolean insertChildLinkAt(GraphDataNode node, int index) {
		StdGraphDataNode toLink;
		StdGraphDataNode toData;
		// A node with no parent is inserted directly, with no link node.
		if (node.getParent() == null)
			return this.insertChildAt(node, index);
		toLink = (StdGraphDataNode)(makeBlank());
		toData = (StdGraphDataNode)node;
		toData.addParent(this);
		children.insertElementAt(toLink, index);
		// These fields alias the original's, so changes made through either node show in both.
		// addParent runs first so the shared list already holds this parent.
		toLink.parentList = toData.parentList;
		toLink.children = toData.children;
		toLink.nodeData = toData.nodeData;
		toLink.parent = this;
		toLink.linkColor = this.linkColor;
		return true;
	}

	/**
	 * Clear the node's parents before inserting it as a child.
	 */
	public boolean insertChildAt(Object node, int index) {
		StdGraphDataNode nd = (StdGraphDataNode)(node);
		// Parents are cleared so the node re-enters as a single-parent node.
		nd.parent = null;
		nd.parentList = null;
		return super.insertChildAt(node, index);
	}

	/**
	 * Return the StdGraphDataNode that actually needs to be
	 * displayed on the screen.
	 */
	StdGraphDataNode resolveSelf() {
		Enumeration e;
		Object childNode;
		// Returns the entry in the first parent's children that equals this node, which may be a
		// link node. Returns this node when it has at most one parent.
		if (parentList == null || parentList.size() <= 0 || parent == null)
			return this;
		e = ((GraphDataNode)parentList.firstElement()).children();
		while (e.hasMoreElements()) {
			childNode = e.nextElement();
			if (this.equals(childNode))
				return ((StdGraphDataNode)(childNode));
		}
		return this;
	}

	public Object getPrevParent(Object graphDataNode) {
		if (parentList == null)
			return null;
		int idx = parentList.indexOf(graphDataNode);
		// Null for the first parent and for one not in the list.
		if (idx > 0)
			return parentList.elementAt(idx - 1);
		else
			return null;
	}
	public Enumeration getParents() {
		Vector l;
		if (parentList == null) {
			l = new Vector(1);
			// With no parent, the single element is null.
			l.addElement(getParent());
		} else
			l = parentList;
		// When a list exists, this enumerates it live, so callers that remove parents must copy
		// the parents first.
		return l.elements();
	}
	public Link getParentLink() {
		if (parent == null)
			return null;
		return ((StdGraphDataNode)parent).resolveSelf();
	}
	/**
	 * @return an int representing the number of links pointing into a node.
	 */
	public int getParentCount() {
		if (parentList == null)
			return parent == null ? 0 : 1;
		// The count includes a null placeholder at the head.
		return parentList.size();
	}
    /**
     * Returns this node's parent, or null if this node has no parent.
     *
     * @return  this Object's parent, or null if this Object has no parent
     */
	public TreeNode getParent() {
		return (TreeNode)getFirstParent();
	}

	public Object getNextParent(Object graphDataNode) {
		int idx;
		if (parentList == null)
			return null;
		idx = parentList.indexOf(graphDataNode);
		// Null for an unknown parent and for the last one.
		if (idx == -1)
			return null;
		idx++;
		if (parentList.size() <= idx)
			return null;
		else
			return parentList.elementAt(idx);
	}

	/**
	 * Get the link which points from a parent link to this.
	 * If none exists return null.
	 */
	public Link getLink(GraphDataNode parent) {
		Object p;
		// The identity test also matches a null parent against a null field.
		if (this.parent == parent || (parent != null && parent.equals(this.parent)))
			return (Link) this;
		if (parentList != null)
			for (Enumeration e = parentList.elements(); e.hasMoreElements(); ) {
				p = e.nextElement();
				if (parent.equals(p)) {
					// Returns the stored child entry, which may be a link node sharing this node's
					// data.
					for (Enumeration f = ((TreeNode)p).children(); f.hasMoreElements(); ) {
						p = f.nextElement();
						if (this.equals(p))
							return (Link) p;
					}
					return null;
				}
			}
		return null;
	}
	public Object getLastParent() {
		if (parentList == null)
			return getParent();
		if (parentList.size() == 0)
			return null;
		return parentList.lastElement();
	}
	public Object getFirstParent() {
		if (parentList == null)
			return super.getParent();
		if (parentList.size() == 0)
			return null;
		return parentList.firstElement();
	}
	boolean isDescendantOf(GraphDataNode graphDataNodeA) {
		GraphDataNode graphDataNode = (GraphDataNode)(graphDataNodeA.getParent());
		if (graphDataNode == null)
			return false;
		if (this.equals(graphDataNodeA))
			return true;
		return this.isDescendantOf(graphDataNode);
	}
	boolean addParent(StdGraphDataNode graphDataNode) {
		if (parentList == null) {
			// The first parent stays in the field without a list.
			if (parent == null) {
				parent = graphDataNode;
				return true;
			}
			parentList = new Vector(2);
			parentList.addElement(parent);
		}
		parentList.addElement(graphDataNode);
		return true;
	}
	/**
	 * Create data salient to one node in the dataTree
	 * @param text text of the node.
	 * @param text2 secondary text of the node.
	 * @param fillColor color of background.
	 * @param linkColor color of the link to the node.
	 * @param extendedData whether the node starts with extended node and link data
	 */
	public StdGraphDataNode(String text, String text2,	Color fillColor, Color linkColor, boolean extendedData) {
		super(text, text2, fillColor, linkColor, extendedData);
	}
	/**
	 * Create data salient to one node in the dataTree
	 * @param text text of the node.
	 * @param text2 secondary text of the node.
	 * @param fillColor color of background.
	 * @param linkColor color of the link to the node.
	 */
	public StdGraphDataNode(String text, String text2,	Color fillColor, Color linkColor) {
		super(text, text2, fillColor, linkColor, false);
	}
}
// end of StdGraphDataNode
