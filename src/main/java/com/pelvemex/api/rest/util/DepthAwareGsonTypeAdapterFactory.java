package com.pelvemex.api.rest.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

/**
 * A {@link TypeAdapterFactory} that tracks and limits serialization depth to a specifiable value.
 *
 */
public class DepthAwareGsonTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * 0 or negative means unlimited.
     */
    private int maxDepth;
    /**
     * Current nesting level during a write. It is shared by every adapter this factory creates, so
     * one factory should not serialize on two threads at once.
     */
    private int depth;

    /**
     * Creates a new {@link DepthAwareGsonTypeAdapterFactory} with the given maximum depth.
     *
     * @param maxDepth depth value greater than 0 to limit serialization depth to this value,
     *                 0 to signify unlimited depth
     */
    public DepthAwareGsonTypeAdapterFactory(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public boolean reachedMaximumDepth() {
        // Only true once depth exceeds maxDepth, so maxDepth nested levels below the top object
        // are still written.
        return maxDepth > 0 ? depth > maxDepth : false;
    }

    public void incrementDepth() {
        depth++;
    }

    public void decrementDepth() {
        depth--;
    }

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // getDelegateAdapter skips this factory, so the wrapped adapter is not wrapped again.
        TypeAdapter<T> defaultAdapter = gson.getDelegateAdapter(this, type);
        return new DepthAwareGsonTypeAdapter<T>(defaultAdapter, this);
    }

}
