package com.pelvemex.api.rest.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * A {@link TypeAdapter} that can limit serialization depth.
 *
 * @param <T>
 */
public class DepthAwareGsonTypeAdapter<T> extends TypeAdapter<T> {

    private TypeAdapter<T> defaultAdapter;
    private DepthAwareGsonTypeAdapterFactory factory;

    /**
     * Creates a new {@link DepthAwareGsonTypeAdapter} for the given object type.
     * <br>
     * For objects that are serialized with a depth that exceeds the maximum allowed depth,
     * this adapter will serialize such objects as null.
     *
     * @param defaultAdapter the default adapter for the object type
     * @param factory the {@link DepthAwareGsonTypeAdapterFactory} to manage depth
     */
    public DepthAwareGsonTypeAdapter(TypeAdapter<T> defaultAdapter, DepthAwareGsonTypeAdapterFactory factory) {
        this.defaultAdapter = defaultAdapter;
        this.factory = factory;
    }

    /**
     * The factory holds one shared depth counter. With maxDepth 2, the top object and two nested
     * levels are written, and objects at the fourth level are written as null.
     */
    @Override
    public void write(JsonWriter out, T value) throws IOException {
        if (factory.reachedMaximumDepth()) {
            // The default adapter writes null through its own null handling, so the field stays
            // present with a null value.
            defaultAdapter.write(out, null);
            return;
        }

        factory.incrementDepth();
        try {
            defaultAdapter.write(out, value);
        } finally {
            factory.decrementDepth();
        }
    }

    @Override
    public T read(JsonReader in) throws IOException {
        // Depth is not limited when reading.
        return defaultAdapter.read(in);
    }

}
