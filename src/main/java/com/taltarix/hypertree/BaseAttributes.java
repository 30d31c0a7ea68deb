package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Image;
import java.util.Vector;

class BaseAttributes {
    int flags;
    Color color;
    Vector links;
    String key;
    Image image;
    String label;
    float scale;
    String tooltipText;

    /**
     * Starts with flags 0 and scale 0, and links stays null until a Vector is assigned.
     */
    BaseAttributes() {
        color = null;
        scale = 0.0F;
        tooltipText = null;
        label = null;
        image = null;
        key = null;
        links = null;
        flags = 0;
    }
}
