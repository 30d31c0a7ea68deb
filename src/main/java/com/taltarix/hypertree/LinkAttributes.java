/*
 * Holds a link's thickness, style and client data, starting from the LinkData defaults.
 */
package com.taltarix.hypertree;

class LinkAttributes {
    int thickness;
    int style;
    Object clientLinkData;

    LinkAttributes() {
        style = LinkData.LINK_STYLE_DEFAULT;
        thickness = LinkData.LINK_THICKNESS_DEFAULT;
        clientLinkData = null;
    }
}
