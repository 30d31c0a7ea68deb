/*
 * Tree node that also acts as its own node data, link and link data, since getNodeData,
 * getLinkData and getLinkChild all return this. Text, fill colour, quantity, thumbnail, data slots
 * and the child estimate live in a BaseAttributes object. The first setter that needs a richer
 * field swaps it for a NodeAttributes copy, while link styling lives in a LinkAttributes object
 * that is created when first set. Getters for the extended fields return null until that swap has
 * happened and never trigger it. Children sit in a Vector, and each child points back through the
 * parent field, which insertChildAt and the remove methods keep up to date.
 */
package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Image;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreeNode;

public class StdTreeDataNode implements NodeData, LinkData, Link, TreeDataNode {

	/**
	 * Declared transient, so this value is skipped if the node is serialized.
	 */
	private transient Object htData = null;
	StdTreeDataNode parent = null;
	/**
	 * Created in each constructor; equals compares this reference, so two nodes are equal only
	 * when they share the same Vector.
	 */
	Vector children;	
	Color linkColor;
	LinkAttributes linkData;
	
	/**
	 * Either a BaseAttributes or, after ensureExtendedData or when built with extendedData true, a
	 * NodeAttributes.
	 */
	BaseAttributes nodeData;
	

	/**
	 * Prefers the text set through setText and falls back to text2 when that text is null or
	 * empty.
	 */
	public String toString() {
		if(nodeData.text == null || nodeData.text.length() == 0)
			return nodeData.text2;
		return nodeData.text;
	}

	public void setTooltipText(String value) {
		// Writing any extended field upgrades nodeData first, so later reads such as
		// getTooltipText return the value instead of null.
		ensureExtendedData().tooltipText = value;
	}

	public void setThumbnailName(String value) {
		nodeData.thumbnailName = value;
	}

	public void setThumbnail(Image value) {
		nodeData.thumbnail = value;
	}

	public void setTextColor(Color value) {
		ensureExtendedData().textColor = value;
	}

	public void setText2(String value) {
		nodeData.text2 = value;
	}

	public void setText(String value) {
		nodeData.text = value;
	}

	public void setTag(String value) {
		ensureExtendedData().tag = value;
	}

	public void setSelectedIconName(String value) {
		ensureExtendedData().selectedIconName = value;
	}

	public void setSelectedIcon(Image value) {
		ensureExtendedData().selectedIcon = value;
	}

	public void setQuantityValue(float value) {
		// Accepts the closed range 0.0 to 1.0; for example 1.0 is stored and 1.01 throws.
		if(value < 0 || value > 1)
			throw new IllegalArgumentException("Parameter must be between 0.0 and 1.0 inclusive.");
		nodeData.quantityValue = value;
	}

	public void setQuantityColor(Color value) {
		ensureExtendedData().quantityColor = value;
	}

	public void setLinkThickness(int value) {
		// The default sentinel is always accepted; any other value must be a pixel width from 1 to
		// 20.
		if(value != LINK_THICKNESS_DEFAULT && (value < 1 || value > 20))
			throw new IllegalArgumentException("LinkThickness must be between 1 and 20 pixels inclusive.");
		// Link attributes are allocated only when a link property is first written; until then the
		// getters return the defaults.
		if(linkData == null)
			linkData = new LinkAttributes();
		linkData.thickness = value;
	}

	public void setLinkStyle(int value) {
		if(linkData == null)
			linkData = new LinkAttributes();
		linkData.style = value;
	}

	public void setLinkColor(Color value) {
		linkColor = value;
	}

	public void setIconName(String value) {
		ensureExtendedData().iconName = value;
	}

	public void setIcon(Image value) {
		ensureExtendedData().icon = value;
	}

	public void setHTData(Object value) {
		htData = value;
	}

	public void setFillColor(Color value) {
		nodeData.fillColor = value;
	}

	public void setExpandedIconName(String value) {
		ensureExtendedData().expandedIconName = value;
	}

	public void setExpandedIcon(Image value) {
		ensureExtendedData().expandedIcon = value;
	}

