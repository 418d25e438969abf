package com.pelvemex.util;

import com.google.gson.GsonBuilder;

/**
 * The JSON form of the storage object records that the repositories store and HA sync copies.
 */
public class RepositoryUtil {
    public static GsonBuilder getGsonBuilder() {
        return new GsonBuilder().enableComplexMapKeySerialization();
    }
}
