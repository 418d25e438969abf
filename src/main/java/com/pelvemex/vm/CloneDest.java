/*
 * Value object describing one place a VM can be cloned to: the host, its datastores, the target
 * folder, the node type, the hypervisor type and whether the host is standalone. Values are set
 * once in the constructor and exposed only through getters. The datastores map is stored and
 * returned by reference, not copied.
 */
package com.pelvemex.vm;

import com.pelvemex.virtualization.iface.node.VirtualNode;

import java.io.Serializable;
import java.util.Map;

public class CloneDest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Package-private, so other classes in this package can read these fields directly.
     */
    String hostName;
    String id;
    String displayName;
    String path;
    Map<String, String> datastores;
    String folderId;
    VirtualNode.Type type;
    VirtualMachineManager.Type hypervisorType;
    boolean standAloneHost;

    public CloneDest(String hostName, Map<String, String> datastores, String folderId, String id,
            String displayName, String path, VirtualNode.Type type, VirtualMachineManager.Type hypervisorType, boolean standAloneHost) {
        super();
        this.hostName = hostName;
        this.datastores = datastores;
        this.folderId = folderId;
        this.id = id;
        this.displayName = displayName;
        this.path = path;
        this.type = type;
        this.standAloneHost = standAloneHost;
        this.hypervisorType = hypervisorType;
    }

    public String getHostName() {
        return hostName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getPath() {
        return path;
    }

    public String getId() {
        return id;
    }

    public VirtualNode.Type getType() {
        return type;
    }

    public String getDatastoreName() {
        // Returns the first value in the map's iteration order, which for a HashMap is not
        // defined. An empty map gives null, and a null map throws NullPointerException.
        if (datastores.size() > 0) {
            return datastores.values().iterator().next();
        }

        return null;
    }

    public Map<String, String> getDatastores() {
        return datastores;
    }

    public String getFolderId() {
        return folderId;
    }

    public boolean getStandAloneHost(){
        return standAloneHost;
    }

    public VirtualMachineManager.Type getHypervisorType() {
        return hypervisorType;
    }

    @Override
    public String toString() {
        return "CloneDest [hostName=" + hostName + ", id=" + id + ", displayName="
                + displayName + ", path=" + path + ", datastores=" + datastores + ", folderId=" + folderId +
                ", type=" + type + ", hypervisorType=" + hypervisorType + ", standAloneHost=" + standAloneHost + "]";
    }
}
