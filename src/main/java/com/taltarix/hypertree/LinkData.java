package com.taltarix.hypertree;

import java.awt.Color;

public interface LinkData {

   /* set the color of this link drawn */
   void setLinkColor(Color c);

   /* get the color of this link drawn */
   Color getLinkColor();

   void setLinkStyle(int s);

   int getLinkStyle();

   /* set the thickness of this link drawn */
   void setLinkThickness(int t);

   /* get the thickness of this link drawn */
   int getLinkThickness();

   /* set the client data object of this link */
   void setClientLinkData(Object aClientData);

   /* get the client data object of this link */
   Object getClientLinkData();

   /**
    * -1 thickness and style 0 mean the default rather than an explicit value; style 1 is solid and
    * 2 dotted.
    */
   static final int LINK_THICKNESS_DEFAULT = -1;

   static final int LINK_STYLE_DOTTED = 2;

   static final int LINK_STYLE_SOLID = 1;

   static final int LINK_STYLE_DEFAULT = 0;

}
