/*
 * Draws a hyperbolic tree's nodes and links onto the graphics given to setup, and keeps the
 * per-frame geometry that hit testing, highlighting and spotlight markers need. A frame runs
 * setup, then startPaint, then calls to doNode, doSpot, doLine and doArc, then finishPaint. Each
 * node doNode draws is appended to four parallel vectors (link, inset rectangle, outline polygon,
 * placement), which hitTest, getCachedNodeTextRectangle and the repaint methods read by a shared
 * index. Up-front nodes are kept in a z-order cache and drawn late, with the highlighted node
 * drawn on top of them. The spot list is edited under a lock in a pending copy, and that copy is
 * adopted at frame start, where spot nodes hidden by a collapsed ancestor are replaced by that
 * ancestor.
 */
package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A Painter that draws nodes with line-art rectangles, text, icons and
 * thumbnails, and links as lines or arcs.
 */
public class StdPainter implements Serializable, Painter
{
	/**
	 * Writes only the non-transient settings; every cache, model and graphics reference is
	 * transient and is rebuilt through initCaches in readObject.
	 */
	private void writeObject(ObjectOutputStream out)
		throws IOException
	{
		out.defaultWriteObject();
	}

	/** Prepare the caches and paint the background for a new frame. */
	public void startPaint(Link paintLink, boolean optimizeOn,
						   boolean fixLayout, boolean fullRefresh)
	{
		// paintLink is the highlighted node; doNode, doSpot, drawNodes and findHitLink compare
		// against it during this frame.
		this.paintLink = paintLink;
		compact = optimizeOn;
		fullRedraw = fullRefresh;

		// Hit flags and rootLink are per frame: doNode and doSpot set them again for what they
		// draw, and finishPaint reads them for the highlight.
		hasRectHit = false;
		hasPolygonHit = false;
		rootLink = null;

		// A reset() since the last frame clears the caches even for a fixed layout, because reset
		// may have bound a different tree model.
		if (needsRebuild) { resetCaches(); needsRebuild = false; }
		// A fixed layout or a full refresh keeps the cached node geometry and the existing
		// background, so finishPaint can replay the cache; otherwise the caches are emptied and
		// refilled by this frame's doNode calls.
		if (!fixLayout && !fullRefresh) {
			resetCaches();
			syncSpotList();
			int width, height;
			// Without an offscreen image the area is the view size plus margins; e.g. halfWidth
			// 300, half height 200 and margins of 10 give 620 by 420.
			if (offscreenImage == null) {
				height = (int)(this.height*2) + topMargin + bottomMargin;
				width = (int)(halfWidth*2) + rightMargin + leftMargin;
			} else {
				width = offscreenImage.getWidth(client);
				height = offscreenImage.getHeight(client);
			}
			// The background goes on baseGraphics, which is not translated by the margins, so the
			// fill covers the margins too.
			baseGraphics.setColor(backColor);
			baseGraphics.fillRect(0,0,width,height);
			if (backgroundImage != null) {
				// With imageDelays off the paint blocks until the background image finishes
				// loading.
				if (!imageDelays) waitForImage(backgroundImage,"background");
				baseGraphics.drawImage(backgroundImage,15,15,client);
			}
			// The client's background hook runs after the fill and image and before the caption is
			// drawn over them.
			client.addBackground(baseGraphics);
			if (caption != null && caption.length() > 0) {
				// The caption font is swapped in and the previous font put back, so later text on
				// baseGraphics and getFont keep the node font.
				Font oldFont = baseGraphics.getFont();
				baseGraphics.setFont(captionFont);
				baseGraphics.setColor(captionColor);
				baseGraphics.drawString(caption,18+leftMargin,28+topMargin);
				baseGraphics.setFont(oldFont);
			}
		}
	}

	/**
	 * Returns whether an arc should be drawn instead of a straight line.
	 */
	public boolean shouldDrawArcs(int dx, int dy)  {
		// Lines are used when alwaysLines is set, when compacting without alwaysCurves, or when
		// the link is short by Manhattan distance: up to 100 pixels while compacting, up to 10
		// otherwise. E.g. not compacting, dx 6 and dy 3 sum to 9, so a line; dx 20 and dy 0 sum to
		// 20, so an arc.
		return ((alwaysLines || (compact && !alwaysCurves) ||
				 ((compact?100:10) >= Math.abs(dx)+Math.abs(dy)))?false:true);
	}

	/**
	 * Binds the painter to a tree and a drawing surface; startPaint and doNode depend on the
	 * model, graphics and font metrics set here.
	 */
	public void setup(Image image, Graphics g, HyperbolicTree ht) {
		tree = ht;
		treeModel = tree.getTree();
		// A graph model allows several parents per node, which enables duplicate outlines and one
		// spot link per parent.
		if (treeModel instanceof GraphDataModel) {
			graphModel = (GraphDataModel) tree.getTree();
		}
		offscreenImage = image;
		baseGraphics = g;
		graphics = baseGraphics;
		// Font metrics are read only when there is an offscreen image; otherwise they keep the
		// values from setFont or an earlier setup.
		if (image != null) {
			fontMetrics = baseGraphics.getFontMetrics();
			lineHeight = fontMetrics.getHeight();
			ascent = fontMetrics.getAscent();
			nCharWidth = fontMetrics.charWidth('N');
		}

		// With any margin, node drawing goes through a child graphics translated by the margins
		// and clipped to the view size, so tree coordinates need no margin offset; finishPaint
		// therefore adds the margins itself when it draws cached shapes on the screen graphics.
		// The cast binds before the multiplication.
		if (leftMargin != 0 || topMargin != 0) {
			graphics = baseGraphics.create(leftMargin, topMargin, (int)halfWidth*2, (int)height*2);
		}
	}

	/**
	 * The width is stored halved, and getWidth doubles it back.
	 */
	public void setWidth(double a) {halfWidth = a/2.0;}

	public void setTopMargin(int m) { topMargin = m;}

	/**
	 * Set whether the display node's textual or secondary caption is to be shown.
	 * @see #getTextToDisplay() for allowable values.
	 */
	public void setTextToDisplay(int type) {
		textToDisplay = type;
	}

	public void setTextSizeMode(int m) { textSizeMode = m;}

	/**
	 * The array is copied, so later changes to the caller's array, such as a shared preset, do not
	 * reach this painter.
	 */
	public void setStyle(boolean[] s) {
		if (s.length != STYLE_COUNT) {
			throw
				new IllegalArgumentException(
					"Invalid length for style array!");
		}	else {
			System.arraycopy(s, 0, styles, 0, STYLE_COUNT);
		}
	}

	/**
	 * There is no range check: index must be one of the STYLE_INDEX constants, 0 to 11, or the
	 * array access throws.
	 */
	public void setStyle(int index, boolean value) {
		styles[index] = value;
	}

	/**
	 * A null color falls back to red. setHighlightColor alone keeps null, and a null highlight
	 * color turns off finishPaint's highlight.
	 */
	public void setSpotlightColor(Color c) {
		spotlightColor = (c != null) ? c : Color.red;
	}

	public void setShowThumbnails(boolean s) {
		styles[STYLE_INDEX_THUMBNAILS] = s;
	}

	public void setShowTextRect(boolean s) {
		showTextRect = s;
	}

	public void setShowText(boolean s) {
		styles[STYLE_INDEX_TEXT] = s;
	}

	public void setShowQuantity(boolean s) {
		styles[STYLE_INDEX_QUANTITY] = s;
	}

	public void setShowNodeArea(boolean s) {
		showNodeArea = s;
	}

	public void setRootMarkerColor(Color c) {
		rootMarkerColor = (c != null) ? c : Color.red;
	}

	public void setRightMargin(int m) { rightMargin = m;}

	/**
	 * Set how the quantity value is drawn: 0 draws a bar, 1 a circle.
	 */
	public void setQuantityStyle(int style) {
		// Only style 0 counts as the bar with its 8-pixel strip in doNode and hitTestNode; style 1
		// draws the circle.
		quantityStyle = style;
	}

	public void setQuantityColor(Color c) {
		quantityColor = (c != null) ? c : Color.gray;
	}

	/**
	 * Set whether the text is placed above or below the thumbnail.
	 * @see #getNodeArrangement() for allowed values.
	 */
	public void setNodeArrangement(int arr) {
		nodeArrangement = arr;
	}

	public void setNChars(int n) { nChars = n;}

	public void setMaxChars(int n) {
		maxChars = n;
	}

	/**
	 * Set whether links between nodes should always use a given shape.
	 * @see #getLinkShape() for allowable values.
	 */
	public void setLinkShape(int shape) {
		// Any other value is stored but leaves both flags as they were, so shouldDrawArcs keeps
		// its previous choice.
		linkShape = shape;
		switch (linkShape) {
			case ALWAYS_CURVES:
				alwaysLines = false;
				alwaysCurves = true;
				break;
			case ALWAYS_LINES:
				alwaysLines = true;
				alwaysCurves = false;
				break;
			case LINES_IN_MOTION:
				alwaysLines = alwaysCurves = false;
		}
	}

	public void setLinkColor(Color c) {
		linkColor = (c != null) ? c : Color.black;
	}

	/** Sets the left margin. */
	public void setLeftMargin(int m) { leftMargin = m;}

	/**
	 * Set whether image icons and thumbnail photos will have already been pre-loaded,
	 * or whether delayed image construction will need to be accommodated.
	 */
	public void setImageDelays(boolean i) { imageDelays = i; }

	public void setHighlightColor(Color c) {
		highlightColor = c;
	}

	public void setHeight(double a) {height = a / 2.0;}

	public void setForeColor(Color c) {
		foreColor = (c != null) ? c : Color.white;
	}

	public void setFont(Font f) {
		// Before setup there is no graphics to carry the font, so the call does nothing.
		if (baseGraphics == null) return;
		// Only baseGraphics receives the font; the metrics cached below drive all text measuring
		// in doNode.
		baseGraphics.setFont(f);
		fontMetrics = baseGraphics.getFontMetrics();
		lineHeight = fontMetrics.getHeight();
		ascent = fontMetrics.getAscent();
		nCharWidth = fontMetrics.charWidth('N');
	}

	public void setFillColor(Color c) {
		fillColor = (c != null) ? c : Color.gray;
	}

	public void setCaptionFont(Font f) {
		captionFont = f;
	}

