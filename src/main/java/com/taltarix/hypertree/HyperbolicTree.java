package com.taltarix.hypertree;

import java.applet.Applet;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;


/**  HyperbolicTree
 *
 * Hyperbolic 2D Tree main class.  Each object of this class
 * implements the navigation for a specific tree of items.
 */
public class HyperbolicTree implements TreeModelListener {
    /** Times at which the links in historyLinks were recorded. */
    Vector historyTimes;
    /** Recorded links, parallel to historyTimes. */
    Vector historyLinks;

    //*** Variables relating to license management

    /** Value xor-ed into each key word before decryption. */
    private static final long keyOffset = 1982736487L;
    /** Exponent used to decrypt license keys. */
    private static final long keyExponent = 57103;
    /** Modulus used to decrypt license keys. */
    private static final long keyModulus = 2605769921L;
    /** The lowest license version accepted. */
    private static final int licenseVersion = 2;
    /** The product id for Hyperbolic Tree for Java. */
    private static final int productId = 0x13;

    /** Layout mode whose spread, orientation and child order are
     * set by the client.
     *
     * @see #setLayoutStyle setLayoutStyle
     * @see #setLayoutOrientation setLayoutOrientation
     * @see #setLayoutFraction setLayoutFraction
     * @see #setLayoutFirstToLast setLayoutFirstToLast
     */
    public static final int CLIENT_DEFINED = 5;
    /** Layout mode indicating that the tree will grow upwards. */
    public static final int TOP = 4;
    /** Layout mode indicating that the tree will grow to the left. */
    public static final int LEFT = 3;
    /** Layout mode indicating that the tree will grow downwards. */
    public static final int BOTTOM = 2;
    /** Layout mode indicating that the tree will grow to the right. */
    public static final int RIGHT = 1;
    /** Layout mode indicating that the root will be placed
     * in the center of its disc with its children in a
     * circular arrangement around it.
     */
    public static final int RADIAL = 0;

    /** Collapsed links, mapped to their link data. */
    private Hashtable linkData;
    /** Stretch factors for each queued animation, parallel to frames.
     * An entry is null when the animation keeps the stretch factor.
     * @see #frames frames
     */
    private Vector frameStretches;
    /** Queued animations, each a Vector of transforms with one per frame. */
    private Vector frames;
    /** Added to simplify mapping from unit disc to window coords. */
    private MobiusTransform inverseTransform;
    /** The Mobius map from the unit disc onto itself that changes
        which node is currently centered. */
    private MobiusTransform transform;
    /** Set to 2 and not otherwise used. */
    private int initialValue;
    /** Set to 0 and not otherwise used. */
    private int counter;
    /** For internal use. */
    private Link dropHighlight;
    /** For cross links. */
    private Hashtable crossLinks;
    /** indicates whether cross links should be drawn. */
    private boolean drawCrossLinks;
    /** Initialization flag. */
    private boolean initialized;
    /** timestamp of last drawing. */
    long lastPaintTime;
    /** Total number of nodes counted in the tree. */
    int totalNodes;
    /** The top layout node is the head of the LayoutNode tree
        that is built from the TreeDataModel.
        @see #model model */
    private LayoutNode rootLayout;
    /** this holds the original data model that is being interpreted as
     * a tree here.
     * @see #setTree(TreeDataModel) setTree(TreeDataModel)
     */
    TreeDataModel model;
    /** the client who owns this object.
     * @see HTClient
     */
    HTClient client;
    /** The painter that draws the tree. */
    private Painter painter;
    /**  records vertical center of display for size changes. */
    private double centerY;
    /**  records horizontal center of display for size changes. */
    private double centerX;
    /** records main display radius of disc for size changes. */
    private double radius;
    /** indicates that the current tree was too large to fit completely within node limits. */
    private boolean clipped;
    /** The number of nodes that will be visible in an unregistered copy. */
    long defaultMaxNodes;
    /** The maximum number of nodes for this user's license. */
    long maxNodes;
    /** true unless the user has a valid license. */
    private boolean unlicensed;
    /** the time in milliseconds to spend animating the motion of the hyperbolic plane. */
    private int animationDuration;
    /** child order for the client defined layout. */
    private boolean layoutFirstToLast;
    /** fraction of a half circle spread by the client defined layout. */
    private double layoutFraction;
    /** orientation in degrees of the client defined layout. */
    private double layoutOrientation;
    /**
     * determines how angles are assigned to child vectors when
     * computing the image of the tree in the hyperbolic plane.
     * The following styles are available:
     *  <ul>
     *  <li> RADIAL
     *  <li> RIGHT
     *  <li> LEFT
     *  <li> BOTTOM
     *  <li> TOP
     *  <li> CLIENT_DEFINED
     *  </ul>
     * The default is RADIAL.
     * @see #RADIAL RADIAL
     * @see #RIGHT RIGHT
     * @see #LEFT LEFT
     * @see #BOTTOM BOTTOM
     * @see #TOP TOP
     * @see #CLIENT_DEFINED CLIENT_DEFINED
     */
    private int layoutStyle;
    /** The current degree of stretch applied to layout vectors. */
    private double stretchFactor;
    /** The selected items, most recently selected first. */
    private transient Vector selectedNodes = null;
    /** Name of this version. */
    private static final String version = "HTJ 2.0.5 (2.0.5.2)";


    /**
     * Maps a screen point into the unit disc, pulling points
     * near the rim inward.
     */
    private Complex screenToPoint(int x, int y) {
	double px, py;

	px = toUnit(x, centerX);
	py = toUnit(y, centerY);

	double distance2 = px*px + py*py;
	if (distance2 > 0.95) {
	    double shrinkage = 0.97/Math.sqrt(distance2);
	    px = px * shrinkage;
	    py = py * shrinkage;
	}

	return new Complex(px, py);
    }

    /**
     *
     * Maps a screen coordinate number to fit the unit disc, with
     * 0 to 2*center mapping to -1 to 1
     */
    private double toUnit(int i, double center) {
	return (i/center - 1.0);
    }

    /** returns true iff n has 4 bytes that are all 0xff.
     */
    private static boolean isBroadcastAddress(byte n[]) {
	for (int u = 0; u < 4; u++) {
	    if ((n[u] & 0xff) != 0xff) return false;
	}
	return true;
    }

    /**
     * Lays out again the subtree at the path of the event.
     *
     * @param e a TreeModelEvent as defined by JTree.
     * @see javax.swing.JTree
     */
    public void treeStructureChanged(TreeModelEvent e) {
	Link l;

	Object o = e.getTreePath().getLastPathComponent();
	if (model instanceof GraphDataModel) {
	    TreePath p1 = e.getTreePath().getParentPath();
	    l = ((GraphDataModel)model).getLink(o,
						(p1 == null)
						? null
						: p1.getLastPathComponent());
	}
	else {
	    l = model.getLink(o);
	}
	applyLayout((LayoutNode)l.getHTData());
    }

    /**
     * Removes the layout of each removed child.
     *
     * @param e a TreeModelEvent as defined by JTree.
     * @see javax.swing.JTree
     */
    public void treeNodesRemoved(TreeModelEvent e) {
	Object o = e.getTreePath().getLastPathComponent();
	Object[] children = e.getChildren();
	for (int u = 0; u < children.length; u++) {
	    removeChild(o, children[u]);
	}
    }

