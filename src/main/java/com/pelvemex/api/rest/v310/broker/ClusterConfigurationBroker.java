package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.ClusterConfiguration;

/**
 * Cluster configuration broker
 */
public interface ClusterConfigurationBroker {

    /**
     * Get the cluster configuration config
     */
    public ClusterConfiguration getConfig() throws PelvemexException;

    /**
     * Update the cluster configuration config
     */
    public void updateConfig(ClusterConfiguration config) throws PelvemexException, ResourceNotFoundException;
}
