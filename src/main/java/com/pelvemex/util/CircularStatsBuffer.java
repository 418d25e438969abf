package com.pelvemex.util;

/**
 * CircularStatsBuffer maintains a circular buffer of stats (long's). This container is not
 * responsible for any stats calculations but instead provides simple stats calculations for
 * the buffer.
 *
 */
public class CircularStatsBuffer {
    private long[] buffer;
    private int index = 0;
    private int count = 0;

    /**
     * Constructor.
     *
     * @param size The size of this buffer.
     */
    public CircularStatsBuffer(int size) {
        // The size must be at least 1; with 0, the first add throws.
        buffer = new long[size];
    }

    public int size() {
        return count;
    }

    /**
     * Adds a stats item to this buffer.
     *
     * @param toAdd Item to add.
     */
    public synchronized void add(long toAdd) {
        buffer[index++] = toAdd;
        // Wraps the write position. With size 3, the fourth add overwrites slot 0, which holds the
        // oldest value.
        index %= buffer.length;

        // count stops at capacity, so it reaches buffer.length and stays there.
        if (count < buffer.length) {
            count++;
        }
    }

    protected long[] get() {
        // Returns the internal array, not a copy.
        return buffer;
    }

    /**
     * @return The latest value added to the buffer.  If none added, return 0.
     */
    public synchronized long getLatestValue() {
        if (count == 0) return 0;

        int i = index - 1;
        if (i < 0) i = buffer.length - 1;

        return buffer[i];
    }

    /**
     * Calculates the total of the stats in this buffer.
     *
     * @return Total value.
     */
    public synchronized long calculateTotal() {
        long sum = 0;
        for (int i=0; i<count; i++) {
            // Until the buffer fills, the values sit in slots 0..count-1. After that count equals
            // the length, so every slot is summed whatever the wrap position.
            sum += buffer[i];
        }

        return sum;
    }

    /**
     * Calculates the average of the stats in this buffer.
     *
     * @return Average value.
     */
    public synchronized long calculateAverage() {
        if (count == 0) return 0;
        // Integer division truncates; values 1 and 2 average to 1.
        return calculateTotal() / count;
    }

    public static long calculateTotalOfProduct(CircularStatsBuffer stats1, CircularStatsBuffer stats2) {
        long[] buffer1;
        int size1;
        synchronized (stats1) {
            buffer1 = stats1.get().clone();
            size1 = stats1.size();
        }
        long[] buffer2;
        int size2;
        synchronized (stats2) {
            buffer2 = stats2.get().clone();
            size2 = stats2.size();
        }
        // Pairs values by slot position, not by insertion order, and copies each buffer under
        // its own lock.
        int size = Math.min(size1, size2);
        long sum = 0;
        for (int i=0; i<size; i++) {
            sum += buffer1[i] * buffer2[i];
        }

        return sum;
    }
}
