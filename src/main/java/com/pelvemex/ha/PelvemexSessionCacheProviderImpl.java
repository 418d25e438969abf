package com.pelvemex.ha;

import com.pelvemex.api.rest.PelvemexSessionCache;
import com.pelvemex.api.rest.PelvemexSessionCacheProvider;

/**
 * Provides the session cache held by the HA manager.
 */
public class PelvemexSessionCacheProviderImpl implements PelvemexSessionCacheProvider {
    /**
     * HaManager.get() serves directly as the session cache; this provider holds no state of its
     * own.
     */
    @Override
    public PelvemexSessionCache getPelvemexSessionCache() {
        return HaManager.get();
    }
}
