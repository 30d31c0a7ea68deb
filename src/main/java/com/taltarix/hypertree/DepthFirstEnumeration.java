/*
 * Walks a StdTreeDataModel depth first as an Enumeration, working out each element one step ahead
 * so hasMoreElements only reads a flag. With postOrder false it starts at the root's first child
 * and returns the link from parentNode to each node through model.toLink. With postOrder true it
 * starts at the root and returns the nodes themselves. Every step goes through advance, which
 * keeps parentNode as the node whose children are being walked.
 */
package com.taltarix.hypertree;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class DepthFirstEnumeration implements Enumeration {
    boolean postOrder;
    TreeDataNode nextNode;
    Object parentNode;
    boolean hasMore;
    private final StdTreeDataModel model;

    TreeDataNode advance(TreeDataNode node) {
        TreeDataNode d;
        if (postOrder) {
            d = (TreeDataNode) node.getChildAt(0);
            parentNode = node;
            while (d != null && !node.equals(d.getParent())) {
                d = (TreeDataNode) model.getNextChild(node, d);
            }
        } else if (parentNode.equals(node.getParent())) {
            d = (TreeDataNode) node.getChildAt(0);
            parentNode = node;
        } else {
            d = (TreeDataNode) model.getNextChild(parentNode, node);
        }
        // Climbs while a level has no child left; reaching a node whose model parent is null
        // leaves d null, and that ends the walk.
        while (d == null) {
            Object parent = model.getParent(parentNode);
            if (parent == null) {
                break;
            }
            d = (TreeDataNode) model.getNextChild(parent, parentNode);
            if (postOrder) {
                while (d != null && !parent.equals(d.getParent())) {
                    d = (TreeDataNode) model.getNextChild(parent, d);
                }
            }
            parentNode = parent;
        }
        return d;
    }

    public Object nextElement() {
        if (!hasMore) {
            throw new NoSuchElementException();
        }
        Object result = postOrder ? nextNode : model.toLink(nextNode, parentNode);
        nextNode = advance(nextNode);
        hasMore = nextNode != null;
        return result;
    }

    public boolean hasMoreElements() {
        return hasMore;
    }

    public DepthFirstEnumeration(StdTreeDataModel model, boolean postOrder) {
        this.model = model;
        this.postOrder = postOrder;
        if (postOrder) {
            this.nextNode = model.root;
            this.parentNode = null;
        } else {
            this.parentNode = model.root;
            this.nextNode = (TreeDataNode) model.root.getChildAt(0);
        }
        hasMore = nextNode != null;
    }
}
