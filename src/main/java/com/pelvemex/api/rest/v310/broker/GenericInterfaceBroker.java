/*
 * Declares create, read, update and delete of generic manager configs, plus bulk changes to the
 * instance objects under one config. The object methods name the config by its uuid string. They
 * declare ResourceNotFoundException and MultiErrorPelvemexException beside PelvemexException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.GenericManagerConfig;
import com.pelvemex.api.rest.v310.dto.MultiErrorPelvemexException;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.generic.InstanceObject;

import java.util.List;
import java.util.Set;

@SuppressWarnings("EmptyMethod")
public interface GenericInterfaceBroker {

    /**
     * Adds a list of configs in one call, while update and delete work on one config uuid.
     */
    void addGenericManagerConfig(List<GenericManagerConfig> genericMgrConfigs)  throws PelvemexException;

    List<GenericManagerConfig> getGenericManagerConfig()  throws PelvemexException;

    void updateGenericManagerConfig(String genericManagerConfigUuid, GenericManagerConfig config)
            throws PelvemexException;

    void deleteGenericManagerConfig(String genericManagerConfigUuid)  throws PelvemexException;

    /**
     * Update, replace and delete all declare ResourceNotFoundException and
     * MultiErrorPelvemexException on top of PelvemexException, and callers must handle each.
     */
    void updateGenericObjects(String genericManagerConfigUuid, List<InstanceObject> instObjs)
            throws ResourceNotFoundException, MultiErrorPelvemexException, PelvemexException;

    void replaceGenericObjects(String genericManagerConfigUuid, List<InstanceObject> instObjs)
            throws ResourceNotFoundException, MultiErrorPelvemexException, PelvemexException;

    /**
     * Objects are deleted by a Set of id strings rather than by InstanceObject values.
     */
    void deleteGenericObjects(String genericManagerConfigUuid, Set<String> objectIds)
            throws ResourceNotFoundException, MultiErrorPelvemexException,  PelvemexException;

}
