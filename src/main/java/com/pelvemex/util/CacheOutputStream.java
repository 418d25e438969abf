package com.pelvemex.util;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A simple OS that will return underlying buffer via getCachedBuffer
 *
 * By default, ByteArrayOutputStream#toByteArray will perform redundant memory copy. This
 * class will allow clients to access underlying byte array for performance reasons if
 * conditions are right.
 */
public class CacheOutputStream extends ByteArrayOutputStream {
    public CacheOutputStream(int size) {
        super(size);
    }

    /**
     * Wraps the internal array without copying. Position is 0 and limit is count, while capacity
     * is the whole array. Later writes or reset change what this buffer shows.
     */
    public ByteBuffer getCachedBuffer() {
        return ByteBuffer.wrap(buf, 0, count);
    }
}
