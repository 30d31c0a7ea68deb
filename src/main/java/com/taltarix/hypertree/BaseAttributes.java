package com.taltarix.hypertree;

import java.awt.Color;
import java.awt.Image;
import java.util.Vector;

class BaseAttributes {
    int childCountEst;
    Color fillColor;
    Vector data;
    String thumbnailName;
    Image thumbnail;
    String text2;
    float quantityValue;
    String text;

    /**
     * Starts with a child count estimate and quantity of 0, and data stays null until a Vector is
     * assigned.
     */
    BaseAttributes() {
        fillColor = null;
        quantityValue = 0.0F;
        text = null;
        text2 = null;
        thumbnail = null;
        thumbnailName = null;
        data = null;
        childCountEst = 0;
    }
}
