/*
 * Draws one node of the hyperbolic tree and schedules its shown children. renderInto maps each
 * child's layout position through transform, draws the edge to this node's center as a line or
 * circular arc, and inserts a LinkRenderer for the child into a PriorityHeap keyed by d = 1 -
 * |position|², so taking from the heap gives nodes nearest the disk center first. The node is then
 * drawn as an ellipse through updateRadii and drawSegment, or as a spot. Disk coordinates from -1
 * to 1 become pixels through toPixel.
 */
package com.taltarix.hypertree;

import java.awt.Point;

class LinkRenderer {
    HyperbolicTree tree;
    LayoutNode node;
    PointMapper transform;
    Painter painter;
    double threshold;
    Complex center;
    double radiusX;
    double radiusY;
    double halfWidth;
    double halfHeight;
    boolean root;
    CircleSolver arc;
    Point startPoint;
    Point endPoint;
    double scale;
    boolean flipped;

    /**
     * Builds the node's ellipse from mapped layout points: one half-axis is diff, of length delta,
     * and the other is sqrt(b), the offset of pos across diff. Example: diff = (3, 0) gives
     * radiusX = 3 and radiusY = sqrt(b); diff along y swaps them.
     */
    void updateRadii() {
        Complex side = transform.map(node.getSidePoint());
        Complex anchor = transform.map(node.getAnchor());
        Complex pos = transform.map(node.getCenter());
        Complex sideCenter = side.add(anchor).divideScalar(2.0);
        Complex diff = side.subtract(sideCenter);
        double cx = center.real;
        double cy = center.imag;
        double dx = diff.real;
        double dy = diff.imag;
        double delta_x_2 = dx * dx;
        double delta_y_2 = dy * dy;
        double delta_2 = delta_x_2 + delta_y_2;
        double delta = Math.sqrt(delta_2);
        double preal = pos.real;
        double pimag = pos.imag;
        double a = delta_x_2 / delta_2;
        double product = ((preal - cx) * dy + (pimag - cy) * -dx) / delta;
        double b = product * product;
        radiusX = Math.sqrt(delta_2 / (a + delta_y_2 / b));
        radiusY = Math.sqrt(delta_2 / (delta_x_2 / b + delta_y_2 / delta_2));
        // e is 1 when diff lies along an axis and 1/√2 at 45°; f is at least 1 and equals 1 when
        // the two half-axes are equal.
        double e = Math.sqrt((delta_x_2 + delta_y_2)
                / ((Math.abs(dx) + Math.abs(dy)) * (Math.abs(dx) + Math.abs(dy))));
        double f = (delta_2 + b) * (delta_2 + b) / (4.0 * delta_2 * b);
        // The factor leaves radiusY unchanged when e or f is 1 and shrinks it otherwise: e = 1/√2
        // and f = 2 give (0.707 · 3 + 1) / 4 ≈ 0.78.
        radiusY *= (e * (f * f - 1.0) + 1.0) / (f * f);
        drawSegment(center, sideCenter, node.getLink(), root);
    }

    void renderInto(PriorityHeap heap) {
        Link link = node.getLink();
        Object child = link.getLinkChild();
        if (node.isChildrenShown()) {
            // With no loaded children, a positive child-count estimate and the surrogate marked
            // automatic, the client's loadSurrogateNode is called before the children are read.
            if (tree.getTree().getChildCount(child) == 0
                    && tree.getTree().getChildCountEst(child) > 0
                    && tree.getTree().isSurrogateAutomatic(child)) {
                tree.client.loadSurrogateNode(child);
            }
            LayoutNode children[] = node.children;
            for (int i = 0; i < children.length; i++) {
                LayoutNode childNode = children[i];
                // A null entry returns at once, so later children are skipped and this node's own
                // shape below is not drawn.
                if (childNode == null) {
                    return;
                }
                Complex aprime = transform.map(childNode.getPosition());
                drawEdgeGeometry(aprime, center, childNode.getLink(),
                        halfWidth, halfHeight, painter, arc);
                double x = aprime.real;
                double y = aprime.imag;
                double d = 1.0 - (x * x + y * y);
                // A child is skipped only when d is below both threshold and 0.95 × this node's
                // scale: with threshold 0.01 and scale 0.5, d = 0.005 is skipped, but with scale
                // 0.004 the bound is 0.0038 and it is kept.
                if (!(d < threshold && d < 0.95 * scale)) {
                    heap.insert(new LinkRenderer(childNode, false,
                            transform, painter, threshold, d, aprime, tree), (float) d);
                }
            }
        }
        // Nodes with d above 0.2, and the root, get the full ellipse.
        if (scale > 0.2 || root) {
            updateRadii();
        } else {
            painter.doSpot(toPixel(center.real, halfWidth),
                    toPixel(center.imag, halfHeight), link, root);
        }
    }

    /**
     * Draws only while flipped is false, reusing the two Points and scaling the radii by the half
     * sizes.
     */
    private void drawSegment(Complex a, Complex b, Link link, boolean root) {
        startPoint.x = toPixel(a.real, halfWidth);
        startPoint.y = toPixel(a.imag, halfHeight);
        endPoint.x = toPixel(b.real, halfWidth);
        endPoint.y = toPixel(b.imag, halfHeight);
        if (!flipped) {
            painter.doNode(startPoint, endPoint, (int) (halfWidth * radiusX),
                    (int) (halfHeight * radiusY), link, root);
        }
    }

