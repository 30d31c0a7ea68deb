package com.taltarix.hypertree;

import java.util.Enumeration;

/**
 * Interface for tree data models that use a directed acyclic graph of links between nodes.
 *
 * @see TreeDataModel
 */
public interface GraphDataModel extends TreeDataModel {
  /**
   * Adds a new Link from node to child and returns the new Link.
   *
   * @param fromNode          the source of the new link
   * @param toChild           the child of the new link
   */
  public Link addLink(Object fromNode, Object toChild);

  /**
   * Removes the parent-child link.
   *
   * @param link            the link to be removed
   */  
  public void removeLink(Link link);
  
  /**
  * Return first parent found in parent node list, or null if none.
  */
  public Object getFirstParent( Object node );
  
  /**
  * Return last parent found in parent node list, or null if none.
  */
  public Object getLastParent( Object node );
  
  /**
  * Return next parent node after < parent > found in parent node list, or null if none.
  */
  public Object getNextParent( Object node, Object parent );
  
  /**
  * Return previous parent node before < parent > found in parent node list, or null if none.
  */
  public Object getPrevParent( Object node, Object parent );
  
  /**
  * Return true if MainParent mode is in effect.
  */
  public boolean getMainParentMode();
  
  /**
  * Set MainParent mode.
  */
  public void setMainParentMode( boolean mainParentMode );
  
  /**
  * Return Link found between < parent > and < child > (otherwise null).
  */
  public Link getLink( Object parent, Object child );
  
  /**
  * Return an enumerator of parent nodes.
  */
  public Enumeration getParents( Object node );
  
  /**
  * Return the number of parent node links.
  */
  public int getParentCount( Object node );
  
  /**
  * Connect < node > under < newParent > and disconnect < node > from < oldParent >.
  *
  * @param node
  * @param oldParent
  * @param newParent
  */
  public void moveParent( Object node, Object oldParent, Object newParent );
}
