package com.taltarix.hypertree;

import java.awt.Graphics;
import java.awt.image.ImageObserver;

/**
 *
 * The interface used to draw arbitrary backgrounds and to
 * provide additional node and link data.
 */
public interface SPClient extends ImageObserver {

    /**
     * Return the node data object for a node.
     * This method allows the application layer to specify
     * visual attributes on a node by node basis.
     * @param userNodeData an application specific node data object supplied
     * during construction of a node.
     * @param g graphics destination provided for application layer
     * measurement of text strings.
     */
    public NodeData getNodeData(Object userNodeData, Graphics g);
	/**
	 * Get link data for a link.
	 */
	 public LinkData getLinkData(Link l, Graphics g);
    /**
     * Paint an arbitrary background image or color.
     */
     public void addBackground(Graphics g);
}
