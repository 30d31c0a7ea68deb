package com.taltarix.hypertree;

/**
 * A laid-out node: its position in the unit disk, the anchor, side and center points built around
 * it, and its child nodes. Instances come from buildNode and register themselves with their link.
 */
class LayoutNode {

    /**
     * Shared by every layout. computeWeights overwrites totalWeight and minWeight, so callers copy
     * them into locals before recursing into children that call it again.
     */
    static TallyWeights sharedState = new TallyWeights();
    static final int DEFAULT_DEPTH = 5;
    static final double DEFAULT_SCALE = 0.12;
    /**
     * Velocity sum of the default scale with itself: 0.24/1.0144, about 0.2366. halfAngleRadius of
     * this value gives back exactly 0.12.
     */
    static final double BASE_RADIUS = HyperbolicMath.addVelocity(DEFAULT_SCALE, DEFAULT_SCALE);


    static final LayoutNode[] EMPTY_CHILDREN = new LayoutNode[0];
    Complex getCenter() { return center; }
    void setChildrenShown(boolean showing) {this.childrenShown=showing;}

    static boolean equalsNullSafe(Object a, Object b)
    {
        return a==null ? b==null : a.equals(b);
    }

    private Link link;
    private Complex position; 
    private Complex anchor;
    private Complex sidePoint;
    private Complex center;
    LayoutNode[] children;
    private boolean childrenShown = true;

    private double spanAngle = 0.0;

    private Complex rootDirection = null;


    /**
     * At exactly PI/2 the formula yields the scale itself, so the fallback joins it without a
     * jump. Example: scale 0.5, angle PI/2 gives d = 0.75 and 1.25 - 0.75 = 0.5.
     */
    static double computeRadius(double scale,double angle)
    {

	// angles past a right angle fall back to the scale itself
	if(angle>Math.PI/2) return scale;

	double d=(1-scale*scale)/(2*scale);
	d/=Math.sin(angle);
	return Math.sqrt(d*d+1)-d;
    }

    /**
     * Signed angle in (-PI, PI] from the image of p3 to the image of p2 under m1. Positive means
     * p2 lies counterclockwise of p3.
     */
    private static double angleBetween(MobiusTransform m1,
			       Complex p2, Complex p3)
    {
	Complex a2=m1.map(p2);
	Complex a3=m1.map(p3);

	a2=a2.divide(a3);
	return Math.atan2(a2.getImag(),a2.getReal());
    }

    
    /** 
	Given a halfAngleRadius of this circle (R) and 
	a  half span angle (t)  for the circle, 
	return the spacing used to place the child circles.
    */
    static double computeSpacing(double R,double t) 
    {
	// At t = PI/2 this also yields R, matching the fallback. Smaller angles push the result toward
	// 1: R 0.5 and t PI/6 give d 0.375 and about 0.693.
	if(t>Math.PI/2) return R;

	double d=(1-R*R)/(2*R);
	d*=Math.sin(t);
	return Math.sqrt(d*d+1)-d;
    }

    /**
       Given a halfAngleRadius of this circle (R) and 
      a  half span angle (t)  for the circle, 
       return the phi (P) angle between this circle center and
       the point of the circle.  We assume that the root circle
       is the unit circle
    */
    static double computeAngle(double R,double t) 
    {
	// Caps t 1e-4 below PI, so u never reaches -1.
	double tt=Math.min(t,3.141492653589793);
	
	Complex u = new Complex(Math.cos(tt),Math.sin(tt));
	
	MobiusTransform h = MobiusTransform.fromPoint(new Complex(R,0.0));
	//h(u)
	u=h.map(u);
	return Math.atan2(u.getImag(),u.getReal());

    }

    /**
       Maps z, scaled by r, into the disk centered on imageCenter.
     * @param imageCenter the image of the origin under a certain
       Mobius transform.
     * @param r is the max distance from the origin.  Usually, this is 
     * the scale factor;
     * @param tmp receives the image of z seen from the returned point.
       
    */
    static Complex mapPoint(Complex imageCenter,
			    Complex z,double r,Complex tmp)
    {

	// Only y is returned. The second result is written into tmp in place, so one Complex can be
	// reused across calls.
	MobiusTransform h = MobiusTransform.fromCenter(imageCenter);
	
	// y = h(rz)
	Complex y = h.map(z.scale(r));
	Complex w = MobiusTransform.fromPoint(y).map(h.map(z));

	tmp.real = w.getReal();	
	tmp.imag = w.getImag();
	return y;

    }

