/*
 * Holds a Link and a HyperbolicTree; equals casts its argument to Link and defers to
 * link.equalsLink.
 */
package com.taltarix.hypertree;

class LinkWrapper {
    Link link;
    private final HyperbolicTree tree;

    public boolean equals(Object obj) {
        return link.equalsLink((Link) obj);
    }

    public LinkWrapper(HyperbolicTree tree, Link link) {
        this.tree = tree;
        this.link = link;
    }
}