    /**
     * Handled like a structure change.
     *
     * @param e a TreeModelEvent as defined by JTree.
     * @see javax.swing.JTree
     */
    public void treeNodesInserted(TreeModelEvent e) {
	treeStructureChanged(e);
    }

    /** Changes to the nodes are ignored.
     */
    public void treeNodesChanged(TreeModelEvent e) {
    }

    /**
     * Determines whether a child Link created from o has
     * been disconnected from the tree.
     */
    private boolean isDetached(Link l, Object o) {
	Link parent;

	if (o.equals(l.getLinkChild())) return false;

	parent = l.getParentLink();
	if (parent == null) return true;

	if (((LayoutNode)parent.getHTData()).children.length == 0) {
	    return true;
	}

	return isDetached(parent, o);
    }


    /**
     * Sets both the stretchFactor and the center point so as to meet
     * what might be a caller's requirements about the size and position
     * of a specified node in hyperbolic planar coordinates.
     *
     * @see #setStretchFactor(double) setStretchFactor(double)
     */
    public void setView(Link l, int x, int y, double stretchFactor) {
	moveNodeToPoint(l, x, y);
	setStretchFactor(stretchFactor);
    }

    /**
     * The tree contents are discarded and replaced with the new tree.
     * A null model is replaced by an empty StdTreeDataModel.  An
     * unlicensed copy ignores models whose root has children.
     */
    public synchronized void setTree(TreeDataModel model) {
	if (model == null) {
	    model = new StdTreeDataModel();
	}
	Object root = model.getRoot();
	if (unlicensed && root != null && model.getChildCount(root) > 0) {
	    return;
	}
	if (this.model != null) this.model.removeTreeModelListener(this);
	this.model = model;

	removeAllCrossLinks();
	clearLinkData();
	moveHome();

	if (painter != null) {
	    painter.reset();
	    clipped = false;
	    rebuildLayout();
	    if (clipped) {
		client.messageCallBack("Your license limits the number of nodes to " + maxNodes + ".  Dataset clipped.");
	    }
	}

	this.model.addTreeModelListener(this);
    }

    /** Scales the radius of the visble display in Hyperbolic units.
     * The default value is 1 and whatever value you set will be
     * remembered for future paintings.
     *
     * Changing StretchFactor outside the range of 0.001 - 100 raises an IllegalArgumentException.
     *
     * @see #setView setView(Link l, int x, int y, double stretchFactor)
     */
    public void setStretchFactor(double s) {
	if (s < 0.001 || s > 100.0) {
	    throw new IllegalArgumentException("StretchFactor must be between 0.001 and 100.");
	}
	setTransform(scaleTransform(transform, stretchFactor, s));
	stretchFactor = s;
    }

    /**
     * Allows the selected items to be changed to a new
     * list of items.
     */
    public void setSelectedNodes(Enumeration e) {
	selectedNodes.setSize(0);
	if (e == null) return;
	while (e.hasMoreElements()) {
	    selectedNodes.addElement(e.nextElement());
	}
    }

    /**
     * Makes the specified item the first selected one.
     */
    public void setSelectedItem(Object a) {
	if (selectedNodes.size() > 0 && getSelected(a)) {
	    selectedNodes.removeElement(a);
	}
	selectedNodes.insertElementAt(a, 0);
    }

    /**
     * Mark a node as selected or unselected.
     */
    public void setSelected(Object a, boolean b) {
	int i = selectedNodes.indexOf(a);
	if (b && i == -1) {
	    selectedNodes.insertElementAt(a, 0);
	}
	else if (!b && i != -1) {
	    selectedNodes.removeElementAt(i);
	}
    }

    /**
     * Sets the Painter that will be used by this tree.
     */
    public void setPainter(Painter painter) {
	this.painter = painter;
    }

    /** This marks the indication that the tree was too large
     * to fit completely within the limits dictated by the
     * user's license.
     */
    void markClipped() {
	clipped = true;
    }


    /** to be used for interactive layout changes.
     */
    public void setLayoutStyle(int style) {
	LayoutNode n;

	if (layoutStyle == style && layoutStyle != CLIENT_DEFINED) return;

	if (style < 0 || style > CLIENT_DEFINED) {
	    throw new Error("No such layoutStyle (" + style + ").");
	}
	if (rootLayout == null) {
	    /* this might happen during initialization. */
	    layoutStyle = style;
	    return;
	}

	/* remembers the node at the center so that it can be centered
	   again after the layout is rebuilt. */
	n = rootLayout.recenter(stretchFactor, inverseTransform.map(Complex.ZERO));

	layoutStyle = style;
	rebuildLayout();

	moveHome();
	if (n != null) {
	    moveNodeToCenter(n.getLink());
	}
    }

    /** to be used for interactive layout changes.
     */
    public void setLayoutOrientation(double degrees) {
	if (layoutOrientation == degrees) return;

	layoutOrientation = degrees;
	if (layoutStyle == CLIENT_DEFINED) {
	    setLayoutStyle(CLIENT_DEFINED);
	}
    }

    /** to be used for interactive layout changes.
     */
    public void setLayoutFraction(double fract) {
	if (fract < 0 || fract > 1) {
	    throw new IllegalArgumentException("Fraction must be between 0.0 and 1.0.");
	}

	if (layoutFraction == fract) return;

	layoutFraction = fract;
	if (layoutStyle == CLIENT_DEFINED) {
	    setLayoutStyle(CLIENT_DEFINED);
	}
    }

    /** to be used for interactive layout changes.
     */
    public void setLayoutFirstToLast(boolean b) {
	if (layoutFirstToLast == b) return;
	layoutFirstToLast = b;
	if (layoutStyle == CLIENT_DEFINED) {
	    setLayoutStyle(CLIENT_DEFINED);
	}
    }

    /**
     * Forces a Link into a regular expanded state by setting its LayoutNode state and
     * also causing its children to be repopulated as LayoutNode's.
     *
     * @param l The Link to be manipulated.
     * @param b Representing true for "show me my kids".
     */
    public void setExpanded(Link l, boolean b) {
	LayoutNode n = (LayoutNode)l.getHTData();

	if (!(model instanceof GraphDataModel)) {
	    if (b) {
		removeLinkData(l);
	    }
	    else {
	        addLinkData(l);
	    }
	    n.setChildrenShown(b);
	    if (painter != null) painter.reset();
	    if (b && n.children.length == 0 && model.getChildCount(l.getLinkChild()) > 0) {
		applyLayout(n);
	    }
	    return;
	}
	if (n.isChildrenShown() == b) return;

	if (b) {
	    /* LayoutNodes have only one parent but the model might allow
	       more.  The node is moved to have only this parent. */

	    Object o = l.getLinkChild();
	    GraphDataModel gdm = (GraphDataModel)model;

	    // an ancestor of this link is not expanded here.
	    if (isAncestorLink(l, o, gdm.getRoot())) return;

	    if (gdm.getMainParentMode()) {
		Object parent = l.getLinkParent();
		if (parent != null && !parent.equals(((TreeDataNode)o).getParent()))
		return;
	    }

	    // remove the LayoutNodes from all parents of this node.
	    for (Enumeration e = gdm.getParents(o); e.hasMoreElements(); ) {
		Object parent = e.nextElement();
		Link ll = gdm.getLink(o, parent);
		LayoutNode n2 = (LayoutNode)ll.getHTData();

		int size = n2.countDescendants();
		n2.setChildrenShown(false);
		totalNodes -= size;
		n2.children = LayoutNode.EMPTY_CHILDREN;
	    }

	    // now pick some new parent
	    gdm.moveParent(o, l.getLinkParent(), null);

	    removeLinkData(l);

	    if (n.children.length == 0 && model.getChildCount(o) > 0) {
	        applyLayout(n);
	    }
	}
	else {
	    addLinkData(l);
	}
	n.setChildrenShown(b);
	if (painter != null) painter.reset();
    }