    /**
     * Walks the shown tree toward the node lying closest to the origin under h, comparing squared
     * moduli. Each step moves to the nearest children on either side by angle toward the target,
     * or back to sibling. It stops at a node that no neighbour beats.
     */
    private static LayoutNode findBestParent(LayoutNode node,
					     boolean goLeft,
					     LayoutNode sibling,
					     boolean siblingLeft,
					     MobiusTransform h,
					     Complex currentCancelledOut)
    {
	// Hidden children count as none, so collapsed subtrees are never searched.
	LayoutNode[] siblings = node.childrenShown 
	    ? node.children : EMPTY_CHILDREN;
	
	// Exact double comparison, so only the very point moved to the origin ends the search here.
	if(node.position.equals(currentCancelledOut)) {
	    return node;
	}

	if(siblings.length==0) {
	    goLeft=true;
	}

	if(goLeft) {
	    if(siblingLeft) {
		if(measureDistance(node.position,h)<
		   measureDistance(sibling.position,h)) {
		    return node;
		}
		return sibling;
	    } 
	    return findBestParent(sibling,siblingLeft,node,true,
				  h,currentCancelledOut);
	} 

	Complex curPt = node.position;

	// Both sentinels lie outside the atan2 range, so the first child on each side replaces them.
	double minLeft = -1000;
	double minRight = 1000;

	MobiusTransform  g=MobiusTransform.fromPoint(curPt);

	LayoutNode left = null;
	LayoutNode right = null;
	
	for(int i=0;i<siblings.length;i++) {
	    LayoutNode u2 = siblings[i];
	    
	    double d = angleBetween(g,u2.position,
				    currentCancelledOut);
	    
	    if(d>0) {
		if(d<minRight) {
		    right = u2;
		    minRight=d;
		}
	    } else {
		if(d>minLeft) {
		    left = u2;
		    minLeft=d;
		}
	    }
	}
	// when the two candidates are more than PI apart, drop the
	// one that lies farther around
	if((minRight-minLeft)>Math.PI) {
	    if(minRight>-minLeft) {
		right = null;
	    } else {
		left = null;
	    }
	}
	// Reached only with at least one child. At least one side is therefore set, and the PI check
	// clears at most one.
	if(left==null || right==null) {
	    LayoutNode single = left==null?right:left;
	    if(measureDistance(single.position,h)>
	       measureDistance(node.position,h)) {
		// try going up and search the other way
		return findBestParent(sibling, siblingLeft,
				      node, true,h,
				      currentCancelledOut);
	    } else {
		return findBestParent(sibling, siblingLeft,
				      single,false, h, 
				      currentCancelledOut);
	    }
	} else if(measureDistance(left.position,h)>
		  measureDistance(node.position,h) && 
		  measureDistance(right.position,h)>
		  measureDistance(node.position,h)) {
	    return node;
	}
	return findBestParent(left,false,right,false,h,currentCancelledOut);
    }
    
    



    /** Returns the measure of how close the node is to
    the origin */
    static double measureDistance(Complex p, PointMapper h) 
    {
	// Squared modulus: fit for comparing, not a distance.
	p = h.map(p);
	return p.normSquared();
    }

    
    /** 
	This rotates p by the angle a about the origin. It returns
	a new Complex.
    */

    static Complex rotate(Complex p,double a,boolean clockwise)
    {
        // true turns by +a, counterclockwise with y pointing up. false turns by -a.
        double sin = Math.sin(clockwise?a:-a);
        double cos = Math.cos(clockwise?a:-a);
        double real = p.getReal()*cos - p.getImag()*sin;
        double imag = p.getReal()*sin + p.getImag()*cos;
    	return new Complex(real,imag);
    }


