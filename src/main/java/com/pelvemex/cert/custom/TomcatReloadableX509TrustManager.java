/*
 * Trust manager that loads the truststore from properties or defaults, then registers itself as
 * the factory's shared instance, replacing any earlier one.
 */
package com.pelvemex.cert.custom;

import org.apache.log4j.Logger;

public class TomcatReloadableX509TrustManager extends ReloadableX509TrustManager {
    private static Logger logger = Logger.getLogger("security");
    
    public TomcatReloadableX509TrustManager() {
        super();
        logger.debug("Instantiate TomcatReloadableX509TrustManager");
        ReloadableX509TrustManagerFactory.getInstance().setTrustManager(this);
    }

}
