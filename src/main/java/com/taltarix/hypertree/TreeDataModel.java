package com.taltarix.hypertree;

import java.util.Enumeration;

import javax.swing.tree.TreeModel;

/**
 *
 *  An interface which provides the information necessary for a hyperbolic tree to
 *  be drawn.  The interface methods of this model extend those of the
 *  standard Swing tree model by adding revised child count estimates, link data, and
 *  surrogate node support.
 *  <p>Surrogate nodes are placeholder nodes whose associated child count estimates are
 *  greater than the number of actual children.
 */

public interface TreeDataModel extends TreeModel {

	/**
	 * Modes returned by getSurrogateShowExternal. StdTreeDataModel reports SHOW_EMBED for
	 * unregistered nodes.
	 */
	public static final int SHOW_EMBED = 0;
	public static final int SHOW_NEW = 1;
	public static final int SHOW_REPLACE = 2;
	
	/**
	 * Get the node data.
	 * @param node The node whose data is to be extracted.
	 */
	public NodeData getNodeData(Object node);

	public void removeNode(Object node);
	public void removeDescendents(Object node);
	public void removeAllChildren(Object node);
	public void removeAllSurrogatesNodes();
	public boolean removeSurrogateNode(Object node); //return false if behaviour undefined

	public boolean isSurrogateNode(Object node);
	public boolean isSurrogateAutomatic(Object node); //return false if behaviour undefined

	public int getSurrogateShowExternal(Object link);
	public Enumeration getSurrogateNodes();
	public int getSurrogateNodeCount();
	
	public Object getPrevChild(Object parent, Object child); //return null if unspecified
	public Object getParent(Object link);
	public Object getNextChild(Object parent, Object child); //return null if unspecified
	public Enumeration getNodes();
	public Link getLink(Object link);
	public Enumeration getLinks();
	
	public Object getLastChild(Object parent); //return null if unspecified
	public Object getFirstChild(Object parent);
	public int getChildCountEst(Object parent); //return 0 if unspecified
	public void addSurrogateNode(Object node, int surrShowExternal, 
		boolean surrIsAutomatic, String surrExternalLabel);
	/**
	 * In StdTreeDataModel this also notifies listeners and ignores attempts to insert the root.
	 */
	public void insertChildAt(Object parent, Object child, int index);
	public String getSurrogateExternalURL(Object node);
}
