/*
 * Copies the given list once, then hands it out in consecutive sublists of at most chunkSize
 * elements while hasNext is true; a null or empty list gives no chunks, and a chunkSize of zero or
 * less falls back to 100.
 */
package com.pelvemex.util;

import java.util.ArrayList;
import java.util.List;

public class Batch<T> {
    private final int DEFAULT_CHUNK_SIZE = 100;
    private int curIndex = 0;
    private List<T> list = new ArrayList<T>();
    private int chunkSize;

    public Batch(List<T> list, int chunkSize) {
        if (list != null && !list.isEmpty()) {
            this.list.addAll(list);
        }
        if (chunkSize <= 0) {
            chunkSize = DEFAULT_CHUNK_SIZE;
        }
        this.chunkSize = chunkSize;
    }

    public boolean hasNext() {
        return curIndex < list.size();
    }

    public List<T> next() {
        // Sublists are views of the private copy; for example, 250 elements with chunk 100 yield
        // 100, 100, then 50.
        int toIndex = Math.min(curIndex + chunkSize, list.size());
        List<T> sub = list.subList(curIndex, toIndex);
        curIndex = toIndex;
        return sub;
    }
}