	public void setCaptionColor(Color c) {
		captionColor = (c != null) ? c : Color.black;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public void setBottomMargin(int m) { bottomMargin = m;}

	public void setBackgroundImage(Image backImage) {
		backgroundImage = backImage;
	}

	public void setBackColor(Color c) {
		backColor = (c != null) ? c : Color.white;
	}

	/**
	 * null removes every node from the up-front list; otherwise the z-order cache's result for
	 * removing that one link is returned.
	 */
	public boolean sendToBack(Link link) {
		if (link == null) {
			zOrder.clear();
			return true;
		}
		return zOrder.removeLink(link);
	}

	/**
	 * Empties the four parallel vectors together so their shared indexes stay aligned, forgets the
	 * last hit index, and clears the placements held by the z-order cache.
	 */
	private void resetCaches() {
		drawnLinks.removeAllElements();
		nodeRects.removeAllElements();
		nodePolygons.removeAllElements();
		nodeSpecs.removeAllElements();
		hitIndex = -1;
		zOrder.clearPositions();
	}

	/**
	 * Runs at frame start. With no pending edits it clears the visited flags, so paintSpotlights
	 * can tell which spots this frame draws. With pending edits it adopts the pending list and
	 * rebuilds the spot links, which also allocates fresh all-false flag arrays.
	 */
	private synchronized void syncSpotList() {
		if (!spotListDirty) {
			if (spotList == null) return;
			for(int i = 0, size = spotLinks.size(); i < size; i++) {
				visitedFlags[i] = false;
			}
		} else {
			// The pending vector itself becomes the live list and pending is set to null, so the
			// next edit clones it through ensureSpotList rather than changing the list being
			// painted.
			spotList = pendingSpotList;
			pendingSpotList = null;
			spotListDirty = false;
			buildSpotLinks();
		}
	}
	
	/**
	 * Rebinds to the tree's current model. When the model object differs from the one held, the
	 * up-front nodes and the spot list are emptied, because their links belong to the old model.
	 */
	public void reset() {
		TreeDataModel oldModel = null;
		if (tree != null) {
			oldModel = tree.getTree();
		}
		if (oldModel != treeModel) {
			zOrder.clear(); removeAllSpotListNodes();
		}
		treeModel = oldModel;
		graphModel = (treeModel instanceof GraphDataModel) ? (GraphDataModel)treeModel : null;
		// needsRebuild makes the next startPaint clear the node caches even when the layout is
		// fixed.
		needsRebuild = true;
		// Marking the list dirty and syncing at once rebuilds the spot links against the new model
		// now, rather than at the next frame without a fixed layout.
		ensureSpotList();
		spotListDirty = true;
		syncSpotList();
	}	

	/**
	 * The edit goes to the pending copy under the lock and takes effect at the next syncSpotList;
	 * removeElement drops only the first equal entry.
	 */
	public synchronized void removeSpotListNode(Object child) {
		ensureSpotList();
		pendingSpotList.removeElement(child);
		spotListDirty = true;
	}

	public synchronized void removeAllSpotListNodes() {
		if (pendingSpotList == null) {
			pendingSpotList = new Vector<Object>();
		} else {
			pendingSpotList.removeAllElements();
		}
		spotListDirty = true;
	}

	/**
	 * Copy on write: the pending list starts as a clone of the live list, or empty, so edits never
	 * change the list used while painting.
	 */
	private void ensureSpotList() {
		if (pendingSpotList == null) {
			if (spotList != null) {
				pendingSpotList = (Vector<Object>)spotList.clone();
			} else {
				pendingSpotList = new Vector<Object>();
			}
		}
	}

	/**
	 * Deserialization does not run this class's constructor, so the transient caches and the
	 * tracker are created here before the stored settings are read back; without this every cache
	 * would be null.
	 */
	private void readObject(ObjectInputStream in)
		throws ClassNotFoundException, IOException
	{
		initCaches();
		in.defaultReadObject();
	}
	
	/**
	 * nodeSpec is {left, top, right, bottom} and the test is strict, so edge points miss; e.g.
	 * spec {100, 50, 160, 70} hits (101, 51) but not (100, 60). A cached polygon takes precedence
	 * over the rectangle.
	 */
	boolean containsPoint(Point testPt, int[] nodeSpec, Polygon poly) {
		boolean contains;
		if (poly != null) {
			contains = poly.contains(testPt);
		} else {
			contains =
				testPt.x > nodeSpec[0] && testPt.x < nodeSpec[2] &&
				testPt.y > nodeSpec[1] && testPt.y < nodeSpec[3];
		}
		return contains;
	}

	/**
	 * Outlines in light gray, on the given graphics, every other parent occurrence of child. A
	 * drawn occurrence gets its cached rectangle grown by 2 pixels per side, which matches its
	 * node box. An undrawn one with every ancestor expanded gets a 6-pixel square at its tree
	 * position. Margins are added because cached shapes are in tree coordinates.
	 */
	private void drawParentLinks(Object child, GraphDataModel gModel, Graphics graphics) {
		Object parent;
		for(Enumeration em = gModel.getParents(child); em.hasMoreElements(); ) {
			parent = em.nextElement();
			Link parentLink = gModel.getLink(child, parent);
			// continue skips only the highlighted link, so every other parent is still outlined.
			if (parentLink.equalsLink(paintLink)) continue;

			Rectangle bounds = getCachedNodeTextRectangle(parentLink);
			graphics.setColor(Color.lightGray);

			if (bounds != null) {
				graphics.drawRect(bounds.x-2+leftMargin, bounds.y-2+topMargin,
					bounds.width+4, bounds.height+4);
			} else {
				// vis is null when no collapsed ancestor hides the occurrence; an occurrence under
				// a collapsed ancestor gets no mark here.
				Link vis = getVisibleAncestor(parentLink);
				if (vis == null) {
					Point pos = new Point();
					tree.getNodePosition(parentLink, pos);
					graphics.drawRect(pos.x-3+leftMargin, pos.y-3+topMargin, 6, 6);
				}
			}
		}
	}

	/**
	 * Turns spot-list nodes into links: one per node for a tree model, one per parent for a graph
	 * model. A link hidden by a collapsed ancestor is then swapped for that ancestor and flagged
	 * as replaced, unless the ancestor is already in the vector, in which case the slot becomes
	 * null and is skipped. E.g. list [A, C] with both under collapsed B: slot 0 becomes B and is
	 * flagged, and slot 1 finds B present and becomes null.
	 */
	private void buildSpotLinks() {
		if (spotLinks == null ) spotLinks = new Vector<Object>();
		spotLinks.removeAllElements();
		if (graphModel == null) {
			for(Enumeration em = spotList.elements(); em.hasMoreElements(); ) {
				Object child = em.nextElement();
				// May be null; such nodes are skipped.
				Link link = treeModel.getLink(child);
				if (link != null) spotLinks.addElement(link);
			}
		} else {
			Object parent;
			for(Enumeration em = spotList.elements(); em.hasMoreElements(); ) {
				Object child = em.nextElement();
				for(Enumeration gr = graphModel.getParents(child); gr.hasMoreElements();) {
					parent = gr.nextElement();
					Link link0 = graphModel.getLink(child, parent);
					if (link0 != null) spotLinks.addElement(link0);
				}
			}
		}
		// Both flag arrays share spotLinks' indexes; getSpotState and paintSpotlights depend on
		// that alignment.
		replacedFlags = new boolean[spotLinks.size()];
		visitedFlags = new boolean[replacedFlags.length];
		for(int i = 0, n = spotLinks.size(); i < n; i++) {
			Link sLink = (Link)spotLinks.elementAt(i);
			Link replLink = tree.findVisibleAncestor(sLink, sLink);
			if (!sLink.equalsLink(replLink)) {
				if (!spotLinks.contains(replLink)) {
					spotLinks.setElementAt(replLink, i);
					replacedFlags[i] = true;
				} else {
					spotLinks.setElementAt(null, i);
				}
			}
		}
	}

	/**
	 * Blocks until the image finishes loading, polling the tracker every 25 ms, and returns the
	 * image only when loading completed; a failed or aborted load, or null input, gives null. All
	 * images use tracker id 0, so the tracker stays locked for the whole wait and the image is
	 * removed afterwards, leaving id 0 empty for the next call.
	 */
	private Image waitForImage(Image img, String objName) {
		if (img == null) return null;
		int status;
		int elapsed = 0;
		synchronized(mediaTracker) {
			mediaTracker.addImage(img,0);
			while(!(mediaTracker.checkID(0))) {
				try {
					mediaTracker.waitForID(0,25L);
					elapsed += 25;
				} catch(InterruptedException ie) {
					System.out.println("INTERRUPTED while loading Image");
				}
			}
			status = mediaTracker.statusID(0, false);
			mediaTracker.removeImage(img,0);
			if (status != MediaTracker.COMPLETE) return null;
		}
		return img;
	}

	/**
	 * Return whether the display node was drawn in the last paint.
	 */
	public boolean isVisible(Link link) {
		return (indexOfLink(link) != -1);
	}

	/**
	 * Returns whether the specified node will be higher in the z-order than other nodes
	 * at their next display.
	 */
	public boolean isUpFront(Object child) {
		return zOrder.containsChild(child);
	}

	/**
	 * Returns whether a thumbnail photograph will be drawn.
	 * @see #setShowThumbnails
	 */
	public boolean isShowThumbnails() { return styles[STYLE_INDEX_THUMBNAILS]; }

	public boolean isShowTextRect() { return showTextRect; }

	/**
	 * Returns whether node textual captions will be drawn.
	 * @see #setShowText
	 */
	public boolean isShowText() { return styles[STYLE_INDEX_TEXT]; }

	public boolean isShowQuantity() { return styles[STYLE_INDEX_QUANTITY]; }

	public boolean isShowNodeArea() { return showNodeArea; }

	/**
	 * Returns whether the specified node is a spotlight destination (has been added
	 * to the spot list).
	 */
	public synchronized boolean isInSpotList(Object child) {
		// While edits are pending, the pending list is the one the next frame will paint, so it
		// answers; otherwise the live list does.
		if (child == null) return false;
		if ((spotList == null) && (pendingSpotList == null)) return false;
		return ((spotListDirty)?pendingSpotList.indexOf(child):
								spotList.indexOf(child)) != -1;
	}

	/**
	 * Returns whether images are drawn without waiting for them to load.
	 */
	public boolean isImageDelays() { return imageDelays; }

	/**
	 * Creates the four parallel vectors, the z-order cache and the image tracker. The constructor
	 * and readObject call it, since all of these are transient. MediaTracker needs a component, so
	 * a shared placeholder is used.
	 */
	void initCaches() {
		zOrder = new LinkCache(INITIAL_CAPACITY);
		drawnLinks = new Vector<Object>(INITIAL_CAPACITY);
		nodeRects = new Vector<Object>(INITIAL_CAPACITY);
		nodePolygons = new Vector<Object>(INITIAL_CAPACITY);
		nodeSpecs = new Vector<Object>(INITIAL_CAPACITY);
		hitIndex = -1;
		mediaTracker = new MediaTracker(trackerComponent);
	}

	/**
	 * Test whether the specified point on the screen intersects the node or any of its
	 * widgets.
	 * @param link optionally indicate if a link has already been hit even if it is under
	 * another.
	 * @param x window coordinates of the mouse pointer 
	 * @param y window coordinates of the mouse pointer
	 * @param where set to whether a node, its text rectangle, its plus/minus box and
	 * its surrogate cue are hit, in that order.
	 */
	public Link hitTestNode(Link link, int x, int y, boolean[] where) {
		// A given link skips the hit search, so a caller can keep a node that lies under another.
		// where needs at least four slots.
		if (link == null) { link = hitTest(x,y); }
		where[0] = (link != null);
		where[1] = false;
		where[2] = false;
		where[3] = false;
		if (link == null) return null;
		Object child = link.getLinkChild();
		// The tiny root square has no text box or widgets, so only where[0] is set.
		if ((rootLink != null) && link.equalsLink(rootLink)) return link;
		
		// With a quantity bar under the text (bar style, arrangement 0), the lowest 8 pixels of
		// the box are the bar, so the widget corner moves up by 8.
		int altGap = 0;
		if (isShowQuantity() && quantityStyle == 0
			&& nodeArrangement == 0)
		{
			altGap = 8;
		}
		
		// An estimate above the loaded child count means children remain unloaded; then only the
		// surrogate cue can be hit, otherwise only the plus/minus box.
		int childCount = treeModel.getChildCount(child);
		int childCountEst = treeModel.getChildCountEst(child);
		boolean possibleChildren = (childCountEst > childCount);
		
		// The link must be in this frame's cache, since an uncached link gives null here. The
		// rectangle is the node box inset by 2 pixels.
		Rectangle nodeFrame = getCachedNodeTextRectangle(link);
		// The plus/minus zone lies strictly within 8 pixels of the right and bottom bounds, the
		// cue zone within 10; e.g. right bound 160 gives plus/minus x from 153 to 158 and cue x
		// from 151 to 158.
		int miniminus = 8;
		int rightBound = nodeFrame.x+nodeFrame.width;
		int bottomBound = nodeFrame.y+nodeFrame.height-altGap;
		
		where[1] = nodeFrame.contains(x, y);
		where[2] = (possibleChildren == false) && getStyle(STYLE_INDEX_PLUS_MINUS)
			&& (x > rightBound-miniminus) && (x < rightBound-1)
			&& (y > bottomBound-miniminus) && (y < bottomBound-1);
		where[3] = (possibleChildren == true)
			&& getStyle(STYLE_INDEX_SURROGATE_CUE) &&
			(x > rightBound-(miniminus+2))
			&& (x < rightBound-1) && (y > bottomBound-(miniminus+2))
			&& (y < bottomBound-1);
		return link;
	}

	/** Returns the topmost drawn node at the given point, or null. */
	public Link hitTest(int x, int y) {
		// hitIndex is cleared first, so a miss leaves no stale index for repaintNode's fast path.
		hitIndex = -1;
		Point mPos = new Point(x, y);
		return findHitLink(mPos);
	}

	public double getWidth() {return halfWidth * 2.0;}

	/**
	 * Linear search by equalsLink returning the first match or -1; the index is valid for all four
	 * parallel vectors.
	 */
	private int indexOfLink(Link link) {
		int idx = -1;
		for(int i = 0, n = drawnLinks.size(); i < n; i++) {
			if (link.equalsLink((Link)drawnLinks.elementAt(i))) {
				idx = i;
				break;
			}
		}
		
		return idx;
	}

	/**
	 * @param link the link whose child's ancestors are searched.
	 * @return the nearest ancestor link that is not expanded, or null.
	 */
	private Link getVisibleAncestor(Link link) {
		if (link == null) return null;
		Link parent = link.getParentLink();
		if (parent == null) return null;
		boolean expanded = tree.getExpanded(parent);
		// The recursion goes one level deeper for each expanded ancestor.
		return (expanded)?getVisibleAncestor(parent):parent;
	}

	public int getTopMargin() { return topMargin;}

	/**
	 * Retrieve the display node's textual or secondary caption description.
	 * @see #setTextToDisplay(int) for allowable values.
	 */
	public int getTextToDisplay() { return textToDisplay; }

	public int getTextSizeMode() { return textSizeMode;}

	public boolean getStyle(int index) {
		return styles[index];
	}

	/**
	 * Returns a copy, so callers cannot change this painter's styles through it.
	 */
	public boolean[] getStyle() {
		boolean[] result = new boolean[STYLE_COUNT];
		System.arraycopy(styles, 0, result, 0, STYLE_COUNT);
		return result;
	}

	public Color getSpotlightColor() {
		return spotlightColor;
	}

	public Color getRootMarkerColor() { return rootMarkerColor; }

	public int getRightMargin() { return rightMargin;}

	/**
	 * Return how the quantity value is drawn: 0 draws a bar, 1 a circle.
	 */
	public int getQuantityStyle() {
		return quantityStyle;
	}

	public Color getQuantityColor() { return quantityColor; }

	/**
	 * Return the relative location of the text and thumbnail when rendering a display node.
	 * @see #setNodeArrangement(int) for allowable values.
	 */
	public int getNodeArrangement() { return nodeArrangement; }

	public int getNChars() { return nChars;}

	public int getMaxChars() { return maxChars;}

	public int getLinkShape() { return linkShape;}

	public Color getLinkColor() { return linkColor; }

	public int getLeftMargin() { return leftMargin;}

	public Color getHighlightColor() {
		return highlightColor;
	}

	public double getHeight() {return height*2.0;}

	public Color getForeColor() {
		return foreColor;
	}

	/**
	 * null until setup has supplied a graphics.
	 */
	public Font getFont() {
		return (baseGraphics != null)?baseGraphics.getFont():null;
	}

	public Color getFillColor() { return fillColor; }

	public Font getCaptionFont() {
		return captionFont;
	}

	public Color getCaptionColor() {
		return captionColor;
	}

	public String getCaption() {
		return caption;
	}

	/**
	 * @return the cached rectangle of the node as last drawn, or null if it
	 * was not drawn.
	 */
	public Rectangle getCachedNodeTextRectangle(Link link) {
		// Cached bounds are {left, top, right, bottom}; e.g. {102, 52, 158, 70} gives x 102, y 52,
		// width 56 and height 18. A new Rectangle is built on each call.
		int idx = indexOfLink(link);
		if (idx == -1) return null;
		Rectangle r = new Rectangle();
		int []rectSpec = (int[])nodeRects.elementAt(idx);
		r.x = rectSpec[0];r.y = rectSpec[1];
		r.width = rectSpec[2]-rectSpec[0];r.height = rectSpec[3]-rectSpec[1];
		return r;
	}

	/** @return the polygon last used to render the node on the screen, or
	 * one built around its cached rectangle.
	 */
	Polygon getCachedPolygon(Link link) {
		int idx = indexOfLink(link);
		if (idx == -1) return null;
		// The cached polygon itself is returned, not a copy, so a caller that translates it must
		// translate it back, as finishPaint does.
		Polygon poly = (Polygon)nodePolygons.elementAt(idx);
		// Without a cached polygon, a rectangle 2 pixels outside the inset bounds is built, which
		// restores the node box; e.g. {102, 52, 158, 70} gives corners (100, 50) and (160, 72).
		if (poly == null) {
			int []rectSpec = (int[])nodeRects.elementAt(idx);
			poly = new Polygon();
			poly.addPoint(rectSpec[0]-2, rectSpec[1]-2);
			poly.addPoint(rectSpec[2]+2, rectSpec[1]-2);
			poly.addPoint(rectSpec[2]+2, rectSpec[3]+2);
			poly.addPoint(rectSpec[0]-2, rectSpec[3]+2);
		}
		return poly;
	}

	public int getBottomMargin() { return bottomMargin;}

	/**
	 * Returns the background image drawn at the start of each paint.
	 */
	public Image getBackgroundImage() { return backgroundImage;}

	public Color getBackColor() {
		return backColor;
	}

	/**
	 * Returns the hit link and leaves its cache index in hitIndex, which repaintNode uses to skip
	 * its search.
	 */
	Link findHitLink(Point mousePos) {
		int hi = -1;
		// Check the highlighted node first.
		if (paintLink != null) {
			// drawNodes paints the highlighted node last, over all others, so it must win even
			// where an entry drawn later overlaps it.
			hi = drawnLinks.indexOf(paintLink);
			if (hi != -1) {
				if (containsPoint(mousePos, (int[])nodeRects.elementAt(hi),
								  (Polygon)nodePolygons.elementAt(hi)))
				{
					hitIndex = hi;
					return paintLink;
				}
			}
		}
		// test from top node
		for(int i = drawnLinks.size()-1; i >= 0; i--) {
			if (containsPoint(mousePos,
				(int[])nodeRects.elementAt(i), (Polygon)nodePolygons.elementAt(i)))
			{
				hitIndex = i;
				return (Link)drawnLinks.elementAt(i);
			}
		}

		return null;
	}
	
	/**
	 * Completes a frame begun by startPaint, in this order: markers for spot links not yet
	 * visited, an optional replay of every cached node, the up-front and highlighted nodes, the
	 * offscreen copy to g, and then the overlays drawn straight onto g.
	 */
	public void finishPaint(Graphics g) {
		// Markers go only to spot links that no doNode or doSpot call has visited since the flags
		// were last reset.
		if (styles[STYLE_INDEX_SPOTLIGHTS]) {
			paintSpotlights();
		}

		// A full refresh kept the caches in startPaint, so every cached node is redrawn from its
		// stored placement.
		if (fullRedraw) {this.repaintAllNodes();}
		drawNodes(compact);

		if (offscreenImage != null) {
			g.drawImage(offscreenImage, 0, 0, client);
		}

		// The highlight is drawn on g after the offscreen copy, so it never enters the
		// offscreen image. Cached shapes are in tree coordinates and need the margins added.
		if ((hasRectHit || hasPolygonHit) && (highlightColor != null) &&
			getStyle(STYLE_INDEX_HIGHLIGHTING))
		{
			g.setColor(highlightColor);
			if (hasPolygonHit) {
				// The margins are added and then taken off again because selectionPolygon can be
				// the same object as a cached polygon used by hit tests.
				selectionPolygon.translate(leftMargin, topMargin);
				g.drawPolygon(selectionPolygon);
				selectionPolygon.translate(-leftMargin, -topMargin);
			} else {
				g.drawRect(hitX+leftMargin, hitY+topMargin, hitWidth,
					hitHeight);
			}
		}

		// Outline the other occurrences of a node with several parents.
		if ((paintLink != null) && (graphModel != null) &&
			getStyle(STYLE_INDEX_HIGHLIGHTING))
		{
			Object cObj = paintLink.getLinkChild();
			Object pObj = null;

			// Skipped when the child is selected. Otherwise each other parent occurrence is
			// outlined in black: a drawn one by its polygon, an undrawn one with no collapsed
			// ancestor by a 6-pixel square, and one under a collapsed ancestor by passing that
			// ancestor to drawParentLinks.
			if (getStyle(STYLE_INDEX_DUPLICATION) && !tree.getSelected(cObj)) {
				for(Enumeration em = graphModel.getParents(cObj);
					em.hasMoreElements(); )
				{
					pObj = em.nextElement();
					Link parentLink = graphModel.getLink(cObj, pObj);

					if (parentLink.equalsLink(paintLink)) continue;
					Polygon nodeFrame = getCachedPolygon(parentLink);

					if (nodeFrame != null) {
						g.setColor(Color.black);
						// Translated back afterwards because getCachedPolygon hands out the cached
						// object.
						nodeFrame.translate(leftMargin, topMargin);
						g.drawPolygon(nodeFrame);
						nodeFrame.translate(-leftMargin, -topMargin);
					} else {
						Link vis = getVisibleAncestor(parentLink);
						if (vis == null) {
							Point pos = new Point();
							tree.getNodePosition(parentLink, pos);
							g.setColor(Color.black);
							g.drawRect(pos.x-3+leftMargin, pos.y-3+topMargin, 6, 6);
						} else {
							drawParentLinks(vis, graphModel, g);
						}
					}
				}
			}
		}
	}

	/**
	 * Paints the up-front nodes, then the node under the mouse on top of them.
	 */
	private void drawNodes(boolean compact) {
		// painting stops doNode from handing placements back to the z-order cache while they are
		// replayed.
		painting = true;

		Link hitLink = null;
		CachedPlacement hitSpec = null;
		// Compacting skips the up-front pass. collecting is false here, since each replay routine
		// clears it, so each up-front node drawn gains a new cache entry at the end, which the
		// top-down hit search finds before its earlier entry.
		if (!compact) {
			for(int i = 0; i < zOrder.size(); i++) {
				hitLink = zOrder.getLink(i);
				CachedPlacement pos = zOrder.getPlacement(i);
				// An entry added by bringToFront for a node that had not been drawn has no
				// placement and is skipped.
				if (pos.from != null) {
					doNode(pos.from, pos.to, pos.offsetX, pos.offsetY, hitLink,
						zOrder.isRoot(hitLink.getLinkChild()));
				}
			}
			hitSpec = null;
		}

		// Repaint the node under the mouse last so it stays on top.
		collecting = true;
		// With collecting set, the highlighted node's redraw adds no duplicate entry; its
		// placement comes from its first cache entry.
		for(int i = 0, sze = drawnLinks.size(); i < sze; i++) {
			hitLink = (Link)drawnLinks.elementAt(i);
			if (hitLink.equalsLink(paintLink)) {
				hitSpec = (CachedPlacement)nodeSpecs.elementAt(i);
				break;
			}
		}
		// If the highlighted node was not drawn this frame, hitSpec stays null and nothing is
		// redrawn.
		if (hitSpec != null) {
			doNode(hitSpec.from, hitSpec.to, hitSpec.offsetX, hitSpec.offsetY, hitLink,
				hitLink.getLinkChild().equals(rootChild));
		}
		painting = false;
		collecting = false;
	}

	/**
	 * A diamond spanning 10 pixels around a spot's position, used as the selection outline of a
	 * highlighted spotlighted spot.
	 */
	final private static int[] SELECT_Y_POINTS =  { -5 ,  0 ,   5,   0};
	final private static int[] SELECT_X_POINTS =  {  0 ,  5 ,   0,  -5};

	/**
	 * The filled spot marker around a node position; it reaches 4 pixels up and right but only 3
	 * left and down.
	 */
	final private static int SPOT_Y_POINTS[] = { -4 ,  0  ,    3,   0};
	final private static int SPOT_X_POINTS[] = {  0,   4  ,    0,  -3};
	
	// Per-vertex outline offsets, chosen by the polygon's point count.
	final private static int[] SHAPE_0_X_OFFSETS =  {1, -1,  -1,   1};
	final private static int[] SHAPE_0_Y_OFFSETS =  {1,  1,  -1,  -1};

	final private static int[] SHAPE_1_X_OFFSETS = {0,  -1,   -1,  0,  1};
	final private static int[] SHAPE_1_Y_OFFSETS = {1,   1,   -1, -1,  0};

	final private static int[] SHAPE_2_X_OFFSETS = {0,  -1,  -1,    1,   1,  1};
	final private static int[] SHAPE_2_Y_OFFSETS = {1,   1,  -1,   -1,   0,  0};

	final private static int[] SHAPE_3_X_OFFSETS = {1,   1,  -1,  -1,  0,  1};
	final private static int[] SHAPE_3_Y_OFFSETS = {0,   1,   1,  -1, -1,  0};

	final private static int[] SHAPE_4_X_OFFSETS =  { 1,   -1 , -1,   -1, -1,  1,  1,  1,  1};
	final private static int[] SHAPE_4_Y_OFFSETS =  { 1,   1  , -1,   -1, -1, -1, -1, -1,  0};

	final private static int[] SHAPE_5_X_OFFSETS =  { 1,   1,   1,   -1, -1, -1,  -1,  1,  1};
	final private static int[] SHAPE_5_Y_OFFSETS =  { 1,   1,   1,    1,  1,  1,  -1, -1,  0};

	/**
	 * Row i serves shapeIndex i in drawNodeShape: rows 0 and 1 fit 4- and 5-point outlines, rows 2
	 * and 3 fit 6-point outlines (3 when the thumbnail is above), and rows 4 and 5 fit 8- and
	 * 9-point outlines (5 when above). Each row has at least as many entries as its polygons have
	 * points.
	 */
	final private static int OUTLINE_X_OFFSETS[][] = {
		SHAPE_0_X_OFFSETS, SHAPE_1_X_OFFSETS, SHAPE_2_X_OFFSETS,
		SHAPE_3_X_OFFSETS, SHAPE_4_X_OFFSETS, SHAPE_5_X_OFFSETS};
	final private static int OUTLINE_Y_OFFSETS[][] = {
		SHAPE_0_Y_OFFSETS, SHAPE_1_Y_OFFSETS, SHAPE_2_Y_OFFSETS,
		SHAPE_3_Y_OFFSETS, SHAPE_4_Y_OFFSETS, SHAPE_5_Y_OFFSETS};

	/**
	 * Draws an outline one pixel outside nodePoly by shifting each vertex by its row offset,
	 * drawing, and shifting back, so the polygon, which may be cached for hit tests, is unchanged
	 * on return.
	 */
	private void drawNodeShape(Polygon nodePoly, boolean above,
							   boolean drawRim, boolean thumbnailWider)
	{
		// E.g. 4 points give row 0, 5 give row 1, 6 give row 2 or 3, and 8 or 9 give row 4 or 5;
		// the min keeps 9-point outlines within the six rows.
		int shapeIndex = Math.min(8, nodePoly.npoints)-4;
		if (nodePoly.npoints > 5) {
			if (above) shapeIndex++;
		}
		int f;
		for(f = 0; f < nodePoly.npoints; f++) {
			nodePoly.xpoints[f] += OUTLINE_X_OFFSETS[shapeIndex][f];
			nodePoly.ypoints[f] += OUTLINE_Y_OFFSETS[shapeIndex][f];
		}
		// A 9-point outline carries the spotlight tip, and vertices 0 and 7, on the box's left
		// edge, move one more pixel left.
		if (nodePoly.npoints == 9) {
			nodePoly.xpoints[0]--;
			nodePoly.xpoints[7]--;
		}
		// For a rim on an 8- or 9-point outline, the two vertices on the thumbnail's far edge are
		// pulled to the next vertex's height, plus 2 pixels toward the thumbnail when it is wider
		// than the box, so the rim goes around the text part. Both vertices had the same y, so
		// restoring that one saved value undoes the change.
		if (drawRim && (nodePoly.npoints > 7)) {
			int flat = 0;
			int fromIndex = (above)?2:4;
			int offset = (!thumbnailWider)?0:((above)?-2:2);
			flat = nodePoly.ypoints[fromIndex];
			nodePoly.ypoints[fromIndex] = nodePoly.ypoints[fromIndex+1] =
					nodePoly.ypoints[fromIndex+2]+offset;
			graphics.drawPolygon(nodePoly);

			nodePoly.ypoints[fromIndex] = nodePoly.ypoints[fromIndex+1] = flat;
		}
		else {
			graphics.drawPolygon(nodePoly);
		}
		for(f = 0; f < nodePoly.npoints; f++) {
			nodePoly.xpoints[f] -= OUTLINE_X_OFFSETS[shapeIndex][f];
			nodePoly.ypoints[f] -= OUTLINE_Y_OFFSETS[shapeIndex][f];
		}
		if (nodePoly.npoints == 9) {
			nodePoly.xpoints[0]++;
			nodePoly.xpoints[7]++;
		}
	}
	
	/**
	 * Draws a marker at the tree position of each spot link that was neither visited during this
	 * frame's drawing nor nulled as a duplicate.
	 */
	private void paintSpotlights() {
		Link spotLink;
		Point pos;
		if (spotList == null) return;
		for(int l = 0, n = spotLinks.size(); l < n; l++) {
			if (visitedFlags[l] == true) continue;
			spotLink = (Link)spotLinks.elementAt(l);
			if (spotLink == null) continue;
			pos = new Point();
			tree.getNodePosition(spotLink, pos);
			
			Object currentNode = spotLink.getLinkChild();
			drawSpotMarker(pos.x, pos.y, currentNode);
		}
	}

	private final static int SPOT_FLAG_BIT	= 1;
	private final static int SPOT_MARK_SIZE	= 8;
	/**
	 * Redraws one node without adding to the caches. A cached node is replayed from its stored
	 * placement; any other is drawn as a spot at its current position. hitIndex is tried first,
	 * which avoids the linear search after a hit test, and size serves as the not-found value.
	 * Returns whether the node was cached.
	 */
	private boolean repaintNode(Link link) {
		painting = true; collecting = true;
		int hi;
		if (hitIndex != -1 && link.equalsLink((Link)drawnLinks.elementAt(hitIndex))) {
			hi = hitIndex;
		} else {
			int size = drawnLinks.size();
			hi = size;
			for(int i = 0; i < size; i++) {
				if (link.equalsLink((Link)drawnLinks.elementAt(i))) {
					hi = i; break;
				}
			}
		}
		
		// Nodes not in the cache are drawn as spots.
		if (hi != drawnLinks.size()) {
			CachedPlacement cachePos = (CachedPlacement)nodeSpecs.elementAt(hi);
			doNode(cachePos.from, cachePos.to, cachePos.offsetX, cachePos.offsetY, link,
					link.getLinkChild().equals(rootChild));
		} else {
			Point pos = new Point();
			tree.getNodePosition(link, pos);
			doSpot(pos.x, pos.y, link, link.getLinkChild().equals(rootChild));
		}
		painting = collecting = false;
		return hi != drawnLinks.size();
	}

	/**
	 * The loop bound is read once, and collecting keeps doNode from appending to the vectors being
	 * walked.
	 */
	private void repaintAllNodes() {
		painting = true; collecting = true;
		for(int i = 0, size = drawnLinks.size(); i < size; i++) {
			Link link = (Link)drawnLinks.elementAt(i);
			CachedPlacement cachePos = (CachedPlacement)nodeSpecs.elementAt(i);
			doNode(cachePos.from, cachePos.to, cachePos.offsetX, cachePos.offsetY, link,
				   link.getLinkChild().equals(rootChild));
		}
		painting = collecting = false;
	}
	
	/**
	 * The same filled marker as doSpot's spotlighted case, drawn on the margin-translated
	 * graphics; the zero-length line sets the pixel at its bottom vertex.
	 */
	private void drawSpotMarker(int posX, int posY, Object child) {
		graphics.setColor(spotlightColor);
		Polygon spotMark = new Polygon(SPOT_X_POINTS, SPOT_Y_POINTS, 4);
		spotMark.translate(posX, posY);
		graphics.fillPolygon(spotMark);
		graphics.drawLine(posX, posY+3,posX, posY+3);
	}
	
	/**
	 * Draws a node too small for a box. With tiny nodes on, a 4-pixel square in the node's fill
	 * color comes first. A selected node then gets a double highlight square, a spotlighted one
	 * the spot marker, and any other stops after recording a 7-pixel hit rectangle if it is the
	 * highlighted link.
	 */
	public void doSpot(int posX, int posY, Link link, boolean root) {
		if (getStyle(STYLE_INDEX_TINY_NODES)) {
			NodeData nodeData = client.getNodeData(link.getLinkChild(), graphics);
			Color fillColor = nodeData.getFillColor();
			if (fillColor == null) fillColor = getFillColor();
			graphics.setColor(fillColor);
			graphics.fillRect(posX-1, posY-1, 4, 4);
		}
		
		boolean selected = tree.getSelected(link.getLinkChild());
		// spot takes the getSpotState result in the condition below; by short-circuiting that call
		// runs only with spotlights on, and it marks the link visited so paintSpotlights adds no
		// second marker.
		int spot = 0;
		if (selected) {
			graphics.setColor(highlightColor);
			graphics.drawRect(posX-3, posY-3 , 7, 7);
			graphics.drawRect(posX-2, posY-2 , 5, 5);
		} else if (!styles[STYLE_INDEX_SPOTLIGHTS] ||
			(spot = getSpotState(link)) == 0)
		{
			if (link.equalsLink(paintLink)) {
				hasRectHit = true;
				hitX = posX-3; hitY = posY-3; hitWidth = 7; hitHeight = 7;
			}
			return;
		} else {
			graphics.setColor(spotlightColor);
			Polygon spotMark = new Polygon(SPOT_X_POINTS, SPOT_Y_POINTS, 4);
			spotMark.translate(posX, posY);
			graphics.fillPolygon(spotMark);
			graphics.drawLine(posX, posY+3,posX, posY+3);
			// A highlighted spotlighted spot gets the diamond selection outline, which finishPaint
			// draws on the screen graphics.
			if (link.equalsLink(paintLink)) {
				hasPolygonHit = true;
				selectionPolygon = new Polygon(SELECT_X_POINTS, SELECT_Y_POINTS, 4);
				selectionPolygon.translate(posX, posY);
			}

			// A replaced spot is drawn hollow.
			if (spot == 2) {
				// Three vertices move inward by 1 or 2 pixels and the smaller shape is filled with
				// the background, leaving a rim in the spotlight color.
				spotMark.ypoints[0] += 2;
				spotMark.xpoints[1] -= 2;
				spotMark.ypoints[2] -= 1;
				spotMark.xpoints[3] += 2;
				graphics.setColor(backColor);
				graphics.fillPolygon(spotMark);
			}
		}
	}
	
	/**
	 * Public entry to repaintNode; returns whether the link was in this frame's cache.
	 */
	public boolean doNodeCached(Link link) {
		return repaintNode(link);
	}
	
	/**
	 * Lays out and draws one node box centered on oPos, inside an area of radii rX and rY, then
	 * records its outline for highlighting and, unless collecting, appends it to the caches.
	 * Outside a replay and when not compacting, the z-order cache gets the placement first.
	 */
	public void doNode(Point oPos, Point oPosRef, int rX, int rY,
					   Link link, boolean root) {
		// When updatePosition returns true the node is left for drawNodes, which draws it from the
		// stored placement among the up-front nodes.
		if (!painting && !compact && zOrder.updatePosition(link, oPos, oPosRef, rX, rY)) {
			return;
		}
		// When a stroke helper is set, it resets the stroke before each node.
		if (strokeHelper != null) strokeHelper.resetStroke();
		Object child = link.getLinkChild();
		NodeData nodeData = client.getNodeData(child, graphics);
		int iconWidth = 0, iconHeight = 0, iconWidth2 = 0, iconHeight2 = 0;
		int thumbX = 0, thumbY = 0, thumbWidth = 0, thumbHeight = 0;
		int quantityWidth = 0, quantityHeight = 0, quantityX = 0, quantityY = 0;
		// hPad is the horizontal padding on each side of the text, and bigVsize the vertical gap
		// unit.
		int hPad = 5;
		int bigVsize = 2;
		Image icon = null;
		int iconHGap = 0;
		if (isShowQuantity() && quantityStyle == 0) {
			quantityHeight = 8;
		}
		// E.g. rX 40 gives areaWidth 90; a 14-pixel line gives itemsHeight 22, and with the
		// 8-pixel bar the box top coY is 15 above oPos.y.
		int areaWidth = 2 * (rX + hPad);
		int itemsHeight = lineHeight + 4 * bigVsize;
		int coY = oPos.y - (itemsHeight + quantityHeight) / 2;
		boolean selected = tree.getSelected(child);
		if (getStyle(STYLE_INDEX_ICONS)) {
			icon = chooseNodeIcon(nodeData, selected, tree.getExpanded(link));
			if (!imageDelays) icon = waitForImage(icon,"icon for "+child.toString());
			if (icon != null) {
				iconWidth = icon.getWidth(client);
				iconHeight = icon.getHeight(client);
				// An icon larger than the box interior, 17 pixels for itemsHeight 22, is squashed
				// to a square of that size when waiting for images is allowed, and dropped
				// otherwise.
				int maxIconSize = itemsHeight - bigVsize * 2 - 1;
				if (iconHeight > maxIconSize || iconWidth > maxIconSize) {
					if (!imageDelays) {
						iconWidth = iconHeight = maxIconSize;
						icon = icon.getScaledInstance(iconWidth, iconHeight,
													  Image.SCALE_FAST);
						waitForImage(icon,"resized icon for "+child.toString());
					} else {
						icon = null;
						iconWidth = iconHeight = 0;
					}
				}
				if (icon != null) {
					iconHGap = 2;
					// The real icon size is kept for centering, while the slot widens to at least
					// itemsHeight - 2, 20 pixels in that example, giving the icon column a fixed
					// width.
					iconWidth2 = iconWidth;
					iconHeight2 = iconHeight;
					iconWidth = Math.max(iconWidth, itemsHeight - bigVsize);
					iconHeight = Math.max(iconHeight, itemsHeight - bigVsize);
				}
			}
		}

		int textLeft = oPos.x - rX - hPad + hPad + iconWidth + iconHGap;
		// The text width left in the node area after padding and the icon slot; e.g. areaWidth 90
		// with a 20-pixel slot and 2-pixel gap leaves 58.
		int coWidth = Math.max(0, areaWidth-hPad-iconWidth-iconHGap-hPad);
		String objStr = ((textToDisplay==DISPLAY_TEXT2)?nodeData.getText2():
			nodeData.getText());
		if (objStr == null) objStr = "";
		int textLength = objStr.length();
		int textWidth = 0;
		// Text is measured here except in UP_TO_MAX_CHARS, which measures after cutting to
		// maxChars characters.
		if (textSizeMode != UP_TO_MAX_CHARS) {
			textWidth = fontMetrics.stringWidth(objStr);
		}
		// FIT_TO_NODE_AREA keeps the area width; the other modes set it from the width of N, e.g.
		// nChars 13 with an 8-pixel N gives 104.
		switch(textSizeMode) {
			case UP_TO_MAX_CHARS:
				objStr = objStr.substring(0, Math.min(textLength, getMaxChars()));
				textLength = objStr.length();
				textWidth = fontMetrics.stringWidth(objStr);
				coWidth = maxChars*nCharWidth;
				break;
			case EXACTLY_N_CHARS:
				coWidth = nChars*nCharWidth;
				break;
			case FIT_TO_THUMBNAIL:
				coWidth = nChars*nCharWidth;
				break;
			default:
				break;
		}

		// Drop trailing characters until the text fits.
		while (coWidth < textWidth) {
			// Each pass drops one character and remeasures; once the string is empty its width is
			// 0 and the loop ends.
			if (--textLength >= 0) {
				objStr = objStr.substring(0, textLength);
				textWidth = fontMetrics.stringWidth(objStr);
			} else {
				objStr = "";
				textWidth = 0;
			}
		}

		// Except in EXACTLY_N_CHARS the column shrinks to the text plus at most 24 pixels of
		// slack: width 100 with text 40 gives 64, while width 58 with text 40 stays 58.
		if (textSizeMode != EXACTLY_N_CHARS) {
			coWidth = textWidth+Math.min(coWidth-textWidth, 24);
		}

		// The box is centered on oPos.x and the text is centered in its column; e.g. coWidth 58
		// with no icon gives boxWidth 68 and boxX = oPos.x - 34.
		int boxWidth = coWidth + hPad*2 + iconWidth + iconHGap;
		int boxX = oPos.x - boxWidth/2;
		int textX = boxX + hPad + iconWidth + iconHGap + (coWidth-textWidth)/2;

		Image thumbnail = nodeData.getThumbnail();
		// A thumbnail counts only when thumbnails are on, and only while its loaded size is
		// positive in both directions.
		boolean hasThumbnail = isShowThumbnails() && thumbnail != null;
		if (hasThumbnail) {
			if (!imageDelays) waitForImage(thumbnail,"thumbnail for "+child.toString());
			if (thumbnail == null) {
				hasThumbnail = false;
			} else {
				thumbWidth = thumbnail.getWidth(client);
				thumbHeight = thumbnail.getHeight(client);
				hasThumbnail = thumbWidth > 0 && thumbHeight > 0;
			}
		}
		if (hasThumbnail) {
			// Negative gaps mean overflow: the width is checked against 2*rX, the height against
			// 2*rY less the text box.
			int widthGap = rX*2-thumbWidth;
			int heightGap = rY*2-thumbHeight-itemsHeight;
			if (!imageDelays) {
				// Scale the thumbnail down to the node area.
				if (widthGap < 0 && widthGap < heightGap) {
					// The worse overflow decides: the width is fitted to 2*rX, otherwise the
					// height to 2*rY - itemsHeight, never below 6 pixels; -1 keeps the aspect
					// ratio.
					int scaledSize = Math.max(rX*2, 6);
					thumbnail = thumbnail.getScaledInstance(scaledSize, -1,
						Image.SCALE_FAST);
					waitForImage(thumbnail, "resized thumbnail for "+child.toString());
				} else if (heightGap < 0) {
					int scaledSize = Math.max(rY*2-itemsHeight, 6);
					thumbnail = thumbnail.getScaledInstance(-1, scaledSize,
						Image.SCALE_FAST);
					waitForImage(thumbnail, "resized thumbnail for "+child.toString());
				}
			} else if (widthGap < -rX*2 || heightGap < -rY*2) {
				// Without waiting nothing is scaled; a thumbnail over twice the area's size is
				// dropped, e.g. with rX 20 one wider than 80 pixels.
				thumbnail = null;
			}
			if (thumbnail != null) {
				thumbWidth = thumbnail.getWidth(client);
				thumbHeight = thumbnail.getHeight(client);
				thumbX = oPos.x-thumbWidth/2;
				// Arrangement 0 puts the text above the thumbnail: the box moves up by half the
				// thumbnail so the pair stays centered, and the thumbnail starts one pixel above
				// the box's bottom. Arrangement 1 mirrors this.
				if (nodeArrangement == 0) {
					coY -= thumbHeight/2;
					thumbY = coY + itemsHeight-bigVsize+1;
				} else {
					coY += thumbHeight/2;
					thumbY = coY - thumbHeight+bigVsize-1;
				}
			} else {
				hasThumbnail = false;
				thumbWidth = 0;
				thumbHeight = 0;
			}
		}
		// FIT_TO_THUMBNAIL narrows the text column to the thumbnail's width and cuts the text
		// again; the box stays at least 3 pixels wider than the thumbnail.
		if (textSizeMode == FIT_TO_THUMBNAIL && hasThumbnail) {
			coWidth = Math.max(0, thumbWidth-hPad*2-iconWidth-iconHGap);
			while (coWidth < textWidth) {
				if (--textLength >= 0) {
					objStr = objStr.substring(0, textLength);
					textWidth = fontMetrics.stringWidth(objStr);
				} else {
					objStr = "";
					textWidth = 0;
				}
			}
			boxWidth = Math.max(thumbWidth+3, coWidth+iconWidth+iconHGap);
		}

		if (hasThumbnail) {
			// With a background behind the thumbnail the box must span it, so it widens to
			// thumbWidth + 2.
			if (getStyle(STYLE_INDEX_BACKGROUND) && boxWidth < thumbWidth) {
				boxWidth = thumbWidth+2;
				coWidth = Math.max(0, boxWidth-hPad-iconWidth-iconHGap-hPad);
			}
			boxX = oPos.x - boxWidth/2;
			// Keeps the thumbnail off the box's border pixel at boxX + 1 when their left edges
			// would line up.
			if (textSizeMode == FIT_TO_THUMBNAIL && boxX == thumbX-1) {
				thumbX++;
			}
			textX = boxX+hPad+iconWidth+iconHGap + (coWidth-textWidth)/2;
		}
		int textHeight = lineHeight;
		// The baseline sits one pixel above the bottom of the first text line.
		int baselineY = coY + lineHeight-1;

		if (quantityHeight > 0) {
			// The bar length is the quantity value times the box width less 7; e.g. boxWidth 80
			// and value 0.5 give 36 pixels.
			quantityWidth = (int)((boxWidth-hPad-2)*nodeData.getQuantityValue());
			quantityY = coY+bigVsize+textHeight+bigVsize+3;
			quantityX = boxX+hPad-2;
			itemsHeight += quantityHeight;
			// Arrangement 1 puts the bar on top and moves the text down 9 pixels; arrangement 0
			// puts it under the text and moves the thumbnail down 8.
			if (nodeArrangement == 1) {
				quantityY = coY+bigVsize+1;
				baselineY = baselineY+quantityHeight+1;
			} else {
				thumbY += quantityHeight;
			}
		}
		Color color = nodeData.getFillColor();
		// The node's own fill color wins; without one, a root uses the root marker color and other
		// nodes the default fill.
		if (color == null) color = (root)?getRootMarkerColor():getFillColor();

		// A root shrunk to a tiny area is drawn as a small square.
		if (root && halfWidth > 0.0 && rX/halfWidth < 0.01) {
			// The limit is 1% of the half width; e.g. halfWidth 300 means any rX below 3
			// qualifies.
			graphics.setColor(color);
			graphics.fillRect(oPos.x-4, oPos.y-4, 8, 8);
			graphics.setColor(backColor);
			graphics.drawRect(oPos.x-4, oPos.y-4, 8, 8);
			if (!collecting) {
				// These bounds are not inset, and a null polygon is added before caching so the
				// vectors stay aligned.
				int[] rb = {oPos.x-4, oPos.y-4, oPos.x+4, oPos.y+4};
				nodePolygons.addElement(null);
				cacheDoNodeAndRect(link, rb, oPos, oPosRef, rX, rY, root);
			}
			if (link.equalsLink(paintLink)) {
				hasRectHit = true;
				hitX = oPos.x-5; hitY = oPos.y-5; hitWidth = 10; hitHeight = 10;
			}
			// rootLink lets hitTestNode report this square without widget zones.
			rootLink = link;
			return;
		}

		if (isShowNodeArea()) {
			graphics.setColor(backColor);
			// The node area is drawn around oPosRef, the reference point, not the box center.
			graphics.fillOval(oPosRef.x-rX, oPosRef.y-rY, rX*2, rY*2);
			graphics.setColor(Color.black);
			graphics.drawOval(oPosRef.x-rX, oPosRef.y-rY, rX*2, rY*2);
		}

		if (isShowQuantity() && quantityStyle == 1) {
			Color qColor = nodeData.getQuantityColor();
			graphics.setColor((qColor == null)?getQuantityColor():qColor);
			// The radius is 50 times the quantity value, e.g. 25 for 0.5.
			int radius = (int)(50.0F*nodeData.getQuantityValue());
			int offsetY = 0;
			if (nodeArrangement == 1) {
				offsetY = itemsHeight-2;
			}
			graphics.fillOval(oPos.x-radius, coY+1-radius+offsetY,
				2*radius+1, 2*radius+1);
			graphics.setColor(Color.black);
			graphics.drawOval(oPos.x-radius, coY+1-radius+offsetY,
				2*radius, 2*radius);
		}

		if (isShowTextRect()) {
			graphics.setColor(color);
			graphics.fillRect(boxX+1, coY+1, boxWidth-2, itemsHeight-2);
			// A node with several parents in a graph model gets two gray inner frames.
			if (graphModel != null && getStyle(STYLE_INDEX_DUPLICATION) &&
				graphModel.getParentCount(child) > 1)
			{
				graphics.setColor(Color.gray);
				graphics.drawRect(boxX+2, coY+2, boxWidth-4, itemsHeight-4);
				graphics.drawRect(boxX+3, coY+3, boxWidth-6, itemsHeight-6);
			}
			graphics.setColor(backColor);
			graphics.drawRect(boxX+1, coY+1, boxWidth-2, itemsHeight-2);
		}

		if (icon != null) {
			// The icon is centered in its slot; the divider just right of the slot spans the text
			// line.
			int iconX = boxX+bigVsize+(iconWidth-iconWidth2)/2;
			int iconY = coY+bigVsize+(iconHeight-iconHeight2)/2;
			int dividerY = baselineY-lineHeight+bigVsize;
			int dividerLength = lineHeight+bigVsize*3;
			if (nodeArrangement == 1) {
				iconY += quantityHeight;
				dividerY--;
			}
			graphics.drawImage(icon, iconX, iconY, client);
			if (selected) {
				graphics.setColor((selected)?highlightColor:backColor);
			}
			// The divider is in the highlight color for a selected node, otherwise in the current
			// color.
			graphics.drawLine(boxX+iconWidth+1, dividerY+1,
							  boxX+iconWidth+1, dividerY+dividerLength);
			graphics.setColor(color);
		}

		if (isShowQuantity() && quantityStyle == 0) {
			graphics.setColor(backColor);
			// The bar's track is drawn across the box in the background color, then the filled
			// part one pixel inside it.
			graphics.fillRect(quantityX, quantityY, boxWidth-hPad, quantityHeight-1);
			Color qColor = nodeData.getQuantityColor();
			graphics.setColor((qColor == null)?getQuantityColor():qColor);
			graphics.fillRect(quantityX+1, quantityY+1, quantityWidth, quantityHeight-3);
			graphics.setColor(color);
		}

		if (isShowText()) {
			Color textColor = nodeData.getTextColor();
			if (textColor == null) textColor = getForeColor();
			// White text is switched to black when no box is drawn behind it.
			if (!isShowTextRect() && textColor == Color.white) textColor = Color.black;
			graphics.setColor(textColor);
			graphics.drawString(objStr, textX+1, baselineY+1);
		}

		// Arrow marking children that have not been loaded yet.
		if (getStyle(STYLE_INDEX_SURROGATE_CUE) &&
			treeModel.getChildCountEst(child) > treeModel.getChildCount(child))
		{
			// The widget corner sits above the quantity bar when the bar is under the text.
			int mDY = (nodeArrangement == 1)?0:quantityHeight;
			graphics.setColor(backColor);
			// A 9-pixel square with a right-pointing arrow in the box's bottom-right corner.
			graphics.fillRect(boxX+boxWidth-11, coY+itemsHeight-mDY-11, 9, 9);
			graphics.setColor(color);
			graphics.drawLine(boxX+boxWidth-10, coY+itemsHeight-mDY-7,
				boxX+boxWidth-4, coY+itemsHeight-mDY-7);
			graphics.drawLine(boxX+boxWidth-6, coY+itemsHeight-mDY-10,
				boxX+boxWidth-4, coY+itemsHeight-mDY-8);
			graphics.drawLine(boxX+boxWidth-6, coY+itemsHeight-mDY-4,
				boxX+boxWidth-4, coY+itemsHeight-mDY-6);
		}

		if (getStyle(STYLE_INDEX_PLUS_MINUS) && treeModel.getChildCount(child) > 0) {
			int pDY = (nodeArrangement == 1)?0:quantityHeight;
			graphics.setColor(backColor);
			// A minus sign in a 7-pixel square; a collapsed node also gets the vertical stroke,
			// which makes a plus.
			graphics.fillRect(boxX+boxWidth-9, coY+itemsHeight-pDY-9, 7, 7);
			graphics.setColor(color);
			graphics.drawLine(boxX+boxWidth-8, coY+itemsHeight-pDY-6,
				boxX+boxWidth-4, coY+itemsHeight-pDY-6);
			if (!tree.getExpanded(link)) {
				graphics.drawLine(boxX+boxWidth-6, coY+itemsHeight-pDY-8,
					boxX+boxWidth-6, coY+itemsHeight-pDY-4);
			}
		}

		boolean spotlighted = false;
		int spot;
		// getSpotState also marks the link visited, so paintSpotlights draws no separate marker
		// for it.
		if (getStyle(STYLE_INDEX_SPOTLIGHTS) && (spot = getSpotState(link)) != 0) {
			spotlighted = true;
			graphics.setColor(getSpotlightColor());
			Polygon p = new Polygon();
			int x = boxX+1;
			int y = coY+1;
			p.addPoint(x, y);
			// A triangle pointing left off the box's left edge, as tall as the box interior.
			p.addPoint(x - (itemsHeight-2)/2, y + (itemsHeight-2)/2);
			p.addPoint(x, y + itemsHeight-2);
			graphics.fillPolygon(p);
			// A replaced spot is drawn hollow.
			if (spot == 2) {
				graphics.setColor(backColor);
				p.xpoints[0]--;
				p.ypoints[0] += 3;
				p.xpoints[1] += 3;
				p.xpoints[2]--;
				p.ypoints[2] -= 3;
				graphics.fillPolygon(p);
			}
			// The line along the box's left edge separates the marker from the box, in the
			// highlight color when selected.
			graphics.setColor((selected)?highlightColor:backColor);
			graphics.drawLine(x, y, x, y + itemsHeight-2);
		}

		if (hasThumbnail) {
			if (getStyle(STYLE_INDEX_BACKGROUND)) {
				graphics.setColor(color);
				graphics.fillRect(boxX+1, thumbY, boxWidth-2, thumbHeight);
			}
			graphics.drawImage(thumbnail, thumbX, thumbY, client);
			graphics.setColor(backColor);
			if (getStyle(STYLE_INDEX_BACKGROUND)) {
				graphics.drawRect(boxX+1, thumbY, boxWidth-2, thumbHeight);
			}
		}

		// Outline covering the text box, thumbnail and spotlight marker.
		Polygon polygon = null;
		boolean thumbShown = hasThumbnail && thumbHeight > 0 && thumbWidth > 0;
		boolean thumbBackground = thumbShown && getStyle(STYLE_INDEX_BACKGROUND);
		// Outlines by case: a background thumbnail with no spotlight gives one rectangle around
		// box and thumbnail; a spotlight without a thumbnail gives a pentagon with the left tip; a
		// spotlight with a background thumbnail gives five corners plus the tip; a thumbnail
		// without background gives an eight-point stepped outline, plus the tip when spotlighted.
		// With neither thumbnail nor spotlight the polygon stays null and the box rectangle stands
		// in.
		if (!spotlighted && thumbBackground) {
			int top = coY;
			if (nodeArrangement != 0) {
				top -= thumbHeight;
			}
			polygon = new Polygon();
			polygon.addPoint(boxX, top);
			polygon.addPoint(boxX+boxWidth, top);
			polygon.addPoint(boxX+boxWidth, top+itemsHeight+thumbHeight);
			polygon.addPoint(boxX, top+itemsHeight+thumbHeight);
		} else if (spotlighted && !thumbShown) {
			polygon = new Polygon();
			polygon.addPoint(boxX+1, coY);
			polygon.addPoint(boxX+boxWidth, coY);
			polygon.addPoint(boxX+boxWidth, coY+itemsHeight);
			polygon.addPoint(boxX+1, coY+itemsHeight);
			polygon.addPoint(boxX+1-itemsHeight/2, coY+itemsHeight/2);
		} else if (spotlighted && thumbBackground) {
			polygon = new Polygon();
			if (nodeArrangement == 0) {
				polygon.addPoint(boxX+1, coY);
				polygon.addPoint(boxX+boxWidth, coY);
				polygon.addPoint(boxX+boxWidth, coY+itemsHeight+thumbHeight);
				polygon.addPoint(boxX, coY+itemsHeight+thumbHeight);
				polygon.addPoint(boxX, coY+itemsHeight-1);
			} else {
				polygon.addPoint(boxX, coY+1);
				polygon.addPoint(boxX, coY-thumbHeight);
				polygon.addPoint(boxX+boxWidth, coY-thumbHeight);
				polygon.addPoint(boxX+boxWidth, coY+itemsHeight);
				polygon.addPoint(boxX+1, coY+itemsHeight);
			}
			polygon.addPoint(boxX+1-itemsHeight/2, coY+itemsHeight/2);
		} else if (thumbShown && !thumbBackground) {
			polygon = new Polygon();
			int sX = spotlighted ? 1 : 0;
			// When the thumbnail is wider than the box, the step is placed 2 pixels inside the
			// box's edge.
			int inset = boxWidth >= thumbWidth ? 0 : 2;
			if (nodeArrangement == 0) {
				polygon.addPoint(boxX+sX, coY);
				polygon.addPoint(boxX+boxWidth, coY);
				polygon.addPoint(boxX+boxWidth, coY+itemsHeight-inset);
				polygon.addPoint(thumbX+thumbWidth+1, coY+itemsHeight-inset);
				polygon.addPoint(thumbX+thumbWidth+1, coY+itemsHeight+thumbHeight);
				polygon.addPoint(thumbX-2, coY+itemsHeight+thumbHeight);
				polygon.addPoint(thumbX-2, coY+itemsHeight-inset);
				polygon.addPoint(boxX+sX, coY+itemsHeight-inset);
			} else {
				polygon.addPoint(boxX+sX, coY+inset);
				polygon.addPoint(thumbX-2, coY+inset);
				polygon.addPoint(thumbX-2, coY-thumbHeight-1);
				polygon.addPoint(thumbX+thumbWidth+1, coY-thumbHeight-1);
				polygon.addPoint(thumbX+thumbWidth+1, coY+inset);
				polygon.addPoint(boxX+boxWidth, coY+inset);
				polygon.addPoint(boxX+boxWidth, coY+itemsHeight);
				polygon.addPoint(boxX+sX, coY+itemsHeight);
			}
			if (spotlighted) {
				polygon.addPoint(boxX+1-itemsHeight/2, coY+itemsHeight/2);
			}
		}

		// A selected node gets a two-pixel highlight, the outline plus drawNodeShape's offset
		// outline; other nodes get a background-colored rim from drawNodeShape only when there is
		// a polygon.
		if (selected) {
			graphics.setColor(highlightColor);
			if (polygon == null) {
				graphics.drawRect(boxX+1, coY+1, boxWidth-2, itemsHeight-2);
				graphics.drawRect(boxX, coY, boxWidth, itemsHeight);
			} else {
				graphics.drawPolygon(polygon);
				drawNodeShape(polygon, (nodeArrangement == 1), false, false);
			}
		} else {
			graphics.setColor(backColor);
			if (polygon != null) {
				drawNodeShape(polygon, (nodeArrangement == 1), true,
							  (thumbWidth > boxWidth));
			}
		}

		// The highlighted node's shape is kept for finishPaint to draw on the screen graphics; the
		// polygon is the same object cached below.
		if (link.equalsLink(paintLink)) {
			if (polygon != null) {
				selectionPolygon = polygon;
				hasPolygonHit = true;
			} else {
				hitX = boxX; hitY = coY; hitWidth = boxWidth; hitHeight = itemsHeight;
				hasRectHit = true;
			}
		}
		if (!collecting) {
			// Cached bounds are inset 2 pixels from the box and tested strictly by containsPoint;
			// e.g. boxX 100, boxWidth 60, coY 50 and itemsHeight 22 give {102, 52, 158, 70}.
			int[] rb = {boxX+2, coY+2, boxX+boxWidth-2, coY+itemsHeight-2};
			if (polygon != null) {
				nodePolygons.addElement(polygon);
			} else {
				nodePolygons.addElement(null);
			}
			cacheDoNodeAndRect(link, rb, oPos, oPosRef, rX, rY, root);
		}
	}

	/**
	 * Links use the client's per-link color, or linkColor when it gives none.
	 */
	public void doLine(int x1, int y1,
					   int x2, int y2, Link link) {
		Color color = client.getLinkData(link, graphics).getLinkColor();
		if (color == null) color = linkColor;
		graphics.setColor(color);
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void doArc(int x, int y,
					  int width, int height, int startAngle, int arcAngle,
					  Link link) {
		Color color = client.getLinkData(link, graphics).getLinkColor();
		if (color == null) color = linkColor;
		graphics.setColor(color);
		graphics.drawArc(x, y, width, height,
						 startAngle, arcAngle);
	}

	/** Using the selected state and current expanded state, choose which icon to show.
	 * @return the icon to show for this node's current state, or null.
	 */
	private Image chooseNodeIcon(NodeData nodeData,
		boolean selected, boolean expanded)
	{
		// The order is expanded icon, then selected icon, then plain icon; each is tried only when
		// its condition holds and falls through on null. E.g. an expanded, selected node without
		// an expanded icon shows its selected icon.
		Image icon = null;
		if (expanded &&	(icon = nodeData.getExpandedIcon()) != null)
		{
		} else if (selected &&
			(icon = nodeData.getSelectedIcon()) != null)
		{
		} else if ((icon = nodeData.getIcon()) != null) {
		}
		return icon;
	}

	/** @return 0 if the link is not spotlighted, 2 if it stands in for a hidden node, else 1. */
	int getSpotState(Link link) {
		// Scans all spot links and keeps the last match; marking that slot visited tells
		// paintSpotlights this frame already drew the node.
		Link spotLink;
		if (spotList == null) return 0;
		int j = -1;
		for(int l = 0, n = spotLinks.size(); l < n; l++) {
			spotLink = (Link)spotLinks.elementAt(l);
			if (link.equalsLink(spotLink)) j = l;
		}
		if (j == -1) return 0;
		visitedFlags[j] = true;
		return (replacedFlags[j]==true)?2:1;
	}

	/**
	 * Appends one entry to each parallel vector. doNode adds its polygon first, and the padding
	 * here adds a null polygon when a caller did not, so all four vectors stay the same length.
	 */
	public void cacheDoNodeAndRect(Link link, int[] bounds,
		Point from, Point to, int offsetX, int offsetY, boolean root)
	{
		drawnLinks.addElement(link);
		nodeRects.addElement(bounds);
		nodeSpecs.addElement(new CachedPlacement(from, to, offsetX, offsetY));
		if (nodeSpecs.size() > nodePolygons.size()) {
			nodePolygons.addElement(null);
		}
		// The root's child is remembered so replays can pass the root flag.
		if (root) rootChild = link.getLinkChild();
	}

	/**
	 * Places the specified node in front of all others at the next display.
	 * @return always true.
	 */
	public boolean bringToFront(Link link) {
		// A drawn node is added with its last placement, so drawNodes can draw it up front
		// straight away; an undrawn one gets an empty placement, which drawNodes skips.
		int idx = indexOfLink(link);
		if (idx != -1) {
			CachedPlacement pos = (CachedPlacement)nodeSpecs.elementAt(idx);
			zOrder.add(link, pos.from, pos.to, pos.offsetX, pos.offsetY,
					   rootChild.equals(link.getLinkChild()));
		} else {
			zOrder.add(link, null, null, 0, 0, false);
		}

		return true;
	}

	public synchronized void addSpotListNode(Object node) {
		// null is ignored; adding a node twice keeps both entries.
		if (node == null) return;
		ensureSpotList();
		pendingSpotList.addElement(node);
		spotListDirty = true;
	}

	/**
	 * Starts from the links, plus/minus, icon and text preset, copied by setStyle so the shared
	 * preset is never changed.
	 */
	public StdPainter(SPClient client) {
		styles = new boolean[STYLE_COUNT];
		setStyle(STYLE_LINKS_PLUS_MINUS_ICON_TEXT);
		initCaches();
		this.client = client;
	}

	/**
	 * MediaTracker requires a component, and this one static placeholder serves every instance.
	 */
	private final static Component trackerComponent =
		new PlaceholderComponent();

	/**
	 * Values for textToDisplay; DISPLAY_TEXT2 draws the node's secondary text.
	 */
	public static final int DISPLAY_TEXT = 0, DISPLAY_TEXT2 = 1;
	/**
	 * Values for nodeArrangement: 0 puts the text above the thumbnail, 1 below it.
	 */
	public static final int HORIZ_TOP = 0, HORIZ_BOTTOM = 1;

	/**
	 * Values for textSizeMode; see the switch in doNode for each mode's column width.
	 */
	public static final int UP_TO_MAX_CHARS = 1;
	public static final int EXACTLY_N_CHARS = 2;

	public static final int FIT_TO_THUMBNAIL = 3;

	public static final int FIT_TO_NODE_AREA = 0;
	
	/**
	 * Values for quantityStyle: a bar or a circle.
	 */
	public static final int THERMOMETER = 0, WAFER = 1;
	private static final int LINK_SHAPE_FOUR = 4, LINK_SHAPE_THREE = 3,
							 LINK_SHAPE_TWO = 2;

	/**
	 * Values for linkShape; setLinkShape turns them into the two flags.
	 */
	public static final int LINES_IN_MOTION = LINK_SHAPE_TWO,
							ALWAYS_LINES = 1, ALWAYS_CURVES = 0;

	/**
	 * Presets indexed by the STYLE_INDEX constants, each with STYLE_COUNT entries.
	 */
	public  static final boolean[] STYLE_TEXT_ONLY, STYLE_ICON_TEXT,
		STYLE_PLUS_MINUS_TEXT, STYLE_PLUS_MINUS_ICON_TEXT,
		STYLE_LINKS_TEXT, STYLE_LINKS_ICON_TEXT,
		STYLE_LINKS_PLUS_MINUS_TEXT, STYLE_LINKS_PLUS_MINUS_ICON_TEXT,
		STYLE_LINKS_PLUS_MINUS_ICON_TEXT_TINY_NODES,
		STYLE_THUMBNAILS_LINKS_PLUS_TEXT, STYLE_QUANTITY_LINKS_PLUS_TEXT,
		STYLE_ALL;

	/**
	 * The length of every style array; setStyle rejects any other length.
	 */
	static final int STYLE_COUNT = 12;

	public static final int STYLE_INDEX_SURROGATE_CUE				= 11;
	public static final int STYLE_INDEX_TINY_NODES					= 10;
	public static final int STYLE_INDEX_DUPLICATION					= 9;
	public static final int STYLE_INDEX_SPOTLIGHTS					= 8;
	public static final int STYLE_INDEX_HIGHLIGHTING				= 7;
	public static final int STYLE_INDEX_BACKGROUND					= 6;
	public static final int STYLE_INDEX_QUANTITY					= 5;
	public static final int STYLE_INDEX_LINKS 						= 4;
	public static final int STYLE_INDEX_THUMBNAILS					= 3;
	public static final int STYLE_INDEX_PLUS_MINUS					= 2;
	public static final int STYLE_INDEX_ICONS						= 1;
	public static final int STYLE_INDEX_TEXT						= 0;

	static {
		STYLE_TEXT_ONLY =
			new boolean[] { true, false, false, false, false, false, false,
							false, false, false, false, false};
		STYLE_ICON_TEXT =
			new boolean[] { true,	 true,  false, false, false, false, false,
							false, false, false, false, false};
		STYLE_PLUS_MINUS_TEXT =
			new boolean[] { true, false,  true,  false, false, false, false, 
							false, false, false, false, false};
		STYLE_PLUS_MINUS_ICON_TEXT =
			new boolean[] { true,  true, true,  false, false, false, false,
							false, false, false, false, false};
		STYLE_LINKS_TEXT =
			new boolean[] { true, false,  false, false,  true, false,  false,
							false, false, false, false, false};
		STYLE_LINKS_ICON_TEXT =
			new boolean[] { true,   true,  false, false,  true, false, false, 
							false, false, false, false, false };
		STYLE_LINKS_PLUS_MINUS_TEXT =
			new boolean[] { true, false,  true,  false,  true,  false, false, 
							false, false, false, false, false};
		STYLE_LINKS_PLUS_MINUS_ICON_TEXT =
			new boolean[] { true,  true, true,  false,   true, false, false,
							false, false, false, false, false};
		STYLE_LINKS_PLUS_MINUS_ICON_TEXT_TINY_NODES =
			new boolean[] {  true,  true,  true, false, true, false, false,
							 false, false, false, true, false };
		STYLE_THUMBNAILS_LINKS_PLUS_TEXT =
			new boolean[] { true, false,  true, true, true,  false, false,
							false, false, false, false, false};
		STYLE_QUANTITY_LINKS_PLUS_TEXT =
			new boolean[] { true, false,  true, false, true, true, false, 
							false, false, false, false, false};
		STYLE_ALL = new boolean[] {true, true,  true, true, true, true,
							true, true,  true, true, true, true};
	}

	private boolean styles[];
	/**
	 * The default 1 draws the quantity as a circle.
	 */
	private int quantityStyle = 1;
	private Font captionFont;
	private Color captionColor = Color.black;
	private String caption;
	private boolean showTextRect = true;

	private boolean alwaysCurves = false, alwaysLines = false;

	private int nodeArrangement = 0;
	private Color quantityColor = Color.gray;
	private Color highlightColor = Color.red;
	Color rootMarkerColor = Color.red;
	private Color foreColor = Color.white;
	private Color spotlightColor = Color.red;
	private Color linkColor = Color.black;
	private Color fillColor = Color.gray;
	private Color backColor = Color.white;
	
	private boolean imageDelays = false;
	private int linkShape = LINES_IN_MOTION;

	private int maxChars = 30;
	private int nChars = 13;
	private int textSizeMode = FIT_TO_NODE_AREA;
	
	private int textToDisplay = DISPLAY_TEXT;

	private boolean showNodeArea = false;

	private int rightMargin;
	private int leftMargin;
	private int topMargin;
	private int bottomMargin;

	transient StrokeResettable strokeHelper;

	private transient MediaTracker mediaTracker;
	/**
	 * Cache index of the last hit, or -1; repaintNode checks it before searching.
	 */
	private transient int hitIndex;
	private transient Object rootChild;
	/**
	 * nodeSpecs, nodePolygons, nodeRects and drawnLinks are parallel: index i of each describes
	 * the i-th cached draw, in draw order.
	 */
	private transient Vector nodeSpecs;
	private transient Vector nodePolygons;
	private transient Vector nodeRects;
	private transient Vector drawnLinks;
	/**
	 * Holds the up-front nodes with their placements; drawNodes replays them after the normal
	 * pass.
	 */
	transient LinkCache zOrder;
	/**
	 * The root link when it was drawn as the tiny square this frame, else null.
	 */
	private transient Link rootLink;

	private transient boolean needsRebuild;
	/**
	 * Set when pendingSpotList has edits that syncSpotList has not adopted yet.
	 */
	private transient boolean spotListDirty;
	/**
	 * spotLinks, replacedFlags and visitedFlags share indexes; a null slot is a duplicate
	 * replacement.
	 */
	private transient Vector spotLinks;
	private transient boolean[] replacedFlags;
	private transient boolean[] visitedFlags;
	private transient Vector spotList;
	private transient Vector pendingSpotList;

	/**
	 * The highlighted link, set by startPaint.
	 */
	transient Link paintLink;
	private transient Image backgroundImage;
	private transient Image offscreenImage;
	/**
	 * graphics is the margin-translated surface nodes draw on; baseGraphics is the untranslated
	 * one used for the background.
	 */
	transient Graphics graphics;
	private transient Graphics baseGraphics;

	transient FontMetrics fontMetrics;
	/**
	 * collecting stops doNode from caching; painting stops it from deferring to the z-order cache.
	 */
	transient boolean collecting, painting;
	transient Polygon selectionPolygon;
	/**
	 * Shape of the highlight for finishPaint: a polygon when hasPolygonHit, else the hit
	 * rectangle.
	 */
	transient boolean hasPolygonHit, hasRectHit;
	transient int hitHeight, hitWidth, hitY, hitX;

	transient int nCharWidth;
	transient int ascent;
	transient int lineHeight;

	transient TreeDataModel treeModel;
	transient GraphDataModel graphModel;
	transient HyperbolicTree tree;

	/**
	 * Holds half the view height; setHeight halves and getHeight doubles.
	 */
	private double height = 25.0;

	private double halfWidth = 25.0;

	/**
	 * Set from startPaint's fullRefresh; finishPaint then replays every cached node.
	 */
	private boolean fullRedraw;

	/**
	 * Set from startPaint's optimizeOn; it skips the up-front replay and z-order deferral and
	 * favors straight links.
	 */
	boolean compact;

	SPClient client;
	
	private static final int INITIAL_CAPACITY = 1024;
	
}
