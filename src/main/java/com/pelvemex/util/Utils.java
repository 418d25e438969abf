package com.pelvemex.util;

import com.google.gson.Gson;

/**
 * Shared JSON helper of the SNMP agent's peer sync.
 */
public class Utils {
    // Gson instances are thread-safe, so one is shared.
    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