    /**
     * to be used for drag over highlighting
     */
    public void setDropHighlight(Link l) {
	dropHighlight = l;
    }


    /**
     * Sets whether cross links will be drawn.
     */
    public void setDrawCrossLinks(boolean b) {
	drawCrossLinks = b;
    }

    /**
     * Sets the transform and caches its inverse.
     */
    void setTransform(MobiusTransform t) {
	transform = t;
	inverseTransform = t.inverse();
    }

    /**
     * Sets the animation time in milliseconds.
     */
    void setAnimationDuration(int ms) {
	animationDuration = ms;
    }


    /**
     * Modular exponentiation by repeated squaring.
     */
    static long modPow(long n, long pow, long p) {
	long result = 1;

	long a = n;

	while (pow != 0) {
	    if ((pow & 0x1) != 0) result = (result * a) % p;
	    a = (a * a) % p;
	    pow = pow >>> 1;
	}

	validateKey(n);
	return result;
    }

    /**
     * Updates the center and radius estimates after a view change.
     */
    void setSize(int width, int height) {
	centerX = width / 2;
	centerY = height / 2;
	radius = Math.max(height, width) / 2;

	// also resets the paint area of the painter.
	painter.setWidth(width);
	painter.setHeight(height);
    }

    /**
     * Empties the recorded link history.
     */
    void clearHistory() {
	historyLinks.setSize(0);
	historyTimes.setSize(0);
    }

    /**
     * Removes a link and its time from the recorded history.
     */
    void removeHistory(Link l) {
	int i = historyLinks.indexOf(l);
	historyLinks.removeElementAt(i);
	historyTimes.removeElementAt(i);
    }

    /**
     * Drops the layout children of o.
     */
    boolean clearChildren(Object o) {
	LayoutNode n = (LayoutNode)model.getLink(o).getHTData();
	if (n == null) return false;

	totalNodes -= getSubtreeCount(o);
	n.children = new LayoutNode[0];

	return true;
    }

    /**
     * Removes the layout of child from under parent.  A null parent
     * removes it from under all of its parents.
     */
    boolean removeChild(Object parent, Object child) {
	Link l;
	GraphDataModel gdm;
	LayoutNode[] children;
	LayoutNode parentNode;

	gdm = (model instanceof GraphDataModel)
	    ? (GraphDataModel)model
	    : null;

	if (parent == null) {
	    // is this the root node of the model?
	    if (model.getRoot().equals(child)) {
		return false;
	    }
	    clearChildren(child);

	    if (gdm != null) {
		for (Enumeration e = gdm.getParents(child); e.hasMoreElements(); ) {
		    removeChild(e.nextElement(), child);
		}
		return true;
	    }
	    removeChild(model.getParent(child), child);
	    return true;
	}
	else {
	    if (gdm != null) l = gdm.getLink(child, parent);
	    else {
		l = model.getLink(child);
		if (!parent.equals(l.getLinkParent())) l = null;
	    }

	    if (l != null) {
		parentNode = (LayoutNode)l.getParentLink().getHTData();
	    }
	    else {
		return false;
	    }

	    if (parentNode == null) {
		return false;
	    }
	    if (isDetached(l, model.getRoot())) {
		return false;
	    }

	    children = parentNode.children;
	    for (int u = 0; u < children.length; u++) {
		LayoutNode n = children[u];
		if (n.getLink().getLinkChild().equals(child)) {
		    int size = n.countDescendants();
		    for (int v = u; v < children.length - 1; v++) {
			children[v] = children[v + 1];
		    }
		    LayoutNode[] temp = new LayoutNode[children.length - 1];
		    System.arraycopy(children, 0, temp, 0, temp.length);
		    parentNode.children = temp;

		    // child, removed, plus descendants.
		    totalNodes -= (size + 1);
		    return true;
		}
	    }
	}

	return false;
    }

    /**
     * Remove the cross Link between o1 and o2.
     */
    public void removeCrossLink(Object o1, Object o2)  {
	PairKey pair = new PairKey(o1, o2);
	crossLinks.remove(pair);
    }

    /**
     * Removes an item from the linkData table, which is
     * done when expanding the item.
     * @param l Link whose data is being removed.
     */
    private void removeLinkData(Link l) {
	linkData.remove(l);
    }

    public void removeAllCrossLinks() {
	crossLinks.clear();
    }


    /**
     *
     * Immediate move of zero duration.
     */
    public void movePointToPoint(int px, int py, int qx, int qy) {
	Complex p, q;

	q = screenToPoint(qx, qy);
	p = screenToPoint(px, py);
	jumpTo(p, q);
    }

    /**
     * Immediate move of zero duration.
     */
    public void movePointToCenter(int px, int py) {
	jumpTo(screenToPoint(px, py), Complex.ZERO);
    }

    /**
     *
     * Immediate move of zero duration.
     */
    public void moveNodeToPoint(Link l, int x, int y) {
	LayoutNode n = (LayoutNode)l.getHTData();
	if (n == null) return;
	jumpTo(transform.map(HyperbolicMath.scaleVector(n.getPosition(), stretchFactor)),
	       screenToPoint(x, y));
    }

    /**
     * Immediate move of zero duration.
     */
    public void moveNodeToCenter(Link l) {
	LayoutNode n = (LayoutNode)l.getHTData();
	if (n == null) return;
	jumpTo(transform.map(HyperbolicMath.scaleVector(n.getPosition(), stretchFactor)),
	       Complex.ZERO);
    }


    /**
     * Causes the Hyperbolic plane centered at zero to be the image of
     * the tree before mapping into Euclidean coordinates.
     * This sets the Mobius transform to the identity map
     * and does not merely animate from the current position to a centered display.
     */
    public void moveHome() {
	setTransform(MobiusTransform.fromPoint(Complex.ZERO));
    }


    /**
     * Tells whether we are still animating.
     * @return true iff there are any more frames to be drawn.
     */
    boolean hasPendingFrames() {
	return !frames.isEmpty();
    }

    /** Lays out the children of ln in the current layout style;
     * rebuilds the whole layout when ln is null.
     */
    private synchronized void applyLayout(LayoutNode ln) {
	if (ln == null) {
	    rebuildLayout();
	    return;
	}
	if (layoutStyle == RIGHT) {
	    ln.layoutChildren(this, true);
	}
	else if (layoutStyle == LEFT) {
	    ln.layoutChildren(this, false);
	}
	else if (layoutStyle == BOTTOM) {
	    ln.layoutChildren(this, false);
	}
	else if (layoutStyle == TOP) {
	    ln.layoutChildren(this, true);
	}
	else if (layoutStyle == RADIAL) {
	    ln.layoutChildren(this, true);
	}
	else {
	    ln.layoutChildren(this, layoutFirstToLast);
	}
    }

