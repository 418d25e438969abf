/*
 * Wraps Gson's own adapter for a type and counts nesting on writes through a counter held by the
 * shared factory. Once the factory reports the limit passed, the value is written as null, which
 * cuts off deep or cyclic object graphs. Reads pass straight to the wrapped adapter.
 */
package com.pelvemex.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class DepthAwareGsonTypeAdapter<T> extends TypeAdapter<T> {
    private TypeAdapter<T> defaultAdapter;
    private DepthAwareGsonTypeAdapterFactory factory;

    public DepthAwareGsonTypeAdapter(TypeAdapter<T> defaultAdapter, DepthAwareGsonTypeAdapterFactory factory) {
        this.defaultAdapter = defaultAdapter;
        this.factory = factory;
    }

    @Override
    public void write(JsonWriter out, T value) throws IOException {
        // If we've reached the maximum depth, fall back to null.
        if (factory.reachedMaximumDepth()) {
            defaultAdapter.write(out, null);
            return;
        }

        factory.incrementDepth();
        try {
            defaultAdapter.write(out, value);
        } finally {
            // finally keeps the shared counter balanced even when a nested write throws.
            factory.decrementDepth();
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        return defaultAdapter.read(in);
    }
}
