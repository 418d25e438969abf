/*
 * Holds the appliance-wide persisted settings: a maintenance window config, a flag allowing
 * snapshots of incomplete VMs, a user agreement config and a set of HTTPS protocol names. It
 * extends Updatable, XStream writes it under the alias shown, and toString renders the whole
 * object as JSON through Gson. Getters return the stored references, and setters store the given
 * ones.
 */
package com.pelvemex.platform.config;

import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.config.persist.PersistedUserAgreementConfig;

import java.util.Set;

@XStreamAlias("PersistedApplianceConfig")
public class PersistedApplianceConfig extends Updatable {
    private static final long serialVersionUID = 5566213750318658157L;
    private PersistedMaintenanceConfig maintenanceConfig;
    private boolean allowSnapshotIncompleteVm = false;
    private PersistedUserAgreementConfig userAgreementConfig;
    /**
     * Starts as an empty mutable set, so a fresh config returns an empty set rather than null
     * until setHttpsProtocols replaces it.
     */
    private Set<String> httpsProtocols = Sets.newHashSet();

    public PersistedApplianceConfig() {
        super();
        // id is inherited from Updatable; every instance built here carries the same id "default".
        this.id = "default";
    }

    public PersistedMaintenanceConfig getMaintenanceConfig() {
        return maintenanceConfig;
    }

    public void setMaintenanceConfig(PersistedMaintenanceConfig maintenanceConfig) {
        this.maintenanceConfig = maintenanceConfig;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public boolean isAllowSnapshotIncompleteVm() {
        return allowSnapshotIncompleteVm;
    }

    public PersistedUserAgreementConfig getUserAgreementConfig() {
        return userAgreementConfig;
    }

    public void setAllowSnapshotIncompleteVm(boolean allowSnapshotIncompleteVm) {
        this.allowSnapshotIncompleteVm = allowSnapshotIncompleteVm;
    }

    public void setUserAgreementConfig(PersistedUserAgreementConfig userAgreementConfig) {
        this.userAgreementConfig = userAgreementConfig;
    }

    public void setHttpsProtocols(Set<String> httpsProtocols) {
        // The caller's set is kept as given, so later changes to it show up here.
        this.httpsProtocols = httpsProtocols;
    }

    public Set<String> getHttpsProtocols() {
        return httpsProtocols;
    }
}
