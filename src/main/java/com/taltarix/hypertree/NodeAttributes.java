package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Image;

/**
 * Display fields of a node. All start null, including clientNodeData, and the rest come from
 * BaseAttributes.
 */
class NodeAttributes
        extends BaseAttributes {
    String tooltipText;
    Color textColor;
    String tag;
    String selectedIconName;
    Image selectedIcon;
    Color quantityColor;
    String iconName;
    Image icon;
    String expandedIconName;
    Image expandedIcon;
    Object clientNodeData = null;

    NodeAttributes() {
        expandedIcon = null;
        expandedIconName = null;
        icon = null;
        iconName = null;
        quantityColor = null;
        selectedIcon = null;
        selectedIconName = null;
        tag = null;
        textColor = null;
        tooltipText = null;
    }
}