    /**
     * Recalculates all of the LayoutNode information that describes the geometric
     * properties of the Hyperbolic disc.  Called by setTree.
     * @see #setTree setTree(TreeDataModel)
     */
    private void rebuildLayout() {
	clearHistory();
	Link link = model.getLink(model.getRoot());
	if (layoutStyle == RIGHT) {
	    rootLayout = LayoutNode.buildNode(this, link, 1.0471975511965976);
	}
	else if (layoutStyle == LEFT) {
	    rootLayout = LayoutNode.buildNode(this, link, 1.0471975511965976,
					      Complex.UNIT_X.negate(), false);
	}
	else if (layoutStyle == BOTTOM) {
	    rootLayout = LayoutNode.buildNode(this, link, 1.0471975511965976,
					      Complex.UNIT_Y, false);
	}
	else if (layoutStyle == TOP) {
	    rootLayout = LayoutNode.buildNode(this, link, 1.0471975511965976,
					      Complex.UNIT_Y.negate());
	}
	else if (layoutStyle == RADIAL) {
	    rootLayout = LayoutNode.buildNode(this, link, Math.PI, Complex.UNIT_Y);
	}
	else {
	    rootLayout = LayoutNode.buildNode(this, link, Math.PI*layoutFraction,
					      angleToPoint(layoutOrientation), layoutFirstToLast);
	}
    }

    /**
     * Asks the painter whether the node of l is visible.
     */
    public boolean isVisible(Link l) {
	return painter.isVisible(l);
    }

    /** True if a valid license has been added.
     */
    public boolean isLicensed() {
	return !unlicensed;
    }

    /**
     * Tells whether cross links will be drawn.
     * The default setting is false.
     */
    public boolean isDrawCrossLinks() {
	return drawCrossLinks;
    }

    /** Tells whether the linkData table holds l.
     *@param l The link to look for.
     */
    boolean hasLinkData(Link l) {
	return linkData.contains(l);
    }

    /**
     * Lets the painter find the node at (x, y), starting from base.
     */
    public Link hitTestNode(Link base, int x, int y, boolean[] onLabel) {
	return painter.hitTestNode(base, x, y, onLabel);
    }

    /** Lets the painter find the node at (x, y).
     */
    public Link hitTest(int x, int y) {
	return painter.hitTest(x, y);
    }

    /**
     * Hashes the first eight characters of the licensee name.
     */
    static int hashLicensee(String s) {
	long sum = 0;
	s = s.toUpperCase();
	int max = Math.min(8, s.length());

	for (int u = 0; u < max; u++) {
	    sum = sum << 7;
	    sum += (0x7f & s.charAt(u));
	}
	return (int)((sum % 32703L) & 0x7fff);
    }

    /**
     * Hashes a host name, reading it in runs of up to nine characters.
     */
    static long hashKey(String s) {
	long sum = 0;
	s = s.toUpperCase();

	for (int a = s.length(); a > 0; a -= 9) {
	    int max = Math.min(9, a);
	    for (int u = 0; u < max; u++) {
		sum = sum << 7;
		sum += (0x7f & s.charAt(u));
	    }
	}
	return (sum % 1073740627L) & 0x3fffffff;
    }

    /**
     * Conducts a "X-ray search" of Link l and checks to see whether we
     * run into non-expanded ancestor.  If we do, then we pick the highest
     * such ancestor.
     *@return highest non-expanded ancestor of l, or l.
     */
    Link findVisibleAncestor(Link l, Link ancestor) {
	Link parent = l.getParentLink();
	if (parent == null) return ancestor;
	return findVisibleAncestor(parent,
				   getExpanded(parent) ? ancestor : parent);
    }

    /**
     * Finds the node nearest the center of the display and stores its
     * position in point.
     * @return the node nearest the center.
     */
    public Link getViewPosition(Point point) {
	Link nearest = getNearestNode((int)centerX, (int)centerY);
	getNodePosition(nearest, point);
	return nearest;
    }

    /**
     * Returns the name of the currently running version of
     * HyperbolicTree.
     */
    public static String getVersion() {
	return version;
    }

    /**
     * Obtain the entire tree being managed by this object.
     *
     * @see #setTree(TreeDataModel) setTree(TreeDataModel)
     */
    public TreeDataModel getTree() {
	return model;
    }

    /**
     * Tells the number of elements currently in the tree.
     */
    public int getTotalNodes() {
	return totalNodes;
    }

    /**
     * Retrieves the current stretchFactor.
     * @return the stretchFactor as a double
     */
    public double getStretchFactor() {
	return stretchFactor;
    }

    /**
     * Returns an Enumeration of the selected items, which may
     * be empty.
     */
    public Enumeration getSelectedNodes() {
	return selectedNodes.elements();
    }

    /**
     * This method can be usefully called when only a single
     * item is being selected for the whole tree.
     *
     * The return value is null if no nodes are selected,
     * and is otherwise the first of the selected items.
     */
    public Object getSelectedItem() {
	if (selectedNodes.size() == 0) return null;
	return selectedNodes.firstElement();
    }

    /**
     * Determines whether a node has been marked as selected.
     * @return true iff a is currently marked as a selected node for this HyperbolicTree object.
     */
    public boolean getSelected(Object a) {
	return selectedNodes.indexOf(a) != -1;
    }

    /**
     * Examines the distortion of a node caused by the metric warp.
     * @param link The Link indicating the node to be examined.
     * @return one minus the squared distance of the node's image from
     * the center of the unit disc.
     */
    public double getScale(Link link) {
	LayoutNode n = (LayoutNode)link.getHTData();
	return 1.0 - transform.map(HyperbolicMath.scaleVector(n.getPosition(), stretchFactor)).normSquared();
    }

    /**
     * Returns the painter used by this tree.
     */
    public Painter getPainter() {
	return painter;
    }

    /** Returns the location of a Link's layout center.
     *
     * If any ancestors of l are closed then we report the location
     * of the first Link where we hit a closed parent.
     *
     * @param link the Link for which we want to know the position.
     * @param returnPoint a Point into which the result will be stored.
     * @return false if the point is for a closed ancestor of the node,
     * or if nothing could be located.
     */
    public boolean getNodePosition(Link link, Point returnPoint) {
	if (link == null || model == null) {
	    returnPoint.x = -1;
	    returnPoint.y = -1;
	    return false;
	}

	Link closedLink = null;
	Link l = findVisibleAncestor(link, link);
	if (!l.equals(link)) {
	    closedLink = l;
	    link = l;
	}

	LayoutNode node = (LayoutNode)link.getHTData();
	if (node==null) {
	    returnPoint.x = -1;
	    returnPoint.y = -1;
	    return false;
	}
	else {
	    Complex location = transform.map(HyperbolicMath.scaleVector(node.getPosition(), stretchFactor));
	    returnPoint.x = toScreen(location.getReal(), centerX);
	    returnPoint.y = toScreen(location.getImag(), centerY);
	}
	return (closedLink == null);
    }

    /**
     * Report position and size to give area for the node to
     * be drawn in the current link.
     */
    public void getNodeArea(Link link, Rectangle r) {
	LayoutNode node = (LayoutNode)link.getHTData();
	if (node==null) {
	    return;
	}
	PointMapper mapper = transform.withZoom(stretchFactor);
	LinkRenderer lr = new LinkRenderer(node, false, transform.withZoom(stretchFactor),
					   painter, 0.0, 0.0, mapper.map(node.getPosition()), this);
	lr.flipped = true;
	lr.updateRadii();
	r.width = (int)(lr.radiusX * lr.halfWidth * 2.0);
	r.height = (int)(lr.radiusY * lr.halfHeight * 2.0);
	r.x = lr.endPoint.x - r.width / 2;
	r.y = lr.endPoint.y - r.height / 2;
    }

