/*
 * Weighs each child of a tree node: computeWeights fills the caller's array and records the total
 * and smallest weight in fields. Each weight is the log of a subtree size, floored at 1.0, taken
 * from loaded children or from the child-count estimate. toString needs computeWeights first,
 * since childWeights starts null.
 */
package com.taltarix.hypertree;

class TallyWeights {
    TreeDataModel tree;
    double childWeights[];
    double totalWeight;
    double minWeight;

    public String toString() {
        StringBuffer s = new StringBuffer(100);
        s.append("tally weights: total = ");
        s.append(totalWeight);
        s.append(", minweight = ");
        s.append(minWeight);
        s.append(" weights: ");
        for (int i = 0; i < childWeights.length; i++) {
            s.append(childWeights[i]);
            s.append(" ");
        }
        return s.toString();
    }

    void computeWeights(TreeDataModel tree, Object data, double ws[]) {
        this.tree = tree;
        totalWeight = 0.0;
        minWeight = 10.0;
        childWeights = ws;
        // Only the first ws.length children are weighed; minWeight starts at 10, so it stays 10
        // when ws is empty or every weight exceeds 10.
        for (int i = 0; i < ws.length; i++) {
            Object childAt = tree.getChild(data, i);
            double weightOfChild = weightOf(childAt, 3);
            ws[i] = weightOfChild;
            totalWeight += weightOfChild;
            if (weightOfChild < minWeight) {
                minWeight = weightOfChild;
            }
        }
    }

    private double weightOf(Object d, int maxDepth) {
        switch (maxDepth) {
            case 1:
                return 1.0;
            case 2:
                return Math.max(1.0, Math.log(1.0 + tree.getChildCountEst(d)));
            default:
                if (tree.getChildCount(d) == 0) {
                    return Math.max(1.0, Math.log(1.0 + tree.getChildCountEst(d)));
                } else {
                    // With maxDepth 3 the children are weighed at depth 1, each counting 1.0, so s
                    // is the child count: 10 children give ln 11 ≈ 2.40, and 1 child gives ln 2 ≈
                    // 0.69, raised to 1.0.
                    double s = accumulateWeight(d, 0.0, maxDepth - 1);
                    return Math.max(1.0, Math.log(1.0 + s));
                }
        }
    }

    private double accumulateWeight(Object d, double sum, int maxDepth) {
        int nChildren = tree.getChildCount(d);
        for (int i = 0; i < nChildren; i++) {
            sum += weightOf(tree.getChild(d, i), maxDepth - 1);
        }
        return sum;
    }

    TallyWeights() {
        totalWeight = 0.0;
        minWeight = 10.0;
    }
}
