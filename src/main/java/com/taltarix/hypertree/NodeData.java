package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Image;

/**
 * Node user data.
 */
public interface NodeData {

	/**
	 * Get background fill color.
	 * @return the background fill color.
	 */
	public Color getFillColor();

	/**
	 * Get colored bar quantity value
	 * @return quantity bar value
	 */
	public float getQuantityValue();

	/**
	 * Get color of quantity bar
	 * @return quantity bar color
	 */
	public Color getQuantityColor();

	/**
	 * Get the secondary text associated with a node.
	 * @return secondary text string
	 */
	public String getText2();

	/**
	 * Get canvas text fill color.
	 * @return the canvas text fill color.
	 */
	public Color getTextColor();

	/**
	 * Get optional tag info for link to node.
	 * @return link to node tag string
	 */
	public String getTag();

	/**
	 * Get icon image for this node.
	 * @return node icon as Image
	 * @see Image
	 */
	public Image getIcon();

	/**
	 * Get expanded icon image for this node.
	 * @return expanded node icon as Image
	 * @see Image
	 */
	public Image getExpandedIcon();

	/**
	 * Get icon image for this node in selected state.
	 * @return selected node icon as Image
	 * @see Image
	 */
	public Image getSelectedIcon();

	/**
	 * Get node thumbnail image.
	 * @return thumbnail image
	 */
	public Image getThumbnail();

    /**
     * Get primary text associated with this node.
     * @return the primary text.
     */
    public String getText();

    /**
     * Get tooltip text.
     * @return the tooltip text
     */
    public String getTooltipText();

    /**
     * Get client node data.
     * @return the user specific node data
     */
    public Object getClientNodeData();

    /**
     * Set background fill color.
     * @param color the background fill color
     */
    public void setFillColor(Color color);

	/**
	 * Set colored bar quantity value
	 * @param value quantity bar value
	 */
	public void setQuantityValue(float value);

    /**
     * Set quantity color
     * @param color primary color of quantity bar
     */
	public void setQuantityColor(Color color);

	/**
	 * Set the secondary text associated with a node.
	 * @param t the secondary text.
	 */
	public void setText2(String t);

	/**
	 * Set text color.
	 * @param color the text color
	 */
	public void setTextColor(Color color);

	/**
	 * Set optional tag info for link to node.
	 * @param position link to node tag string
	 */
	public void setTag(String position);

    /**
     * Set canvas icon image for this node.
     * @see Image
     */
     void setIcon(Image icon);


    /**
     * Set canvas icon image for this node in expanded state.
     * @param image the expanded icon image
     */
    void setExpandedIcon(Image image);

    /**
     * Set to selected node icon image.
     * @param image the selected node icon image
     */
     void setSelectedIcon(Image image);
 
	/**
	 * Set node thumbnail image.
	 * @param image thumbnail
	 * @see Image
     */
     void setThumbnail(Image image);

    /**
     * Set canvas text.
     * @param t the canvas text String.
     */
     void setText(String t);

    /**
     * Set alternate tool tip text for this node.
     * @param s the tooltip text
     */
     void setTooltipText(String s);
     
    /**
     * Set client node data.
     * @param clientNodeData user specific node data.
     */
    void setClientNodeData(Object clientNodeData);

}
// end of NodeData interface
