/*
 * Draws the connecting lines and arcs between nodes with Graphics2D strokes, on top of the node
 * painting it inherits. setup caches a Graphics2D view of the painter's graphics context. doLine
 * and doArc ask the client for each link's LinkData, then set the stroke and colour before
 * drawing. setLinkStyle and setLinkThickness rebuild the shared painter stroke that links without
 * their own settings reuse.
 */
package com.taltarix.hypertree;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;

public class StdPainter2 extends StdPainter {

	public static final int SOLID			= 1;
	public static final int DOTTED		= 2;
	private int linkStyle;
	private int linkThickness;
	private transient BasicStroke solidStroke;

	transient Graphics2D graphics2D = null;

	public void setup(Image i, Graphics g, HyperbolicTree tree) {
		super.setup(i, g, tree);
		// Stays null when the context is not a Graphics2D, and doLine and doArc then fall back to
		// the inherited drawing.
		graphics2D = (graphics instanceof Graphics2D) ? (Graphics2D)graphics : null;
	}
	
	private void applyLinkStroke(LinkData linkData, Link link) {
		BasicStroke stroke;
		int style = linkData.getLinkStyle();
		int thickness = linkData.getLinkThickness();

		// no style and no thickness of its own: use the painter's stroke
		if ((style == LinkData.LINK_STYLE_DEFAULT) && (thickness == LinkData.LINK_THICKNESS_DEFAULT)) {
			stroke = solidStroke;
		} else {
			stroke = createStroke(style, thickness);
		}
		if (graphics2D != null) {
			graphics2D.setStroke(stroke);
		}
	}
	public void setLinkThickness(int thickness) {
		if (thickness >= 1 && thickness <= 20) {
			linkThickness = thickness;
			// Going through setLinkStyle rebuilds solidStroke, so the new width reaches links that
			// use the painter stroke.
			this.setLinkStyle(linkStyle);
		} else {
			throw new IllegalArgumentException("LinkThickness must be between 1 and 20 pixels inclusive.");
		}
	}
	public void setLinkStyle(int style) {
		linkStyle = style;
		solidStroke = createStroke(linkStyle, linkThickness);
	}
	private BasicStroke createStroke(int style, int width) {
		// With the painter at thickness 3, a link asking for DOTTED at the default thickness gets
		// a 3-pixel dashed stroke.
		if (width == LinkData.LINK_THICKNESS_DEFAULT)
			width = linkThickness;

		// DOTTED gives 5-pixel dashes; any other style value gives a plain stroke.
		if (style == DOTTED)
			return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern, 0);
		else
			return new BasicStroke(width);
	}
	public int getLinkThickness() {
		return linkThickness;
	}
	public int getLinkStyle() {
		return linkStyle;
	}

	private Color resolveLinkColor(LinkData linkData, Link link) {
		Color c = linkData.getLinkColor();
		return (c == null ? this.getLinkColor() : c);
	}
	/**
	 * Draw a connecting line.
	 */
	public void doLine(int x1, int y1, int x2, int y2, Link link) {
		if (!this.getStyle(STYLE_INDEX_LINKS)) return;
		if (graphics2D == null) {
			super.doLine(x1, y1, x2, y2, link);
			return;
		}
		LinkData linkData = client.getLinkData(link, graphics2D);
		// Stroke and colour are set on every call because the graphics context is shared and still
		// holds the previous link's settings.
		applyLinkStroke(linkData, link);
		graphics.setColor(resolveLinkColor(linkData, link));
		graphics.drawLine(x1, y1, x2, y2);
	}

	/**
	 * Draw a connecting arc.
	 */
	public void doArc(
		int x, int y, int width, int height, int startAngle, int arcAngle, Link link) {

		if (!this.getStyle(STYLE_INDEX_LINKS)) return;
		if (graphics2D == null) {
			super.doArc(x, y, width, height, startAngle, arcAngle, link);
			return;
		}
		LinkData linkData = client.getLinkData(link, graphics2D);
		applyLinkStroke(linkData, link);
		graphics.setColor(resolveLinkColor(linkData, link));
		graphics.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	public StdPainter2(SPClient client) {
		super(client);
		linkThickness = 1;
		linkStyle = SOLID;
		solidStroke = new BasicStroke(linkThickness);
		strokeHelper = new StrokeResetter(this);
	}

    private static final float dashPattern[] = {
		5.0f
	};
}
// end of StdPainter2