    /**
     * Returns the node nearest to the point (x, y) of the display.
     * A coordinate of -1 stands for the center.
     */
    public synchronized Link getNearestNode(int x, int y) {
	double ux, uy;

	ux = (x == -1) ? 0.0 : toUnit(x, centerX);
	uy = (y == -1) ? 0.0 : toUnit(y, centerY);

	Complex start = inverseTransform.map(new Complex(ux, uy));

	return rootLayout.recenter(stretchFactor, start).getLink();
    }


    /**
     * @return the maximum number of nodes that currently passes license verification.
     */
    public double getMaxNodes() {
	return maxNodes;
    }

    /**
     * Packs the license fields into four words.  Words 2 and 3
     * receive the encrypted key characters.
     */
    private static long[] encodeLicense(String licensee,
					String date,
					String suffix,
					String nodeLimit, String host) {
	long[] out;
	String s, ts;

	if (suffix != null && suffix.length() > 16) {
	    licensee = suffix.substring(17) + licensee;
	    suffix = suffix.substring(0, 17);
	}

	Object error = null;
	out = new long[4];
	int curBit = 0;
	long word = 0L;
	int dstVal = 1;
	int srcVal = 1;
	String expr = licensee;

	if (expr == null) {
	    return out;
	}
	out[0] = hashLicensee(expr);

	ts = date;
	if (ts == null) {
	    return out;
	}

	// encode month, day and year, most significant bits first
	int[] ymd = new int[3];
	for (int u = 0; u < 3; u++) {
	    long value = 0L;
	    int newIdx = ts.indexOf('/');
	    int oldIdx = ts.length();
	    if (newIdx == -1) newIdx = oldIdx;

	    try {
	        value = (new Integer(ts.substring(0, newIdx))).intValue();
	    }
	    catch (NumberFormatException e) {
            }

	    ymd[u] = (int)value;

	    long bits;
	    if (u == 2) {
		// years are counted from 1990
		bits = Math.max(1990L, value) - 1990L;
	    }
	    else {
		bits = value - 1L;
	    }

	    ts = ts.substring((newIdx == oldIdx) ? oldIdx : newIdx + 1);

	    int nextBits;
	    if (u == 0) nextBits = 4;
	    else if (u == 1) nextBits = 5;
	    else nextBits = 7;

	    out[0] = (out[0] << nextBits) + ((1 << nextBits) - 1 & bits);
	}

	out[0] <<= 1;
	int fieldBits = 10;
	int fieldMask = (1 << fieldBits) - 1;
	out[0] = (out[0] << fieldBits) + (fieldMask & productId);
	out[0] = (out[0] << fieldBits) + (fieldMask & licenseVersion);

	if (nodeLimit == null) {
	    return out;
	}
	long val = 0L;
	try {
	    val = (new Long(nodeLimit)).longValue();
	}
	catch (NumberFormatException e) {
	}
	out[0] = (out[0] << 8) + decodeNodeLimit(val);

	if (host == null) {
	    return out;
	}

	s = host;

	char first = s.charAt(0);
	if (first >= '0' && first <= '9') {
	    // host is an IP address in dotted decimal form
	    for (int q = 0; q < 4; q++) {
		long part = 0L;
		int dot = s.indexOf('.');
		int end = s.length();
		if (dot == -1) dot = end;

		try {
		    part = (new Integer(s.substring(0, dot))).intValue();
		}
		catch (NumberFormatException e) {
		}
		s = s.substring((dot == end) ? end : dot + 1);

		out[1] = (out[1] << 8) + (0xffL & part);
	    }
	    // flag bit, then the two high bits of the address
	    out[0] = (out[0] << 1) | 1;
	    out[0] = (out[0] << 2) + ((out[1] & 0xc0000000L) >>> 30);
	    out[1] = out[1] & 0x3fffffff;
	}
	else {
	    out[1] = hashKey(s);
	    out[0] = out[0] << 1;
	    out[0] = out[0] << 2;
	}

	if (suffix == null) return out;

	// six bits per key character: the first 11 into word 2, the rest into word 3
	int l = suffix.length();
	for (int i = 0; i < l; i++) {
	    long code = decodeChar(suffix.charAt(i));
	    int slot = (i < 11) ? 2 : 3;
	    out[slot] = (out[slot] << 6) + (0x3fL & code);
	}

	return out;
    }

    /**
     * Returns the current layout style.
     * @see #TOP TOP
     * @see #BOTTOM BOTTOM
     * @see #LEFT LEFT
     * @see #RIGHT RIGHT
     * @see #RADIAL RADIAL
     * @see #CLIENT_DEFINED CLIENT_DEFINED
     */
    public int getLayoutStyle() {
	return layoutStyle;
    }

    /**
     * This returns the orientation in degrees previously set for
     * the CLIENT_DEFINED layout style.  The default value is 0.0.
     * @see #CLIENT_DEFINED CLIENT_DEFINED
     * @see #setLayoutStyle setLayoutStyle
     * @see #setLayoutOrientation setLayoutOrientation
     * @see #setLayoutFraction setLayoutFraction
     * @see #setLayoutFirstToLast setLayoutFirstToLast
     */
    public double getLayoutOrientation() {
	return layoutOrientation;
    }

    /**
     * This returns the value provided to setLayoutFraction.
     * @see #CLIENT_DEFINED CLIENT_DEFINED
     * @see #setLayoutStyle setLayoutStyle
     * @see #setLayoutOrientation setLayoutOrientation
     * @see #setLayoutFraction setLayoutFraction
     * @see #setLayoutFirstToLast setLayoutFirstToLast
     */
    public double getLayoutFraction() {
	return layoutFraction;
    }

    /**
     * This returns the value provided to setLayoutFirstToLast.
     * @see #CLIENT_DEFINED CLIENT_DEFINED
     * @see #setLayoutStyle setLayoutStyle
     * @see #setLayoutOrientation setLayoutOrientation
     * @see #setLayoutFraction setLayoutFraction
     * @see #setLayoutFirstToLast setLayoutFirstToLast
     */
    public boolean getLayoutFirstToLast() {
	return layoutFirstToLast;
    }

    /**
     * Tells whether a node is expanded.
     * @return true iff the node's children are currently shown.
     */
    public boolean getExpanded(Link l) {
	return ((LayoutNode)l.getHTData()).isChildrenShown();
    }

    /**
     * Tells which item is being highlighted for DnD.
     */
    public Link getDropHighlight() {
	return dropHighlight;
    }

    /**
     * Counts the laid out descendants of o.
     * @return 0 if o has no link or no layout.
     */
    private int getSubtreeCount(Object o) {
	if (model.getLink(o) == null) return 0;

	LayoutNode n = (LayoutNode)model.getLink(o).getHTData();
	if (n == null) return 0;

	return n.countDescendants();
    }

    /**
     *
     * @return enumeration of all cross links, each an Object[] of
     * {o1, o2, crossLinkData}
     */
    public Enumeration getCrossLinks()  {
	return crossLinks.elements();
    }

