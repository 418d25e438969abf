package com.pelvemex.vm.xenserver.info;

import com.pelvemex.vm.VirtualMachineUtil;
import com.pelvemex.vm.xenserver.XenServerConstants;

/**
 * A storage repository (SR) of a XenServer. For an NFS SR, server and serverPath come from the
 * device config of its PBDs; an SR is on the VMstore when this appliance exports it under
 * "/pelvemex".
 */
public class XenServerSrInfo {
    private String uuid;
    private String name;
    private String server;
    private String serverPath;
    /**
     * Whether the NFS server is one of this appliance's data IPs.
     */
    private boolean onAppliance;

    public XenServerSrInfo(String uuid, String name, String server, String serverPath, boolean onAppliance) {
        this.uuid = uuid;
        this.name = name;
        this.server = server;
        this.serverPath = serverPath;
        this.onAppliance = onAppliance;
    }

    public String getUuid() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public String getServer() {
        return server;
    }

    public String getServerPath() {
        return serverPath;
    }

    public boolean isOnVmstore() {
        return onAppliance && getRelativeMountDirectory() != null;
    }

    /**
     * The export path without the "/pelvemex" prefix and the slashes around it, for example
     * "/pelvemex/xen/" gives "xen". Null when the path is not under "/pelvemex".
     */
    public String getRelativeMountDirectory() {
        if (serverPath == null || !(serverPath.equals(XenServerConstants.PELVEMEX_DIR)
                || serverPath.startsWith(XenServerConstants.PELVEMEX_DIR + "/"))) {
            return null;
        }
        String relative = serverPath.substring(XenServerConstants.PELVEMEX_DIR.length());
        if (relative.startsWith("/")) {
            relative = relative.substring(1);
        }
        return VirtualMachineUtil.removeTrailingSlash(relative);
    }

    /**
     * XenServer keeps each VDI of an NFS SR as "<sr uuid>/<vdi uuid>.vhd" under the export.
     */
    public String getVdiFilePath(String vdiUuid) {
        String dir = getRelativeMountDirectory();
        String file = uuid + "/" + vdiUuid + XenServerConstants.VHD;
        return dir.isEmpty() ? file : dir + "/" + file;
    }

    @Override
    public String toString() {
        return "XenServerSrInfo [uuid=" + uuid + ", name=" + name + ", server=" + server
                + ", serverPath=" + serverPath + ", onAppliance=" + onAppliance + "]";
    }
}