    /**
     * Lays out the subtree under link's child. rootp is the unit direction toward the parent side.
     * A scale1 or scale2 of zero means "use this node's radius". Every node built adds one to
     * ht.totalNodes.
     */
    static LayoutNode buildNode(HyperbolicTree ht,Link link,double spanAngle,
				Complex rootp,boolean clockwise,
				Complex position,
				double scale1, double scale2) {

	// output
	// position  -- this is the expanded position
	TreeDataModel tree = ht.getTree();
	double radius = BASE_RADIUS;

        Object child = link.getLinkChild();
        //
        // a link that is not the tree link of its child, or a self loop,
        // gets no children
        //
        boolean noChildren =
            !equalsNullSafe(tree.getParent(child), link.getLinkParent())
            || equalsNullSafe(link.getLinkParent(), link.getLinkChild());

	int n =  noChildren ? 0 : tree.getChildCount(child);
	boolean cached = false;

	LayoutNode[] c;
	// bailout when link data is cached
	if(n>0 && ht.hasLinkData(link) ) {
	    n=0;
	    cached = true;
	}
	c = new LayoutNode[n];


	if(n!=0) { 
	    // Sized by the full child count even when the loop stops early.
	    double[] weights = new double[tree.getChildCount(child)];

	    sharedState.computeWeights(ht.getTree(),child,weights);

	    int childIndex = 0;

	    // Weights become half-angles, so each child covers twice its share. Example with clockwise
	    // true: span PI/2 and two equal weights give PI/4 each. The child directions land at -PI/4
	    // and +PI/4 around rootp, filling an arc of PI.
	    double unitDegree = spanAngle/sharedState.totalWeight;
	    double minAngle = unitDegree*sharedState.minWeight;

	    // The narrowest child sets the spacing so it still fits. The spacing never drops below
	    // BASE_RADIUS.
	    double spacing = computeSpacing(DEFAULT_SCALE,minAngle);

	    spacing = Math.max(spacing,BASE_RADIUS);

	    radius = HyperbolicMath.halfAngleRadius(spacing);
	    Complex d = rotate(rootp,-spanAngle,clockwise);

	    Complex p3 = new Complex(0,0);
	    double prevAngle = 0;

	    for(int j=0;j<weights.length;j++) {
		// Clips only when defaultMaxNodes is nonzero and the count has reached both limits. c is
		// then trimmed to the children already built.
		if(ht.defaultMaxNodes!=0 && ht.totalNodes>=ht.defaultMaxNodes &&
		   ht.totalNodes>=ht.maxNodes){
		    ht.markClipped();
		    LayoutNode[] v=new LayoutNode[childIndex];
		    System.arraycopy(c,0,v,0,childIndex);
		    c=v;
		    break;
		}

		Object n1 = tree.getChild(child,j);
		weights[childIndex] = weights[childIndex] * unitDegree;
	
		d = rotate(d,prevAngle+weights[childIndex],clockwise);
		// p3 is overwritten on every pass. The child's constructor copies it as rootDirection.
		Complex center1 = mapPoint(position,d,spacing,p3);

		
		prevAngle = weights[childIndex];
		double cangle = computeAngle(spacing,weights[childIndex]);

		// limit the child span to a right angle
		cangle = Math.min(cangle,Math.PI/2);

		double newScale=computeRadius(spacing,weights[childIndex]);
		Link link1 = (tree instanceof GraphDataModel)
		    ? ((GraphDataModel) tree).getLink(n1,child)
		    : tree.getLink(n1);
		c[childIndex]= buildNode(ht,link1,cangle,p3,clockwise,
					 center1,radius,newScale);
		childIndex++;
	    }		
	} else {
	    // With no children laid out, the radius is still sized as if est equal children shared the
	    // span.
	    int est = tree.getChildCountEst(child);
	    if(est!=0) {
		double d = spanAngle/est;
		double minAngle=computeSpacing(DEFAULT_SCALE,d);
		minAngle=Math.max(minAngle,BASE_RADIUS);
		radius=HyperbolicMath.halfAngleRadius(minAngle);

	    } 
	}	
	
	// Zero marks "unset". The shorter overloads pass 0 for both.
	if(scale1==0.0) scale1=radius;
	if(scale2==0.0) scale2=radius;

	// The side point faces away from rootp at scale1, and the anchor lies along rootp at radius.
	// The center point lies a quarter turn from rootp at scale2.
	Complex p3=new Complex(0,0);

	// sidePoint
	Complex sidePoint =  
	    mapPoint(position,new Complex(-rootp.getReal(),
					  -rootp.getImag()),
		     scale1,p3);


	// anchor
	Complex anchor = mapPoint(position,rootp,radius,p3);

	Complex centerPoint=mapPoint(position,
			    new Complex(-rootp.getImag(),rootp.getReal()),
			    scale2,p3);

	// Counted after its children, so the clip test sees only finished nodes.
	ht.totalNodes++;
	// c: child detail
	LayoutNode result =  new LayoutNode(link,position,sidePoint,anchor,centerPoint,c,
                                            spanAngle,rootp);

	if (noChildren || cached) {
	    result.setChildrenShown(false);
	}
	return result;
    }    

