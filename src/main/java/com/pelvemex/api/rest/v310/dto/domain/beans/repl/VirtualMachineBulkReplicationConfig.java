/*
 * Groups a list of VM uuids with a list of per-VM replication configs in one JAXB root element.
 * The uuids are exposed through an attribute getter, and the configs are written as repeated child
 * elements.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * VMs bulk replication configuration.
 *
 */
@XmlRootElement
@Undocumented
public class VirtualMachineBulkReplicationConfig extends PelvemexObject
{

    /**
     * Both lists start null and are stored by reference; nothing here ties the two lists together
     * by index or size.
     */
    private List<String> vmPelvemexUuids;
    private List<VirtualMachineReplicationConfig> replicationConfigs;

    public VirtualMachineBulkReplicationConfig()
    {
    }

    @XmlAttribute
    public List<String> getVmPelvemexUuids()
    {
        return vmPelvemexUuids;
    }

    public void setVmPelvemexUuids(
            final List<String> vmPelvemexUuids)
    {
        this.vmPelvemexUuids = vmPelvemexUuids;
    }

    @XmlElement
    public List<VirtualMachineReplicationConfig> getReplicationConfigs()
    {
        return replicationConfigs;
    }

    public void setReplicationConfigs(
            final List<VirtualMachineReplicationConfig> replicationConfigs)
    {
        this.replicationConfigs = replicationConfigs;
    }
}
