package com.pelvemex.util.vmware;

import com.vmware.vim25.mo.ServiceInstance;

import java.util.Map;

/**
 * Interface for providing custom field names given the vCenter {@link ServiceInstance} object.
 */
public interface CustomFieldDefinitionProvider {

    /**
     * Get custom field map between Integer key and String name.
     */
    public Map<Integer, String> getCustomFieldDefMap(ServiceInstance serviceInstance);
}
