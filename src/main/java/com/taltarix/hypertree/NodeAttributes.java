package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Image;

/**
 * Display fields of a node. All start null, including userObject, and the rest come from
 * BaseAttributes.
 */
class NodeAttributes
        extends BaseAttributes {
    String title;
    Color titleColor;
    String subtitle;
    String caption;
    Image icon;
    Color iconBackground;
    String tooltip;
    Image hoverImage;
    String url;
    Image thumbnail;
    Object userObject = null;

    NodeAttributes() {
        thumbnail = null;
        url = null;
        hoverImage = null;
        tooltip = null;
        iconBackground = null;
        icon = null;
        caption = null;
        subtitle = null;
        titleColor = null;
        title = null;
    }
}