	public void setDataValue(int value, int index) {
		if(index < 0)
			throw new IllegalArgumentException();
		// Grows the slot Vector with nulls so the index exists. Starting with no data, index 3
		// gives size 4 with slots 0 to 2 null and the value in slot 3.
		if(nodeData.data == null) {
			nodeData.data = new Vector(index + 1);
			nodeData.data.setSize(index + 1);
		} else if(nodeData.data.size() <= index) {
			nodeData.data.setSize(index + 1);
		}
		// Stored boxed; getDataString later turns it back into text with toString.
		nodeData.data.setElementAt(new Integer(value),index);
	}

	public void setDataString(String value, int index) {
		if(index < 0)
			throw new IllegalArgumentException();
		if(nodeData.data == null) {
			nodeData.data = new Vector(index + 1);
			nodeData.data.setSize(index + 1);
		} else if(nodeData.data.size() <= index) {
			nodeData.data.setSize(index + 1);
		}
		nodeData.data.setElementAt(value, index);
	}

	public void setClientNodeData(Object value) {
		ensureExtendedData().clientNodeData = value;
	}

	public void setClientLinkData(Object value) {
		if(linkData == null)
			linkData = new LinkAttributes();
		linkData.clientLinkData = value;	
	}

	public void setChildCountEst(int value) {
		// The estimate may only be set while the node has no children, because getChildCountEst
		// ignores it once any exist.
		if(children.size() != 0) 
			throw new IllegalArgumentException("Child count estimate being set on a node which already has children.");
		nodeData.childCountEst = value;
	}

	public boolean removeChild(Object child) {
		((StdTreeDataNode)child).parent = null;
		// The child's parent is cleared before the Vector is searched, and the result tells
		// whether the child was actually in the list.
		return children.removeElement(child);
	}

	public boolean removeAllChildren() {
		for(int i = 0; i < children.size(); i++)
			((StdTreeDataNode)children.elementAt(i)).parent = null;
		children.removeAllElements();
		return true;
	}

	public StdTreeDataNode makeBlank()	{
		// Keeps only the kind of attribute store this node uses; texts and colours start as null.
		// An extended blank also gets its own LinkAttributes from the constructor.
		return new StdTreeDataNode(null, null, null, null, nodeData instanceof NodeAttributes);
	}

	public boolean isLeaf() {
		return children.size() == 0;
	}

	public boolean insertChildAt(Object child, int index) {
		// Refuses to add the node to itself or to any of its ancestors, which would make a cycle;
		// false tells the caller nothing was inserted.
		if(equals(child))
			return false;
		TreeNode ancestor = parent;
		while(ancestor != null) {
			if(ancestor.equals(child))
				return false;
			ancestor = ancestor.getParent();
		}
		// Vector.insertElementAt puts the child before the element now at index, so index equal to
		// the child count appends.
		children.insertElementAt(child, index);
		((StdTreeDataNode)child).parent = this;
		return true;
	}

