package com.taltarix.hypertree;

import java.util.Enumeration;

/**
 * Interface for tree node models that have a directed acyclic graph of links between nodes.
 *
 * @see TreeDataModel
 */
public abstract interface GraphDataNode extends TreeDataNode {
  
  /**
  * Return first parent found in parent node list, or null if none.
  */
  public Object getFirstParent();
  
  
  /**
  * Return last parent found in parent node list, or null if none.
  */
  public Object getLastParent();
  
  
  /**
  * Return next parent node after < parent > found in parent node list, or null if none.
  */
  public Object getNextParent( Object parent );
  
  
  /**
  * Return previous parent node before < parent > found in parent node list, or null if none.
  */
  public Object getPrevParent( Object parent );
  
  
  /**
  * Return Link found between this node and < child > (otherwise null).
  */
  public Link getLink( GraphDataNode child );
  
  
  /**
  * Return an enumerator of parent nodes.
  */
  public Enumeration getParents();
  
  /**
  * Return the number of parent node links.
  */
  public int getParentCount();
  
  
  /**
  * Move < node > under < newParent >.
  *
  * @param node
  * @param newParent
  */
  public boolean moveParent( GraphDataNode node, GraphDataNode newParent );
  
  // inserts a child link to < n > at < index >
  public abstract boolean insertChildLinkAt( GraphDataNode n, int index );
  
  
  /**
  * Remove < parent > from the parent list.
  *
  * @param parent
  */
  public abstract boolean removeParent( GraphDataNode parent );
}