    /**
     * Gets user-defined data associated with a cross link.
     * @param o1 the source node in the cross link
     * @param o2 the destination node in the cross link
     * @return the data given to addCrossLink, or null if there is no such cross link
     */
    public Object getCrossLinkData(Object o1, Object o2)  {
	PairKey pair = new PairKey(o1, o2);
	Object[] data = (Object[])crossLinks.get(pair);
	if (data == null) return null;
	return data[2];
    }

    /**
     * Returns the animation time in milliseconds.
     */
    int getAnimationDuration() {
	return animationDuration;
    }

    /**
     * Has no effect.
     */
    private static void validateKey(long n) {
	if (n < 0L) {
	    n = -n;
	}
    }

    /**
     * Succeeds silently if the decrypted key matches the licensee name,
     * date, product, version and host; throws otherwise.
     */
    private void verifyLicense(long[] ln, String licensee, String host, Applet a)
	throws HTLicenseException {
	int limit;

	long sum = (int)((ln[0] & 0x7fff000000000000L) >>> 48);

	if (hashLicensee(licensee) != sum) {
	    throw new HTLicenseException("Invalid license: licensee name is invalid.");
	}

	// we now use 4 bit month, 5 bit day, 7 bit year
	sum = (int)((ln[0] & 0xffff00000000L) >>> 32);
	int[] datePieces = new int[3];
	datePieces[0] =                           // 4 bit month
	    (int)(sum & 0x0000f000) >>> 12;
	datePieces[1] =                          // 5 bit day
	    (int)(sum & 0x00000f80) >>> 7;
	datePieces[2] =                          // 7 bit year
	    (int)(sum & 0x0000007f);

	if (datePieces[2] != 0) {
	    Calendar now = new GregorianCalendar();
	    Calendar keyExpiryDate = new GregorianCalendar(datePieces[2] + 1990,
							   datePieces[0],
							   datePieces[1] + 1);
	    if (now.after(keyExpiryDate)) {
		throw new HTLicenseException("License expired as of " + keyExpiryDate.getTime());
	    }
	}
	else {
	    int year = datePieces[2];
	}

	sum = productId;

	if (((int)((ln[0] & 0x7fe00000L) >>> 21)) != sum) {
	    throw new HTLicenseException("Invalid license: not licensed for Hyperbolic Tree for Java.");
	}

	sum = licenseVersion;
	if (((int)((ln[0] & 0x1ff800L) >>> 11)) < sum) {
	    throw new HTLicenseException("Invalid license: not licensed for version " + licenseVersion + ".");
	}

	limit = (int)(ln[0] & 0x07ff);

	maxNodes = Math.max(decodeNodeCount(limit >>> 3), maxNodes);

	long sum2 = ln[1] & 0x3fffffff;

	if ((limit & 0x4) > 1) {

	    // host is used as IP in decimal dotted format

	    sum = (long)(limit & 0x03) << 30;
	    sum |= sum2;

	    byte[] b = new byte[4];

	    for (int n = 0; n < 4; n++) {
		b[3 - n] = (byte)(sum & 0xff);
		sum = sum >>> 8;
	    }

	    // a broadcast address is valid anywhere
	    if (isBroadcastAddress(b)) {
		unlicensed = false;
		return;
	    }

	    boolean isLoopback = (b[0] == ((byte)127) &&
				  b[1] == ((byte)0) &&
				  b[2] == ((byte)0) &&
				  b[3] == ((byte)1));

	    InetAddress baseAddress = null;
	    byte[] hostAddress = null;
	    try {
		baseAddress = InetAddress.getLocalHost();
	    }
	    catch (UnknownHostException e) {
	    }
	    if (baseAddress != null) {
		hostAddress = baseAddress.getAddress();
	    }

	    byte[] appletAddress = null;
	    String appletHost;
	    if (a != null) {
		appletHost = a.getCodeBase().getHost();
		if (appletHost != null && appletHost.length() != 0) {
		    try {
			baseAddress = InetAddress.getByName(appletHost);
		    }
		    catch (UnknownHostException e) {
		    }
		}

		if (baseAddress != null) {
		    appletAddress = baseAddress.getAddress();
		}
	    }
	    else  {
		if (!isLoopback && hostAddress != null && !sameAddress(hostAddress, b)) {
		    throw new HTLicenseException("Invalid license for running on this machine.");
		}
	    }

	    // If the IP is local host and a remote browser is used with the applet then the local license should still work.
	    if (isLoopback && hostAddress != null && appletAddress != null && !sameAddress(hostAddress, appletAddress)) {
		throw new HTLicenseException("Invalid license for running as a remote applet.");
	    }

	    if (!isLoopback && appletAddress != null && !sameAddress(appletAddress, b)) {
		throw new HTLicenseException("Invalid license for running as an applet from that address.");
	    }

	    unlicensed = false;
	}
	else {
	    if (hashKey(host) != sum2) {
		throw new HTLicenseException("Invalid license: key not valid for specified host.");
	    }
	    if (a == null) {
		throw new HTLicenseException("Invalid for running on this machine.");
	    }
	    else
		if (!a.getCodeBase().getHost().equalsIgnoreCase(host)) {
		    throw new HTLicenseException("Invalid license for running as an applet from that host.");
		}
	}
    }

    /**
     * Provides an idea of how many frames an animation might take
     * without having to actually construct the animation.
     *
     * @param distance the hyperbolic distance to be covered.
     */
    public int estimateSteps(double distance) {
	return (int)Math.round(Math.abs(distance) * 2.5 + 1.0);
    }

    /**
     * True if both addresses are null or hold the same bytes.
     */
    private static boolean sameAddress(byte[] a1, byte[] a2) {
	if (a1 == null && a2 == null) return true;
	if (a1 == null || a2 == null) return false;
	if (a1.length != a2.length) return false;
	for (int u = 0; u < a1.length; u++) {
	    if (a1[u] != a2[u]) return false;
	}
	return true;
    }

    /**
     * Expands the ancestors of link and animates it to the center,
     * unless it is visible already.
     * @return true if the link was not visible.
     */
    public boolean ensureVisible(Link link) {
	if (isVisible(link)) return false;
	for (Link parent = link.getParentLink(); parent != null; parent = parent.getParentLink()) {
	    if (!getExpanded(parent)) {
		setExpanded(parent, true);
	    }
	}
	animateNodeToCenter(link, 0.0, 0);
	return true;
    }

    /**
     * Turns a node count into a one byte code: counts below 100 give 1,
     * larger ones give ten codes for each power of ten, rounded up.
     */
    static int decodeNodeLimit(long count) {
	if (count == 0L) return 0;
	if (count < 100L) return 1;

	int digits = 0;
	long rest = count;
	while (rest > 9L) {
	    rest /= 10L;
	    digits++;
	}
	long scale = 1L;
	for (int u = 0; u < digits; u++) {
	    scale *= 10L;
	}
	int lead = (int)(count / scale);
	if (count > lead * scale) {
	    lead++;
	}
	return (digits - 2) * 10 + lead;
    }

