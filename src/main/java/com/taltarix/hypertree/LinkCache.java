/*
 * Caches links with their screen placements in two parallel Vectors, where index i of links and
 * index i of positions form one entry, so every insertion and removal touches both at the same
 * index. add puts a link at the end, and updatePosition later overwrites that entry's placement
 * fields. Lookups match links by equalsLink, while removeLink also falls back to matching the
 * link's child. rootChild records the child of the last link added with refresh set.
 */
package com.taltarix.hypertree;

import java.awt.Point;
import java.util.Vector;

class LinkCache {
    
    private Vector links;
    private Vector positions;
    private int capacity;

    /** rootChild is the child of the top-level link.   Normally, this
	will be the root node on display.
    */
    private Object rootChild;

    void clearPositions() 
    {
	int n = positions.size();
	for(int i=0;i<n;i++) {
	    CachedPlacement p = (CachedPlacement) positions.elementAt(i);
	    p.from = null;
	    p.to = null;
	    p.offsetX = 0;
	    p.offsetY = 0;
	}
    }

    void clear() 
    {
	links.removeAllElements();
	positions.removeAllElements();
	rootChild = null;
    }

    boolean removeLink(Link link)
    {
	int c = indexOf(link);
		
	// If no link matches, the first entry whose child equals this link's child is removed instead,
	// so a link with another parent but the same child still counts.
	if(c==-1) {
	    // try again.  This time, look for any link that matches
	    // the child
	    int n = links.size();
	    Object l1 = link.getLinkChild();
	    for(c=0;c<n && ! l1.equals(
			    ((Link) links.elementAt(c)).getLinkChild());
		c++);
	    if(c==n) return false;
	}
	links.removeElementAt(c);
	positions.removeElementAt(c);
	return true;
    }

    int size() { return links.size(); }
    Link getLink(int index)  { return (Link) links.elementAt(index); } 

    CachedPlacement getPlacement(int index) {
        return (CachedPlacement)  positions.elementAt(index);
    }

    /**     
     * The rootChild is the child of the node that is the root.
     */
    boolean isRoot(Object child) { return child.equals(rootChild); }    
    boolean containsChild(Object child) {
	int n = links.size();
	for(int i=0;i<n;i++) {
	    if(child.equals(((Link) links.elementAt(i)).getLinkChild())) {
		return true;
	    }
	}
	return false;
    }
    boolean updatePosition(Link l,Point from,Point to,int rootX,int rootY) 
    {
	int p = indexOf(l);
	
	if(p==-1) {
	    return false;
	}
	CachedPlacement pl = (CachedPlacement) positions.elementAt(p);
	pl.from = from;
	pl.to = to;
	pl.offsetX = rootX;
	pl.offsetY = rootY;
	return true;
    }

    private int indexOf(Link link) 
    {
	int n = links.size();
	
	for(int i=0;i<n;i++) {
	    if(link.equalsLink((Link) links.elementAt(i))) {
		return i; 
	    }
	}
	return -1;
    }
    
    void add(Link link,Point from,Point to,int rootX,int rootY,boolean refresh) 
    {
	CachedPlacement pl = null;

	int p = indexOf(link);

	// An existing entry is moved to the end and keeps its old placement, so the from, to and
	// offset arguments are used only when the link is new.
	if(p!=-1) {
	    pl = (CachedPlacement) positions.elementAt(p);
	    links.removeElementAt(p);
	    positions.removeElementAt(p);
	} else {
	    pl = new CachedPlacement(from,to,rootX,rootY);
	}
	links.addElement(link);
	positions.addElement(pl);

	if(refresh) {
	    rootChild = link.getLinkChild();
	}
		
	int s = links.size();
	if(s==capacity) {
	    links.setSize(capacity);
	    positions.setSize(capacity);
	}
    }

    LinkCache(int capacity) 
    {
	links = new Vector(capacity);
	positions = new Vector(capacity);
	this.capacity = capacity;
	rootChild = null;
    }
	
}
