package com.taltarix.hypertree;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * Renders tree nodes and connecting links onto a graphics context, then answers hit tests against
 * what was drawn.
 */
public interface Painter {

	/**
	 * Binds the painter to an image, its graphics context and the tree. Implementations keep the
	 * graphics context for the drawing calls that follow.
	 */
	public abstract void setup(
		Image i, Graphics g, HyperbolicTree tree);

	/**
	 * Start a paint pass on the associated graphics context.
	 * @see Painter#hitTest
	 */
	public abstract void startPaint
		(Link paintLink, boolean optimizeOn, boolean fixLayout, boolean fullRefresh);

	/**
	 * End a paint pass on the given graphics context.
	 * @see Painter#hitTest
	 */
	public abstract void finishPaint(Graphics g);

	/**
	 * Draw the visual representation of a node.
	 * @param link the link associated with the node
	 * @param root true if this is the root node
	 * @see Painter#doNodeCached(Link link)
	 */
	public abstract void doNode(Point oPos, Point oPosRef, int rX, int rY, Link link, boolean root);

	/**
	 * See if node has already been cached.
	 */
	public abstract boolean doNodeCached(Link link); 

	/**
	 * Draw a connecting line.
	 */
	public abstract void doLine(int x1, int y1, int x2, int y2, Link link);

	/**
	 * Draw a connecting arc.
	 */
	public abstract void doArc(
		int x, int y, int width, int height, int startAngle, int arcAngle, Link link);

	/**
	 * Draw a visual item over a node.
	 * @param ox center of area of interest x coord
	 * @param oy center of area of interest y coord
	 */
	public abstract void doSpot(int ox, int oy, Link link, boolean root);

	/**
	 * Find top element at point (x,y).
	 * @param x absolute pixel x-coord
	 * @param y absolute pixel y-coord
	 * @return Object the topmost hit object or null
	 */
	public abstract Link hitTest(int x, int y);

	/**
	 * Size of the painted area, as stored through setHeight and setWidth.
	 */
	public abstract double getHeight();
	public abstract double getWidth();

	public abstract void setHeight(double height);
	public abstract void setWidth(double width);

	public abstract void reset();

	/**
	 * @param link a node link
	 * @return true if this link points to a visible node
	 */
	public abstract boolean isVisible(Link link);

	/**
	 * Send a node to the front.
	 * @param link -- the link pointing to the node
	 * @return true if this node was sent to the front
	 */
	public abstract boolean bringToFront(Link link);

	/**
	 * Send a node to the rear.
	 * @param link -- the link pointing to the node
	 * @return true if this node was sent to the rear
	 */
	public abstract boolean sendToBack(Link link);

	/**
	 * Find the link with topmost z-order that intersects (x, y)
	 * 
	 */
	public abstract Link hitTestNode(Link l, int x, int y, boolean[] onTxt);

	public abstract Rectangle getCachedNodeTextRectangle(Link link);

	public abstract boolean isUpFront(Object child);

	public abstract boolean shouldDrawArcs(int dx, int dy);
}
