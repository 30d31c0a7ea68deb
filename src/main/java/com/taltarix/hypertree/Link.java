package com.taltarix.hypertree;

/**
 * An edge between a parent and a child object; the panel reads node data through the child and
 * styling through getLinkData.
 */
public interface Link {

   /*
    * Get the value of linkChild. @return Value of linkChild.
    */
   Object getLinkChild();

   /*
    * Get the parent link.
    */
   public Link getParentLink();

   /*
    * Get the value of linkParent. @return Value of linkParent.
    */
   public Object getLinkParent();

   /*
    * Get the value of linkData. @return Value of linkData.
    */
   public LinkData getLinkData();

   /*
    * Set the value of hTData.
    */
   public void setHTData(Object aLinkData);

   /*
    * Get the value of hTData. @return Value of hTData.
    */
   public Object getHTData();

   public boolean equalsLink(Link tLink);

}
