/*
 * Map key for an ordered pair of objects that matches only the very same two objects, compared
 * with ==.
 */
package com.taltarix.hypertree;

class PairKey {
    Object first;
    Object second;

    public int hashCode() {
        // The sum ignores order, so (a, b) and (b, a) hash alike though equals tells them apart; a
        // null side adds 0.
        return (first == null ? 0 : first.hashCode())
                + (second == null ? 0 : second.hashCode());
    }

    public boolean equals(Object obj) {
        PairKey pair = obj instanceof PairKey ? (PairKey) obj : null;
        if (pair == null) {
            return false;
        }
        return first == pair.first && second == pair.second;
    }

    public PairKey(Object component1, Object component2) {
        first = component1;
        second = component2;
    }
}