    /**
     * Draws the tree, or only the drop highlight.
     */
    void paintTree(Graphics g, boolean animating, boolean highlightOnly, boolean forceRedraw) {
	painter.startPaint(dropHighlight, animating, highlightOnly, forceRedraw);
	if (highlightOnly) {
	    if (dropHighlight != null) {
		painter.doNodeCached(dropHighlight);
	    }
	}
	else {
	    PointMapper mapper = transform.withZoom(stretchFactor);
	    if (drawCrossLinks) {
		Enumeration e = crossLinks.elements();
		while (e.hasMoreElements()) {
		    Object[] data = (Object[])e.nextElement();
		    LinkRenderer.drawEdge(model.getLink(data[0]), model.getLink(data[1]), painter, mapper);
		}
	    }
	    // an animated paint stops drawing at the deadline
	    LayoutNode.runUntilDone(LayoutNode.createAnimation(rootLayout, mapper, painter, 1.0 / radius, this),
				    animating ? animationDuration + System.currentTimeMillis() : 0L);
	    lastPaintTime = System.currentTimeMillis();
	}
	painter.finishPaint(g);
    }

    /**
     * Queues the frames of an animation that moves start to end and
     * changes the stretch factor to stretch.  A stretch of 0 keeps
     * the current one; 0 steps lets the number be estimated.
     * @return the number of steps queued.
     */
    private int queuePan(Complex start, Complex end, int steps, double stretch) {
	double distance = HyperbolicMath.distance(start, end);
	double oldStretch = stretchFactor;
	double logStart = 1.0;
	double logEnd = 1.0;

	if (stretch == 0.0) {
	    stretch = stretchFactor;
	}
	if (stretch < 0.001 || stretch > 100.0) {
	    throw new IllegalArgumentException("StretchFactor must be between 0.001 and 100.");
	}
	boolean rescale = stretch != stretchFactor;
	if (distance == 0.0 && !rescale) {
	    return 0;
	}
	if (steps == 0) {
	    double panSteps = Math.round(distance * 2.5 + 1.0);
	    double zoomSteps = rescale ? Math.abs(3.0 * (Math.log(stretchFactor) - Math.log(stretch))) : 0.0;
	    steps = (int)Math.sqrt(panSteps * panSteps + zoomSteps * zoomSteps);
	}

	Vector stretches;
	if (rescale) {
	    stretches = new Vector(steps);
	    logStart = Math.log(oldStretch);
	    logEnd = Math.log(stretch);
	}
	else {
	    stretches = null;
	}
	Vector transforms = new Vector(steps);

	MobiusTransform move = buildTransform(start, end);
	Complex origin = move.inverse().map(Complex.ZERO);
	Complex tilt = move.map(MobiusTransform.fromCenter(origin).map(Complex.UNIT_X));
	double angle = Math.max(-Math.PI / 2, Math.min(Math.PI / 2, Math.atan2(tilt.getImag(), tilt.getReal())));
	double length = origin.modulus();
	double halfLength = length / 2.0;
	double bend = halfLength * angle / 4.0;
	Complex direction = origin.divideScalar(length);
	double stepStretch = stretch;

	for (int step = 1; step <= steps; step++) {
	    if (rescale) {
		// interpolate the stretch factor on a log scale
		stepStretch = Math.exp((double)(steps - step) / steps * logStart + (double)step / steps * logEnd);
		stretches.addElement(new Double(stepStretch));
	    }
	    MobiusTransform frame;
	    if (length != 0.0) {
		// moves along a slightly curved path
		double along = HyperbolicMath.tanh(HyperbolicMath.atanh(length) * ((double)step / steps));
		double offset = bend * along * (length - along) / (halfLength * halfLength);
		double curvature = (1.0 - along * along) / (2.0 * along);
		double ratio = offset / curvature;
		frame = buildTransform(direction.multiply(new Complex(along + curvature * ratio * ratio / 2.0, offset)),
				       Complex.ZERO).compose(transform);
	    }
	    else {
		frame = move.compose(transform);
	    }
	    if (rescale) {
		frame = scaleTransform(frame, oldStretch, stepStretch);
	    }
	    transforms.addElement(frame);
	}
	if (rescale) {
	    transforms.addElement(scaleTransform(move.compose(transform), oldStretch, stretch));
	    stretches.addElement(new Double(stretch));
	}
	else {
	    transforms.addElement(move.compose(transform));
	}
	frames.addElement(transforms);
	frameStretches.addElement(stretches);
	client.drawMe();
	return steps;
    }

    /**
     * Queues a spinning animation of 50 frames.
     */
    private void queueSpin() {
	double angleStep = 0.25132741228718347;
	Vector spin = new Vector();
	for (int i = 1; i <= 50; i++) {
	    spin.addElement(new MobiusTransform(new Complex(0.0, 0.0),
						new Complex(Math.cos(i * angleStep), Math.sin(i * angleStep)))
			    .compose(MobiusTransform.fromCenter(new Complex(0.0075 * i, 0.0075 * i))));
	}
	frames.addElement(spin);
	client.drawMe();
    }

    /**
     * Applies the next queued animation frame, if any.
     */
    void advanceFrame() {
	if (!frames.isEmpty()) {
	    Vector stretches = (Vector)frameStretches.firstElement();
	    Vector transforms = (Vector)frames.firstElement();
	    MobiusTransform next = (MobiusTransform)transforms.firstElement();
	    transforms.removeElementAt(0);
	    if (transforms.isEmpty()) {
		frames.removeElementAt(0);
		frameStretches.removeElementAt(0);
	    }
	    if (stretches != null) {
		Double s = (Double)stretches.firstElement();
		stretches.removeElementAt(0);
		setStretchFactor(s.doubleValue());
	    }
	    setTransform(next);
	}
    }

    /**
     * Moves start to end at once.
     */
    private void jumpTo(Complex start, Complex end) {
	setTransform(buildTransform(start, end).compose(transform));
    }

    /**
     * @return the hyperbolic distance of the node from the center, or -1 if it has no layout.
     */
    public double distanceFromCenter(Link l) {
	LayoutNode n = (LayoutNode)l.getHTData();
	if (n != null) {
	    return HyperbolicMath.distance(transform.map(HyperbolicMath.scaleVector(n.getPosition(), stretchFactor)),
					   Complex.ZERO);
	}
	return -1.0;
    }

    /**
     * @return the hyperbolic distance between the nodes, or -1 if one has no layout.
     */
    public double distanceBetweenNodes(Link l1, Link l2) {
	LayoutNode n1 = (LayoutNode)l1.getHTData();
	LayoutNode n2 = (LayoutNode)l2.getHTData();
	if (n1 != null && n2 != null) {
	    return HyperbolicMath.distance(transform.map(HyperbolicMath.scaleVector(n1.getPosition(), stretchFactor)),
					   transform.map(HyperbolicMath.scaleVector(n2.getPosition(), stretchFactor)));
	}
	return -1.0;
    }

    /**
     * True if o is the child of some ancestor link of l.
     */
    static boolean isAncestorLink(Link l, Object o, Object root) {
	Link parent = l.getParentLink();
	if (parent == null) return false;
	if (o.equals(parent.getLinkChild())) return true;
	return isAncestorLink(parent, o, root);
    }

    /**
     * Decrypts the two key words into the two license words.
     */
    private static long[] decryptKey(long[] key) {
	long[] out = new long[2];
	long low = modPow(key[0] & 0xffffffffL ^ keyOffset, keyExponent, keyModulus);
	long high = modPow(key[0] >>> 32 ^ keyOffset, keyExponent, keyModulus);
	long second = modPow(key[1] & 0xffffffffL ^ keyOffset, keyExponent, keyModulus);
	out[0] = low + (high << 32);
	out[1] = second;
	return out;
    }

