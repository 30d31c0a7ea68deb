package com.taltarix.hypertree;

class SearchCursor {
    int position;
    int count;
    Object item;

    SearchCursor() {
        count = 0;
        // -1 lies before the first index, 0.
        position = -1;
        item = null;
    }
}
