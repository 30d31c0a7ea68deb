/*
 * Max-heap of items by float priority in a growable array, starting at 8 slots and doubling when
 * full. insert sifts a new entry up and removeTop returns the highest-priority item; on insert an
 * entry is not moved above an equal parent.
 */
package com.taltarix.hypertree;

import java.util.NoSuchElementException;

class PriorityHeap {
    private PriorityEntry entries[];
    private int size;

    /**
     * Pulls the larger child into the hole down to a leaf, then sifts the last entry up from
     * there: [9, 7, 5, 3] returns 9 and leaves [7, 3, 5].
     */
    Object removeTop() {
        if (size == 0) {
            throw new NoSuchElementException("Attempt to remove from empty queue");
        }
        Object result = entries[0].item;
        size--;
        int index = siftDown(0);
        siftUp(index, entries[size]);
        entries[size] = null;
        return result;
    }

    private int siftDown(int index) {
        int child = index + index + 1;
        if (child >= size) {
            return index;
        }
        int sibling = child + 1;
        // When sibling equals size only the left child exists; on a tie the right child wins.
        child = sibling == size ? child :
                entries[child].priority > entries[sibling].priority ? child : sibling;
        entries[index] = entries[child];
        return siftDown(child);
    }

    boolean isEmpty() {
        return size == 0;
    }

    void insert(Object data, float p) {
        if (size == entries.length) {
            PriorityEntry temp[] = new PriorityEntry[size + size];
            for (int i = 0; i < size; i++) {
                temp[i] = entries[i];
            }
            entries = temp;
        }
        siftUp(size, new PriorityEntry(data, p));
        size++;
    }

    private void siftUp(int position, PriorityEntry entry) {
        if (position == 0) {
            entries[position] = entry;
        } else {
            int parent = (position - 1) / 2;
            if (entry.priority > entries[parent].priority) {
                entries[position] = entries[parent];
                siftUp(parent, entry);
            } else {
                entries[position] = entry;
            }
        }
    }

    PriorityHeap() {
        size = 0;
        entries = new PriorityEntry[8];
    }
}