    /**
     * Every entry point resets the node count, and the chain repeats the reset before the build.
     * Defaults are position ZERO, clockwise true and rootp UNIT_X.
     */
    static LayoutNode buildNode(HyperbolicTree tree,Link link,double spanAngle,
				Complex rootp,boolean clockwise,
				Complex position) 
    {
	tree.totalNodes = 0;
	return buildNode(tree,link,spanAngle,rootp,clockwise,
			 position,0,0);
    }
    static LayoutNode buildNode(HyperbolicTree tree,Link link,double spanAngle,
				Complex rootp,boolean clockwise)
    {
	tree.totalNodes = 0;
	return buildNode(tree,link,spanAngle,rootp,clockwise,Complex.ZERO);
    }

    static LayoutNode buildNode(HyperbolicTree tree,Link link,double spanAngle,
				Complex rootp)
    {
	tree.totalNodes = 0;
	return buildNode(tree,link,spanAngle,rootp,true);
    }

    static LayoutNode buildNode(HyperbolicTree tree,Link link,double spanAngle)
    {
	tree.totalNodes = 0;
	return buildNode(tree,link,spanAngle,Complex.UNIT_X);
    }
    
    /**
     * Rebuilds this node's children in place. The old subtree is first taken out of totalNodes, so
     * the clip limits see only the new layout.
     */
    synchronized void layoutChildren(HyperbolicTree ht,boolean cw) {

	if(this.children.length!=0) {
	    
	    for(int i=0;i<children.length;i++) {
		ht.totalNodes -= children[i].countDescendants()+1;
	    }
	}

	TreeDataModel tree = ht.getTree();
	double radius = BASE_RADIUS;
	int n = tree.getChildCount(link.getLinkChild());

	if(n>0 && ht.hasLinkData(link) ) {
	    n=0;
	    this.childrenShown=false;
	}

	LayoutNode[] c = new LayoutNode[n];

	ht.addHistory(this.link);

	if(n!=0) {

	    double[] weights = new double[ht.getTree().getChildCount(link.getLinkChild())];

	    sharedState.computeWeights(ht.getTree(),link.getLinkChild(),weights);

	    int childIndex = 0;
	    double unitDegree = spanAngle/sharedState.totalWeight;
	    double minAngle = unitDegree*sharedState.minWeight;
	    double spacing = computeSpacing(DEFAULT_SCALE,minAngle);
	    
	    spacing = Math.max(spacing,BASE_RADIUS);
	    
	    radius = HyperbolicMath.halfAngleRadius(spacing);
	    Complex d = rotate(rootDirection,-spanAngle,cw);

	    Complex p3 = new Complex(0,0);

	    double prevAngle = 0;

	    for(int j=0;j<weights.length;j++) {
		if(ht.defaultMaxNodes!=0 && ht.totalNodes>=ht.defaultMaxNodes &&
		   ht.totalNodes>=ht.maxNodes){
		    ht.markClipped();
		    LayoutNode[] v=new LayoutNode[childIndex];
		    System.arraycopy(c,0,v,0,childIndex);
		    c=v;
		    break;
		}
		
		Object n1 = tree.getChild(link.getLinkChild(),j);

		weights[childIndex] = weights[childIndex] * unitDegree;
	    
		d = rotate(d,prevAngle+weights[childIndex],cw);
	    
		Complex center1 = mapPoint(position,d,spacing,p3);
	 
		prevAngle = weights[childIndex];
		double cangle = computeAngle(spacing,weights[childIndex]);
		// limit the child span to a right angle
		cangle = Math.min(cangle,Math.PI/2);
		
		double newScale=computeRadius(spacing,weights[childIndex]);
		Link link1 = (tree instanceof GraphDataModel)
		    ? ((GraphDataModel) tree).getLink(n1,link.getLinkChild())
		    :	tree.getLink(n1);
		c[childIndex]= buildNode(ht,link1,cangle,p3,cw,
					 center1,radius,newScale);
		

		childIndex++;
	    }
	}  else {
	    int est = ht.getTree().getChildCountEst(link.getLinkChild());
	    if(est!=0) {
		double d = spanAngle/est;
		double minAngle=computeSpacing(DEFAULT_SCALE,d);
		minAngle=Math.max(minAngle,BASE_RADIUS);
		radius=HyperbolicMath.halfAngleRadius(minAngle);
	    }
	}
	
	    Complex p3=new Complex(0,0);
	    
	    // Only the anchor and children change. Position, side point and center keep their built
	    // values.
	    this.anchor = mapPoint(position,rootDirection,radius,p3);
	    this.children = c;

    }