    /**
     * Turns a node limit code back into a node count.
     */
    static long decodeNodeCount(int code) {
	if (code == 0) return 0L;
	int lead = Math.max(1, code % 10);
	int exponent = code / 10;
	long count = 100L;
	for (int u = 0; u < exponent; u++) {
	    count *= 10L;
	}
	return lead * count;
    }

    /**
     * Maps a unit disc coordinate to a screen coordinate.
     */
    private int toScreen(double value, double center) {
	return (int)(value * center + center + 0.5);
    }

    /**
     * Empties the linkData table.
     */
    private void clearLinkData() {
	linkData.clear();
    }

    /**
     * Checks the five license parts: licensee, node limit, key,
     * date and host.
     */
    private void checkLicense(String[] parts, Applet applet) throws HTLicenseException {
	if (parts == null || parts.length != 5) {
	    throw new HTLicenseException("Missing or malformed license information.");
	}
	String licensee = parts[0];
	String host = parts[4];
	String suffix = parts[2];
	if (suffix != null && suffix.length() > 16) {
	    licensee = suffix.substring(17) + licensee;
	    suffix = suffix.substring(0, 17);
	}
	long[] encoded = encodeLicense(licensee, parts[3], suffix, parts[1], host);
	if (encoded == null || encoded.length != 4) {
	    throw new HTLicenseException("Malformed license information.");
	}
	long[] key = new long[2];
	key[0] = encoded[2];
	key[1] = encoded[3];
	verifyLicense(decryptKey(key), licensee, host, applet);
    }

    /**
     * Maps a key character to six bits: digits, upper case letters,
     * lower case letters, '*' and '#'.
     */
    static int decodeChar(char c) {
	if (c >= '0' && c <= '9') return c - '0';
	if (c >= 'A' && c <= 'Z') return c - 'A' + 10;
	if (c >= 'a' && c <= 'z') return c - 'a' + 36;
	if (c == '*') return 62;
	if (c == '#') return 63;
	return 0;
    }

    /**
     * Builds the transform that moves start to end while keeping the
     * orientation of the current layout style.
     */
    private MobiusTransform buildTransform(Complex start, Complex end) {
	if (layoutStyle == RIGHT) {
	    return MobiusTransform.mapPair(start, end, Complex.UNIT_X.negate());
	}
	if (layoutStyle == LEFT) {
	    return MobiusTransform.mapPair(start, end, Complex.UNIT_X);
	}
	if (layoutStyle == BOTTOM) {
	    return MobiusTransform.mapPair(start, end, Complex.UNIT_Y.negate());
	}
	if (layoutStyle == TOP) {
	    return MobiusTransform.mapPair(start, end, Complex.UNIT_Y);
	}
	if (layoutStyle == RADIAL) {
	    return MobiusTransform.between(start, end, transform.map(Complex.ZERO));
	}
	return MobiusTransform.mapPair(start, end, angleToPoint(layoutOrientation + 180.0));
    }

    /**
     * Animates the point (x1, y1) to (x2, y2).
     * @return the number of steps queued.
     */
    public int animatePointToPoint(int x1, int y1, int x2, int y2, double stretch, int steps) {
	return queuePan(screenToPoint(x1, y1), screenToPoint(x2, y2), steps, stretch);
    }

    /**
     * Animates the point (x, y) to the center.
     * @return the number of steps queued.
     */
    public int animatePointToCenter(int x, int y, double stretch, int steps) {
	return queuePan(screenToPoint(x, y), Complex.ZERO, steps, stretch);
    }

    /**
     * Animates the node of l to the point (x, y).
     * @return the number of steps queued.
     */
    public int animateNodeToPoint(Link l, int x, int y, double stretch, int steps) {
	LayoutNode n = (LayoutNode)l.getHTData();
	if (n != null) {
	    steps = queuePan(transform.map(HyperbolicMath.scaleVector(n.getPosition(), stretchFactor)),
			     screenToPoint(x, y), steps, stretch);
	}
	return steps;
    }

    /**
     * Animates the node of l to the center.
     * @return the number of steps queued.
     */
    public int animateNodeToCenter(Link l, double stretch, int steps) {
	LayoutNode n = (LayoutNode)l.getHTData();
	if (n != null) {
	    steps = queuePan(transform.map(HyperbolicMath.scaleVector(n.getPosition(), stretchFactor)),
			     Complex.ZERO, steps, stretch);
	}
	return steps;
    }

    /**
     * Turns an angle in degrees into a point on the unit circle,
     * with 0 pointing along the imaginary axis.
     */
    private Complex angleToPoint(double degrees) {
	double radians = (degrees + 90.0) / 180.0 * Math.PI;
	return new Complex(Math.cos(radians), Math.sin(radians));
    }

    /**
     * Rescales a transform from one stretch factor to another.
     */
    private MobiusTransform scaleTransform(MobiusTransform t, double oldStretch, double newStretch) {
	return buildTransform(HyperbolicMath.scaleVector(
				  HyperbolicMath.scaleVector(t.inverse().map(Complex.ZERO), 1.0 / oldStretch),
				  newStretch),
			      Complex.ZERO);
    }

    /**
     * Records a link with the current time.
     */
    void addHistory(Link l) {
	historyLinks.addElement(l);
	historyTimes.addElement(new Date());
    }

    /**
     * Checks a license given as five parts: licensee, node limit,
     * key, date and host.
     */
    public void addLicense(String[] license, Applet applet) throws HTLicenseException {
	checkLicense(license, applet);
    }

    /**
     * Adds a cross link from o1 to o2 with user-defined data.
     */
    public void addCrossLink(Object o1, Object o2, Object data) {
	Object[] entry = {o1, o2, data};
	crossLinks.put(new PairKey(o1, o2), entry);
    }

    /**
     * Adds an item to the linkData table, which is
     * done when collapsing the item.
     */
    private void addLinkData(Link l) {
	linkData.put(l, new LinkWrapper(this, l));
    }

    /**
     * Creates a tree drawn by painter for client.  Without a valid
     * license at most 20 nodes are shown.
     */
    public HyperbolicTree(HTClient client, TreeDataModel model, Painter painter, Applet applet, String[] license)
	throws HTLicenseException {
	stretchFactor = 1.0;
	layoutOrientation = 0.0;
	layoutFraction = 1.0;
	layoutFirstToLast = false;
	animationDuration = 200;
	unlicensed = true;
	maxNodes = 20L;
	defaultMaxNodes = maxNodes;
	clipped = false;
	this.model = null;
	rootLayout = null;
	totalNodes = 0;
	lastPaintTime = 0L;
	initialized = false;
	drawCrossLinks = false;
	crossLinks = new Hashtable();
	dropHighlight = null;
	counter = 0;
	initialValue = 2;
	frames = new Vector();
	frameStretches = new Vector();
	linkData = new Hashtable(20);
	historyLinks = new Vector();
	historyTimes = new Vector();
	this.client = client;
	centerX = painter.getWidth() / 2.0;
	centerY = painter.getHeight() / 2.0;
	radius = Math.max(centerX, centerY);
	this.painter = painter;
	layoutStyle = RADIAL;
	selectedNodes = new Vector();
	moveHome();
	if (license != null) {
	    checkLicense(license, applet);
	}
	setTree(model);
	lastPaintTime = System.currentTimeMillis();
    }
}
