package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

/**
 * The VM composition information for a VM.
 */
@XmlType
public class VirtualMachineComposition extends PelvemexObject {

    /**
     * Map of vdisk to a list of vmdks underneath them.
     */
    private Map<Uuid, List<Uuid>> disks;

    /**
     * Map of vdisk to list of snapshots.
     */
    private Map<Uuid, List<String>> snapshots;

    /**
     * Map of vdisk to map of source destination pairs for each replication configuration for this vdisk.
     */
    private Map<Uuid, Map<Long, String>> replicationConfigurations;
}