    boolean isChildrenShown() {
	return childrenShown;
    }

    /**
     * Counts every node below this one, shown or hidden, but not this node itself.
     */
    int countDescendants() {
	int c = children.length;

	for(int i=0;i<children.length;i++) {
	    c += children[i].countDescendants();
	}
	return c;
    }

    /**
       Returns the node that ends up nearest the origin when p,
       rescaled by radiusFactor, is moved to the origin.
    */
    LayoutNode recenter(double radiusFactor,Complex p) 
    {
	Complex q = HyperbolicMath.scaleVector(p,1.0/radiusFactor);

	MobiusTransform h = MobiusTransform.fromPoint(q);
	return findBestParent(this,false,this,true,h,q);
    }
    static PriorityHeap  createAnimation(LayoutNode start,
				       PointMapper h,
				       Painter painter,
				       double angle,
				       HyperbolicTree ht)
    {
	// Eases angle: 0 gives 0, 0.5 gives 0.75, 1 gives 1.
	double sa = 1-(1-angle)*(1-angle);

	PriorityHeap ph = new PriorityHeap();

	Complex zero = h.map(start.position);

	LinkRenderer node1 = new LinkRenderer(
	    start,true,h,painter,sa,0.0,zero,ht);

	ph.insert(node1,(float) 1.0);

	return ph;
    }

    /**
     * maxTime is an absolute currentTimeMillis deadline, with 0 meaning none. The heap may come
     * back non-empty, so a later call can resume it.
     */
    static PriorityHeap runUntilDone(PriorityHeap ph,long maxTime)
    {
	while(!ph.isEmpty() && (maxTime==0 || 
				System.currentTimeMillis()<=maxTime)) {

	    LinkRenderer ln=(LinkRenderer) ph.removeTop();

	    ln.renderInto(ph);
	}
	return ph;
    }

    Link getLink() 
    {
	return link;
    }
    LayoutNode[] getChildren()
    {
	return children;
    }
    Complex getAnchor()
    {
	return anchor;
    }
    Complex getSidePoint() 
    {
	return sidePoint;
    }
    Complex getPosition()
    {
	return position;
    }
	LayoutNode(Link link,Complex position,Complex sidePoint,
			     Complex anchor,Complex center,LayoutNode[] children,
			     double spanAngle,Complex rootDirection) 
    {
	this.link = link;
	this.position=position;
	this.sidePoint=sidePoint;
	this.anchor=anchor;
	this.center = center;

	this.children=children;
	this.spanAngle = spanAngle;
	// Copied because callers overwrite the passed Complex for the next child.
	this.rootDirection = new Complex(rootDirection);
		
	link.setHTData(this);

    }
}
