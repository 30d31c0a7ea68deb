/*
 * One PriorityHeap slot: a queued item and its float ordering key.
 */
package com.taltarix.hypertree;

class PriorityEntry {
    Object item;
    float priority;

    PriorityEntry(Object item, float priority) {
        this.priority = priority;
        this.item = item;
    }
}