	public String getTooltipText() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).tooltipText;
		return null;
	}

	public String getThumbnailName() {
		return nodeData.thumbnailName;
	}

	public Image getThumbnail() {
		return nodeData.thumbnail;
	}

	public Color getTextColor() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).textColor;
		return null;
	}

	public String getText2() {
		return nodeData.text2;
	}

	public String getText() {
		return nodeData.text;
	}

	public String getTag() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).tag;
		return null;
	}

	/**
	 * Upgrades nodeData to NodeAttributes on first need by copying every base field into a new
	 * object, then replaces the old one; later calls return the same object.
	 */
	private NodeAttributes ensureExtendedData() {
		if(nodeData instanceof NodeAttributes)
			return (NodeAttributes)nodeData;
		NodeAttributes n = new NodeAttributes();
		n.fillColor = nodeData.fillColor;
		n.quantityValue = nodeData.quantityValue;
		n.text = nodeData.text;
		n.text2 = nodeData.text2;
		n.thumbnail = nodeData.thumbnail;
		n.thumbnailName = nodeData.thumbnailName;
		// The data Vector is shared by reference, not duplicated.
		n.data = nodeData.data;
		n.childCountEst = nodeData.childCountEst;
		nodeData = n;
		return n;
	}

	public String getSelectedIconName() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).selectedIconName;
		return null;
	}

	public Image getSelectedIcon() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).selectedIcon;
		return null;
	}

	public float getQuantityValue() {
		return nodeData.quantityValue;
	}

	public Color getQuantityColor() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).quantityColor;
		return null;
	}

	public Link getParentLink() {
		return parent;	
	}

	public TreeNode getParent() {
		return parent;
	}

	public NodeData getNodeData() {
		return this;
	}

	public int getLinkThickness() {
		if(linkData != null)
			return linkData.thickness;
		return LINK_THICKNESS_DEFAULT;
	}

	public int getLinkStyle() {
		if(linkData != null)
			return linkData.style;
		return LINK_STYLE_DEFAULT;
	}

	public Object getLinkParent() {
		return parent;
	}

	public LinkData getLinkData() {
		return this;
	}

	public Color getLinkColor() {
		return linkColor;
	}

	public Object getLinkChild() {
		return this;
	}

	public int getIndex(TreeNode child) {
		return children.indexOf(child);
	}

	public String getIconName() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).iconName;
		return null;
	}

	public Image getIcon() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).icon;
		return null;
	}

	public Object getHTData() {
		return htData;
	}

	public Color getFillColor() {
		return nodeData.fillColor;
	}

	public String getExpandedIconName() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).expandedIconName;
		return null;
	}

	public Image getExpandedIcon() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).expandedIcon;
		return null;
	}

	public int getDataValue(int index) {
		// A slot that was never set, is past the end or holds null reads as 0.
		if(nodeData.data == null || nodeData.data.size() <= index)
			return 0;

		Object o = nodeData.data.elementAt(index);
		if(o == null) {
			return 0;
		} else if (o instanceof String) {
			// A slot filled by setDataString is parsed, so "42" reads as 42; text that is not a
			// number falls through and reads as 0.
			try {
				return(new Integer((String)o)).intValue();
			} catch(NumberFormatException e) {}
		} else
			return((Integer)o).intValue();
		return 0;
	}

	public String getDataString(int index) {
		if(nodeData.data == null || nodeData.data.size() <= index)
			return null;

		// Numeric slots are returned as their decimal text, and missing or null slots as null.
		Object o = nodeData.data.elementAt(index);
		if(o == null) {
			return null;
		} else if (o instanceof String) {
			return (String)o;
		} else
			return ((Integer)o).toString();
	}

	public int getDataLength() {
		return nodeData.data == null ? 0 : nodeData.data.size();
	}

	public Object getClientNodeData() {
		if(nodeData instanceof NodeAttributes)
			return ((NodeAttributes)nodeData).clientNodeData;
		return null;
	}

	public Object getClientLinkData() {
		if(linkData != null)
			return linkData.clientLinkData;
		return null;
	}

	public int getChildCountEst() {
		int size = children.size();
		// Once the node has real children their count replaces the estimate; with 0 children and
		// an estimate of 5 this returns 5, and after one child is added it returns 1.
		return size == 0 ? nodeData.childCountEst : size;
	}

	public int getChildCount() {
		return children.size();
	}

	public TreeNode getChildAt(int index) {
		// An index at or past the end returns null instead of throwing.
		if(index < children.size())
			return (StdTreeDataNode)children.elementAt(index);
		return null;
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public boolean equalsLink(Link l) {
		// Identity test, unlike equals, which compares children Vectors.
		return this == l;
	}

	public boolean equals(Object l) {
		if(l instanceof StdTreeDataNode)
			return children == ((StdTreeDataNode)l).children;
		return false;		
	}

	public void clearData() {
		// Keeps the Vector but drops every slot, so getDataLength then returns 0 and every read
		// gets the default.
		if(nodeData.data != null)
			nodeData.data.setSize(0);
	}

	 /**
     * Returns the children of the receiving node.
     *
     * @return  an <code>Enumeration</code> of the receiving node's children
     */
	public Enumeration children() {
		return children.elements();
	}

	public StdTreeDataNode(String text, String text2,  Color fillColor, Color linkColor, boolean extendedData) {
		// With extendedData the node starts with NodeAttributes and LinkAttributes already in
		// place, so no later upgrade copy is needed.
		nodeData = extendedData ? new NodeAttributes() : new BaseAttributes();		
		this.nodeData.text = text;
		this.nodeData.text2 = text2;
		this.nodeData.fillColor = fillColor;
		this.linkColor = linkColor;
		if(extendedData)
			linkData = new LinkAttributes();
		children = new Vector();		
	}

	public StdTreeDataNode(String text, String text2,  Color fillColor, Color linkColor) {
		// Builds a node with base attributes only; extended storage is added by the first setter
		// that needs it.
		this(text, text2, fillColor, linkColor, false);
	}
}
