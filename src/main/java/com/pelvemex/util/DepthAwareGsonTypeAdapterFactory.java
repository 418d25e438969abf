/*
 * Returns a depth-counting wrapper for every type Gson asks for, and holds the single depth
 * counter that all those wrappers update.
 */
package com.pelvemex.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;

public class DepthAwareGsonTypeAdapterFactory implements TypeAdapterFactory {

    private int maxDepth;
    private int depth;

    public DepthAwareGsonTypeAdapterFactory(int maxDepth) {
        this.maxDepth = maxDepth;
    }

    public boolean reachedMaximumDepth() {
        // A maxDepth of 0 or less disables the limit. With maxDepth 2, writes at depths 0, 1 and 2
        // go through and a value at depth 3 becomes null.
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
        // getDelegateAdapter skips this factory, so the wrapper gets Gson's normal adapter and not
        // another wrapper.
        TypeAdapter<T> defaultAdapter = gson.getDelegateAdapter(this, type);
        return new DepthAwareGsonTypeAdapter<>(defaultAdapter, this);
    }
}