    /**
     * Draws a straight line when the painter declines arcs for that pixel offset or the circle
     * through p and q has radius above 4; otherwise an arc of that circle.
     */
    static void drawEdgeGeometry(Complex p,
                                 Complex q,
                                 Link link,
                                 double halfWidth,
                                 double halfHeight,
                                 Painter painter,
                                 CircleSolver arc) {
        double px = p.real;
        double py = p.imag;
        double qx = q.real;
        double qy = q.imag;
        int appx = toPixel(px, halfWidth);
        int appy = toPixel(py, halfHeight);
        int bppx = toPixel(qx, halfWidth);
        int bppy = toPixel(qy, halfHeight);
        if (!painter.shouldDrawArcs(appx - bppx, appy - bppy)) {
            painter.doLine(appx, appy, bppx, bppy, link);
            return;
        }
        arc.computeCircleCenter(p, q);
        double cx = arc.center.real;
        double cy = arc.center.imag;
        double dx = px - cx;
        double dy = py - cy;
        double delta = Math.sqrt(dx * dx + dy * dy);
        if (delta > 4.0) {
            painter.doLine(appx, appy, bppx, bppy, link);
            return;
        }
        // The y difference is negated because pixel y grows with imag; negative angles are moved
        // into 0 to 359, so -90 becomes 270.
        int startAngle = Math.round((float) ((180.0 * Math.atan2(cy - py, px - cx)) / Math.PI));
        int endAngle = Math.round((float) ((180.0 * Math.atan2(cy - qy, qx - cx)) / Math.PI));
        if (startAngle < 0) {
            startAngle = 360 + startAngle;
        }
        if (endAngle < 0) {
            endAngle = 360 + endAngle;
        }
        // The angles are rounded to whole degrees, so the circle is rescaled and
        // shifted until the rounded arc still joins both end points.
        double c = ((Math.PI * startAngle) / 180.0);
        double a = ((Math.PI * endAngle) / 180.0);
        double sx = cx + delta * Math.cos(c);
        double sy = cy - delta * Math.sin(c);
        double tx = cx + delta * Math.cos(a);
        double ty = cy - delta * Math.sin(a);
        double chord = (px - qx) * (px - qx) + (py - qy) * (py - qy);
        double roundedChord = (sx - tx) * (sx - tx) + (sy - ty) * (sy - ty);
        // l is the true chord over the rounded one: squared chords 1.0 and 0.96 give l ≈ 1.021, so
        // the radius grows about 2%.
        double l = Math.sqrt(chord / roundedChord);
        double mx = (px + qx) / 2.0;
        double my = (py + qy) / 2.0;
        double smx = (sx + tx) / 2.0;
        double smy = (sy + ty) / 2.0;
        double x = mx + l * (cx - mx) + mx - smx;
        double y = my + l * (cy - my) + my - smy;
        double radius = l * delta;
        // For a counterclockwise circle the ends swap, so the arc is given as a non-negative sweep
        // from startAngle.
        if (!arc.clockwise) {
            int tmp = startAngle;
            startAngle = endAngle;
            endAngle = tmp;
        }
        int angle = endAngle - startAngle;
        if (angle < 0) {
            angle = 360 + angle;
        }
        int tlx = toPixel(x - radius, halfWidth);
        int tly = toPixel(y - radius, halfHeight);
        int w = toPixel(x + radius, halfWidth) - tlx;
        int h = toPixel(y + radius, halfHeight) - tly;
        painter.doArc(tlx, tly, w, h, startAngle, angle, link);
    }

    /**
     * Draws the edge between the LayoutNodes held by two links' getHTData, passing link1 to the
     * painter.
     */
    static void drawEdge(Link link1, Link link2, Painter painter, PointMapper transform) {
        CircleSolver arc = new CircleSolver();
        double halfWidth = painter.getWidth() / 2.0;
        double halfHeight = painter.getHeight() / 2.0;
        Complex a = transform.map(((LayoutNode) link1.getHTData()).getPosition());
        Complex b = transform.map(((LayoutNode) link2.getHTData()).getPosition());
        drawEdgeGeometry(a, b, link1, halfWidth, halfHeight, painter, arc);
    }

    /**
     * Maps -1..1 onto 0..2·halfSize, adding 0.5 before truncating to round: with halfSize 200, -1
     * gives 0, 0 gives 200 and 1 gives 400.
     */
    static int toPixel(double coordinate, double halfSize) {
        return (int) (coordinate * halfSize + halfSize + 0.5);
    }

    LinkRenderer(LayoutNode node, boolean root, PointMapper transform,
                 Painter painter, double threshold, double scale, Complex center, HyperbolicTree tree) {
        flipped = false;
        this.node = node;
        this.root = root;
        this.transform = transform;
        this.painter = painter;
        this.threshold = threshold;
        this.scale = scale;
        this.center = center;
        halfWidth = painter.getWidth() / 2.0;
        halfHeight = painter.getHeight() / 2.0;
        arc = new CircleSolver();
        startPoint = new Point(0, 0);
        endPoint = new Point(0, 0);
        this.tree = tree;
    }
}
