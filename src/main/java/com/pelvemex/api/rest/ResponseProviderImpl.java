/*
 * Loads the version-specific broker factories at construction and routes each resource's broker
 * request to the factory for its API version. Factory classes are tried by name, first the VMstore
 * family and, only if none of those loads, the TC family; each loaded one is keyed by the version
 * derived from its class name, and construction fails when neither family yields any. Resource
 * classes are gathered by scanning each supported version's package.
 */
package com.pelvemex.api.rest;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v.dto.domain.RestApi.Version;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ResponseProviderImpl implements ResponseProvider {

    protected static Logger restApiLogger = RestApiModule.getApiLogger();
    /**
     * Fallback used by getBroker for resources whose version has no loaded factory; it is set
     * while populating.
     */
    protected BrokerFactory preferredVersionBrokerFactory;
    /**
     * Filled only during construction; a version appears here only if its factory class loaded and
     * instantiated.
     */
    protected Map<Version, BrokerFactory> versionBrokerFactoryMap =
            new HashMap<Version, BrokerFactory>();
    private RestApi rootRestApiObj = new RestApi();


    @SuppressWarnings("serial")
    public static class FailedToInstantiateRestApiBrokerFactory extends RuntimeException{
        private FailedToInstantiateRestApiBrokerFactory (String msg) {
            super(msg);
        }
    }

    /**
     * Declaration order is the load order, since getEnumConstants returns constants in that order.
     */
    private static enum KnownVmsBrokerFactoryImpl {
        VMS_110("com.pelvemex.broker.impl.v110.VmsBrokerImplFactory"),
        VMS_300("com.pelvemex.broker.impl.v300.VmsBrokerImplFactory"),
        VMS_310("com.pelvemex.broker.impl.v310.VmsBrokerImplFactory");
        private String className;
        private KnownVmsBrokerFactoryImpl (String factoryClassName) {
            this.className = factoryClassName;
        }
    }

    private static enum KnownTcBrokerFactoryImpl {
        TC_110("com.pelvemex.broker.impl.v110.TcBrokerImplFactory"),
        TC_300("com.pelvemex.broker.impl.v300.TcBrokerImplFactory"),
        TC_310("com.pelvemex.broker.impl.v310.TcBrokerImplFactory");
        private String className;
        private KnownTcBrokerFactoryImpl (String factoryClassName) {
            this.className = factoryClassName;
        }
    }

    public ResponseProviderImpl(){
        Version preferredVersion = rootRestApiObj.getPreferredVersion();
        populateVmsBrokerFactories(preferredVersion);
        // TC factories are tried only when no VMstore factory loaded, so the two families never
        // mix in the map.
        if (versionBrokerFactoryMap.isEmpty()) {
            populateTcBrokerFactories(preferredVersion);
        }
        if (versionBrokerFactoryMap.isEmpty()) {
            throw
            new FailedToInstantiateRestApiBrokerFactory (
                    "Failed to find any valid VMstore or TC Broker factories");
        }
    }

    @Override
    public BrokerFactory getBrokerFactory(Version ver) {
        return versionBrokerFactoryMap.get(ver);
    }

    protected void populateVmsBrokerFactories (RestApi.Version preferredVersion) {
        // Each loaded factory becomes the fallback until the preferred version's factory loads,
        // after which the flag freezes it. With preferred 300: if 110, 300 and 310 all load, the
        // fallback is 300; if 300 fails, it ends as 310, the last one loaded. If two factories
        // yield the same version, the later one stays in the map.
        boolean foundPreferredOne = false;
        KnownVmsBrokerFactoryImpl [] knownVmsVersions =
                KnownVmsBrokerFactoryImpl.class.getEnumConstants();
        for (KnownVmsBrokerFactoryImpl  kVms : knownVmsVersions) {
            BrokerFactory bf = getBrokerFactory(kVms.className);
            if (bf != null) {
                Version ver = Version.identifyVersion(bf.getClass().getName());
                versionBrokerFactoryMap.put(ver, bf);
                if (foundPreferredOne == false) {
                    preferredVersionBrokerFactory = bf;
                }
                if (ver.equals(preferredVersion)) {
                    foundPreferredOne = true;
                }
            }
        }
    }

    private void populateTcBrokerFactories (RestApi.Version preferredVersion) {
        boolean foundPreferredOne = false;
        KnownTcBrokerFactoryImpl [] knownTcVersions =
                KnownTcBrokerFactoryImpl.class.getEnumConstants();
        for (KnownTcBrokerFactoryImpl kVms : knownTcVersions) {
            BrokerFactory bf = getBrokerFactory(kVms.className);
            if (bf != null) {
                Version ver = Version.identifyVersion(bf.getClass().getName());
                versionBrokerFactoryMap.put(ver, bf);
                if (foundPreferredOne == false) {
                    preferredVersionBrokerFactory = bf;
                }
                if (ver.equals(preferredVersion)) {
                    foundPreferredOne = true;
                }
            }
        }
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private BrokerFactory getBrokerFactory (String brokerFactoryClassName) {
        BrokerFactory result = null;

        if (StringUtils.isEmpty(brokerFactoryClassName) == false) {
            try {
                Class factoryClass = Class.forName(brokerFactoryClassName);
                if (factoryClass != null) {
                    result = (BrokerFactory)factoryClass.newInstance();
                    restApiLogger.info("Instantiated " + result.getClass().getName() + " as Rest Api Broker Factory.");
                } else {
                    restApiLogger.info(String.format("Class.forName(%s) return null.", brokerFactoryClassName));
                    return null;
                }
            } catch (Throwable e) {
                restApiLogger.info(
                        String.format(
                                "BrokerFactoryImpl not created for: %s. Reason: %s ",
                                brokerFactoryClassName,
                                e.toString(), e.getStackTrace()));
            }
        }
        return result;
    }

    @Override
    public Set<Class<? extends ResourceContext>> getResourceClasses(Version aVer){
        return ResourceContext.scanAllResources(aVer.getResourcePkgName());
    }

    @Override
    public Object getBroker(String etcStr, ResourceContext resource) {
        if (resource == null) {
            throw new IllegalArgumentException ("Argument Resource Object is null.");
        }

        BrokerFactory bf =  versionBrokerFactoryMap.get(resource.getVersion());
        resource.setApiSessionContext();

        if (bf != null) {
            Object foundBroker = null;
            try {
                foundBroker = bf.getBroker(etcStr, resource);
            }
            catch (Throwable t) {
                restApiLogger.error(
                        "Error obtaining broker for resource " + resource.getClass().getCanonicalName() +
                        " from BrokerFactory " + bf.getClass().getCanonicalName() + ". Cause: " + t.toString());
            }
            if (foundBroker == null ) {
                throw new NullPointerException("Failed to find broker for resource " + resource.getClass().getCanonicalName());
            } else {
                return foundBroker;
            }
        }
        return preferredVersionBrokerFactory.getBroker(etcStr, resource);
    }

    @Override
    public List<Version> getSupportedVersions() {
        return rootRestApiObj.getSupportedVersions();
    }

    /**
     * Union over all supported versions; each version triggers a fresh classpath scan, so the cost
     * grows with the number of versions, and classes shared by versions appear once.
     */
    public Set<Class<? extends ResourceContext>> getResourceClasses() {
        Set<Class<? extends ResourceContext>> resourcesAvailable =
                new HashSet<Class<? extends ResourceContext>>();
        for (Version v : getSupportedVersions()) {
            resourcesAvailable.addAll(getResourceClasses(v));
        }
        return resourcesAvailable;
    }
}
