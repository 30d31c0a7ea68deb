/*
 * Adapts a tree of TreeDataNode objects to the TreeDataModel interface and tells registered Swing
 * TreeModelListeners when the tree changes. Each node is treated as its own Link through a cast,
 * and getPathToRoot follows parent links upward to build the root-first path that every
 * TreeModelEvent carries. Mutating methods work out the child indices and the path first and fire
 * the event; the removal methods change the node only after that. A separate surrogate registry
 * keeps one four-entry record per registered node, and lookups in it match nodes with equals.
 */
package com.taltarix.hypertree;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class StdTreeDataModel implements TreeDataModel {
	/**
	 * Listeners in notification order; addTreeModelListener puts each new one at the front, so the
	 * most recently added listener is told first.
	 */
	Vector listeners;
	/**
	 * Each element is an Object[4] of {node, Boolean automatic, Integer showExternal, String
	 * label}, in the order addSurrogateNode fills it.
	 */
	private Vector surrogates;
	TreeDataNode root = null;

	public void valueForPathChanged(TreePath path, Object newValue) {}

	public void setRoot(TreeDataNode root) {
		this.root = root;
		// The root is assigned first, so getPathToRoot stops at once and the event path is the
		// single-element array [root].
		fireStructureChanged(this, getPathToRoot(getLink(root), 0), null, null);
	}

	public void removeTreeModelListener(TreeModelListener l) {
		listeners.removeElement(l);
	}

	public boolean removeSurrogateNode(Object node) {
		for(int i = 0; i < surrogates.size(); i++) {
			// Matches on equals; for StdTreeDataNode that compares the children Vectors, not the
			// node fields. Only the first matching record is removed.
			if(node.equals(((Object[])surrogates.elementAt(i))[0])) {
				surrogates.removeElementAt(i);
				return true;
			}
		}
		return false;
	}
	
	public void removeNode(Object deadNode) {
		TreeDataNode parent = (TreeDataNode)(((TreeDataNode)deadNode).getParent());
		// A node with no parent, such as the root, is left untouched and fires no event.
		if (parent == null) return;

		int[] childrenIndices = new int[1];
		Object[] removedChildren = new Object[1];
		// The index is read while the node is still a child, which is why the event is built
		// before removeChild runs.
		childrenIndices[0] = parent.getIndex((TreeNode)deadNode);
		removedChildren[0] = deadNode;

		TreeDataNode[] path = getPathToRoot(getLink(parent), 0);
		
		
		// A null path means the parent's link chain ended before reaching the root, so the node is
		// detached from this model and no listener is told.
		if(path != null)
			fireNodesRemoved(this, path, childrenIndices,removedChildren);
		
		parent.removeChild(deadNode);
	}

	public void removeDescendents(Object deadNode) 	{
		removeNode(deadNode);
	}
	public void removeAllSurrogatesNodes() {
		surrogates.removeAllElements();
	}
	/**
	 * Reports every current child, at indices 0 through count-1, as removed under the dead node's
	 * own path, then clears the list; with no children the event carries empty arrays.
	 */
	public void removeAllChildren(Object deadNode)	{
		TreeNode node = (TreeDataNode) deadNode;
		int[] childrenIndices = new int[node.getChildCount()];
		Object[] removedChildren = new Object[childrenIndices.length];
		for(int i = 0; i < childrenIndices.length; i++)	{
			childrenIndices[i] = i;
			removedChildren[i] = node.getChildAt(i);
		}

		TreeDataNode[] path = getPathToRoot(getLink(deadNode), 0);	
		if(path != null)
			fireNodesRemoved(this, path, childrenIndices,removedChildren);

		((TreeDataNode)deadNode).removeAllChildren();
	}

	public void nodesWereRemoved(TreeNode parent, int[] childrenIndices, Object[] removedChildren) {
		if(parent == null || childrenIndices == null)
			return;
		TreeDataNode[] path = getPathToRoot(getLink(parent), 0);
		if(path != null)
			fireNodesRemoved(this, path, childrenIndices,removedChildren);
		return;
	}
	public void nodesWereInserted(TreeNode parent, int[] childrenIndices) {
		// An empty or missing index array ends the call before any event is built.
		if(listeners == null || parent == null || childrenIndices == null || childrenIndices.length < 1)
			return;
		int len = childrenIndices.length;
		Object[] insertedChildren = new Object[len];
		for(int i = 0; i < len; i++) {
			// Children are looked up at the given indices, so the caller must insert them into the
			// parent before calling.
			insertedChildren[i] = parent.getChildAt(childrenIndices[i]);
		}
		TreeDataNode[] path = getPathToRoot(getLink(parent), 0);

		if(path != null)
			fireNodesInserted(this, path, childrenIndices, insertedChildren);
	}

	public void nodesChanged(TreeNode parent, int[] childrenIndices) {
		if(parent == null || childrenIndices == null)
			return;
		int len = childrenIndices.length;
		if(len > 0) {
			Object[] changedChildren = new Object[len];
			for(int i = 0; i < len; i++) {
				changedChildren[i] = parent.getChildAt(childrenIndices[i]);
			}
			TreeDataNode[] path = getPathToRoot(getLink(parent), 0);
			if(path != null)
				fireNodesChanged(this, path, childrenIndices, changedChildren);
		}
	}
	
	public void nodeStructureChanged(TreeNode node) {
		if(node != null) {
			TreeDataNode[] path = getPathToRoot(getLink(node), 0);
			if(path != null) {
				fireStructureChanged(this, path, null, null);
			}
		}
	}
	
	public boolean isSurrogateNode(Object node)	{
		for(int i = 0; i < surrogates.size(); i++) {
			if(node.equals(((Object[])surrogates.elementAt(i))[0])) {
				return true;
			}
		}
		return false;
	}
	public boolean isSurrogateAutomatic(Object node) {
		for(int i = 0; i < surrogates.size(); i++) {
			Object[] o = (Object[])surrogates.elementAt(i);
			if(node.equals(o[0])) {
				return ((Boolean)o[1]).booleanValue();
			}
		}
		return false;
	}

	public boolean isLeaf(Object node) {
		return ((TreeDataNode)node).isLeaf();
		
	}

	public void insertChildAt(Object parent, Object child, int index) {
		// Compared by identity, so inserting the root under another node does nothing and fires no
		// event.
		if(child == root)
			return;
		((TreeDataNode)parent).insertChildAt(child, index);

		int[] childrenIndices = new int[1];
		Object[] insertedChildren = new Object[1];
		childrenIndices[0] = index;
		insertedChildren[0] = child;

		TreeDataNode[] path = getPathToRoot(getLink(parent), 0);
		// The event reports the index the caller passed and does not look at the boolean that the
		// node's insertChildAt returns.
		if(path != null)
			fireNodesInserted(this, path, childrenIndices, insertedChildren);
	}

	public int getSurrogateShowExternal(Object node) {
		for(int i = 0; i < surrogates.size(); i++) {
			Object[] o = (Object[])surrogates.elementAt(i);
			if(node.equals(o[0])) {
				return ((Integer)o[2]).intValue();
			}
		}
		// A node that was never registered reports SHOW_EMBED.
		return SHOW_EMBED;
	}
	
	public Enumeration getSurrogateNodes() {
		// Copies only the node entry of each record, so the enumeration does not expose the
		// internal record arrays.
		Vector tmp = new Vector(surrogates.size());
		Enumeration e = surrogates.elements();
		while(e.hasMoreElements()) {
			Object[] o = (Object[])e.nextElement();
			tmp.add(o[0]);
		}
		
		return tmp.elements();
	}

	public int getSurrogateNodeCount() {
		return surrogates.size();
	}

	public String getSurrogateExternalURL(Object node) {
		for(int i = 0; i < surrogates.size(); i++) {
			Object[] o = (Object[])surrogates.elementAt(i);
			if(node.equals(o[0])) {
				// Returns the fourth record entry, which is the label string given to
				// addSurrogateNode.
				return (String)o[3];
			}
		}
		return null;
	}

	

	public Object getRoot() {
		return root;
	}

	public Object getPrevChild(Object parent, Object child) {
		int index = ((TreeDataNode)parent).getIndex((TreeDataNode)child);
		if(index == 0)
			return null;
		return ((TreeDataNode)parent).getChildAt(index - 1);
	}

	public boolean getPendingChildren(Object node) {
		// Because StdTreeDataNode reports its real child count once it has any children, this is
		// true only for a node with no children and a positive estimate.
		return getChildCountEst(node) > getChildCount(node);
	}

	/**
	 * Recurses from the given link up to the root and counts the depth on the way. The array is
	 * allocated at the root, sized to the final depth, and each frame writes its node at length
	 * minus its own depth on the way back down. For root, A, B starting at B: depth reaches 3 at
	 * the root, root goes to index 0, A to 3-2=1 and B to 3-1=2.
	 */
	TreeDataNode[] getPathToRoot(Link link, int depth) {
		if(link == null)
			return null;
		TreeDataNode node = (TreeDataNode)link.getLinkChild();
		depth++;
		TreeDataNode[] res = null;
		if(node == root) {
			res = new TreeDataNode[depth];
		} else {
			res = getPathToRoot(link.getParentLink(), depth);
			// A null from any higher frame is passed straight down, so a chain that ends before
			// the root yields null instead of a partial path.
			if(res == null)
				return null;

		}
		res[res.length-depth] = node;
		return res;
	}
	
	public Object getParent(Object node) {
		return ((TreeDataNode)node).getParent();
	}

	public Enumeration getNodes() {
		return new DepthFirstEnumeration(this, true);
	}

	public NodeData getNodeData(Object node) {
		return ((TreeDataNode)node).getNodeData();
	}

	public Object getNextChild(Object parent, Object child) {
		TreeDataNode p = (TreeDataNode)parent;
		int index = p.getIndex((TreeNode)child);
		// For the last child, index+1 equals the count, so the test passes and the result comes
		// from getChildAt; StdTreeDataNode returns null there for an index past the end.
		if(index == -1 || p.getChildCount() < index + 1)
			return null;
		return p.getChildAt(index + 1);
	}

	public Enumeration getLinks() {
		return new DepthFirstEnumeration(this, false);
	}

	public Link getLink(Object node) {
		// A plain cast: each node passed in must also implement Link, as StdTreeDataNode does.
		return (Link)node;
	}
	public Object getLastChild(Object parent) {
		if(parent != null) {
			TreeDataNode p = (TreeDataNode)parent;
			return p.getChildAt(p.getChildCount() - 1);
		}
		return null;
	}
	
	public int getIndexOfChild(Object parent, Object child) {
		return ((TreeDataNode)parent).getIndex((TreeNode)child);
	}

	public Object getFirstChild(Object parent) {
		return ((TreeDataNode)parent).getChildAt(0);
	}
	
	public int getChildCountEst(Object parent) {
		return ((TreeDataNode)parent).getChildCountEst();
	}
		
	public int getChildCount(Object parent) {
		return ((TreeDataNode)parent).getChildCount();
	}

	public Object getChild(Object parent, int index) {
		return ((TreeDataNode)parent).getChildAt(index);
	}

	Object toLink(Object node, Object source) {
		// The source argument is ignored; the node itself is returned as its link.
		return getLink(node);
	}

	void fireStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = null;
		TreeModelListener listener = null;
		Enumeration en = listeners.elements();
		while(en.hasMoreElements()) {
			listener = (TreeModelListener)en.nextElement();
			// The event is built once, only if there is at least one listener, and the same
			// instance goes to every listener.
			if(e == null)
				e = new TreeModelEvent(source, path, childIndices, children);
			listener.treeStructureChanged(e);
		}
	}

	void fireNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = null;
		TreeModelListener listener = null;
		Enumeration en = listeners.elements();
		while(en.hasMoreElements()) {
			listener = (TreeModelListener)en.nextElement();
			if(e == null)
				e = new TreeModelEvent(source, path, childIndices, children);
			listener.treeNodesRemoved(e);
		}
	}

	void fireNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = null;
		TreeModelListener listener = null;
		Enumeration en = listeners.elements();
		while(en.hasMoreElements()) {
			listener = (TreeModelListener)en.nextElement();
			if(e == null)
				e = new TreeModelEvent(source, path, childIndices, children);
			listener.treeNodesInserted(e);
		}
	}

	void fireNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
		TreeModelEvent e = null;
		TreeModelListener listener = null;
		Enumeration en = listeners.elements();
		while(en.hasMoreElements()) {
			listener = (TreeModelListener)en.nextElement();
			if(e == null)
				e = new TreeModelEvent(source, path, childIndices, children);
			listener.treeNodesChanged(e);
		}
	}

	public void addTreeModelListener(TreeModelListener l) {
		if(l != null)
			listeners.insertElementAt(l, 0);
	}

	public void addSurrogateNode(Object node, int showExternal, boolean automatic, String label) {
		// A surrogate must still have no real children but a positive estimate, so
		// getPendingChildren reports it as pending until its children are added.
		if(getChildCount(node) > 0)
			throw new IllegalArgumentException("Surrogates must not have children before actuation!");
		if(getChildCountEst(node) == 0)
			throw new IllegalArgumentException("Surrogates must have greater than 0 estimated children!");
		Object[] o = new Object[4];
		o[0] = node;
		// Stored as boxed values because each record is an untyped Object array; the lookup
		// methods unbox them by position.
		o[1] = new Boolean(automatic);
		o[2] = new Integer(showExternal);
		o[3] = label;
		surrogates.addElement(o);
	}

	public StdTreeDataModel(TreeDataNode root) {
		listeners = new Vector();
		surrogates = new Vector();
		// The root is stored without firing an event; there are no listeners yet at construction.
		this.root = root;
	}

	/**
	 * The default root has "root" as both text and text2.
	 */
	public StdTreeDataModel() {
		listeners = new Vector();
		surrogates = new Vector();
		root = new StdTreeDataNode("root","root", null, null);
	}
}
