package com.pelvemex.cert.custom;

/**
 * Factory class to get a shared ReloadableX509TrustManager.
 * 
 * The trust manager is registered here but is not enforced to be a singleton.
 */
public class ReloadableX509TrustManagerFactory {
    /**
     * Created eagerly, so getInstance always returns the same factory.
     */
    private static ReloadableX509TrustManagerFactory instance = new ReloadableX509TrustManagerFactory();
    
    private ReloadableX509TrustManager trustManager;
    
    private ReloadableX509TrustManagerFactory() {
    }

    public static ReloadableX509TrustManagerFactory getInstance() {
        return instance;
    }

    /**
     * Package-private, so only this package registers. Each call replaces the previous manager,
     * and getTrustManager returns null until one is set.
     */
    void setTrustManager(ReloadableX509TrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public ReloadableX509TrustManager getTrustManager() {
        return trustManager;
    }

}
