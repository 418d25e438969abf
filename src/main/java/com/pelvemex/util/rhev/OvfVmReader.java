package com.pelvemex.util.rhev;

import com.pelvemex.vm.rhev.RhevGroup;
import com.pelvemex.vm.rhev.RhevMHelper;
import com.pelvemex.vm.rhev.RhevRole;
import com.pelvemex.vm.rhev.RhevUser;
import com.pelvemex.vm.rhev.RhevVmPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Reads a VM's OVF into the settings that a new VM is built from: "description", "VmType",
 * "os_type", "CpuPerSocket" (sockets), "CpuCorePerSocket", "CpuThreadPerSocket", "CpuCount",
 * "Memory" (bytes), "MinAllocatedMem" and "MaxMemorySizeMb" (MiB), "CustomEmulatedMachine",
 * "nics", "disks" (sizes in GiB) and "VmPermissions" (from the section RhevMHelper adds).
 */
public class OvfVmReader extends OvfReader {

    // OVF codes of the VM types and of the network adapter types
    private static final String[] VM_TYPES = { "Desktop", "Server", "HighPerformance" };
    private static final String[] NIC_INTERFACES = { "rtl8139_virtio", "rtl8139", "e1000", "virtio", "spapr_vlan", "pci_passthrough" };

    public OvfVmReader(XmlDocument document) {
        super(document);
    }

    @Override
    public Map<String, Object> getVm() {
        Map<String, Object> vm = new HashMap<>();
        Element content = getContent();
        vm.put("description", XmlDocument.getChildText(content, "Description"));
        vm.put("VmType", fromCode(VM_TYPES, XmlDocument.getChildText(content, "VmType")));
        vm.put("os_type", XmlDocument.getChildText(getSection(content, "OperatingSystemSection_Type"), "Description"));
        vm.put("MinAllocatedMem", toInteger(XmlDocument.getChildText(content, "MinAllocatedMem")));
        vm.put("MaxMemorySizeMb", toInteger(XmlDocument.getChildText(content, "MaxMemorySizeMb")));
        vm.put("CustomEmulatedMachine", XmlDocument.getChildText(content, "CustomEmulatedMachine"));

        for (Element cpu : getHardwareItems(3)) {
            vm.put("CpuPerSocket", toInteger(XmlDocument.getChildText(cpu, "num_of_sockets")));
            vm.put("CpuCorePerSocket", toInteger(XmlDocument.getChildText(cpu, "cpu_per_socket")));
            vm.put("CpuThreadPerSocket", toInteger(XmlDocument.getChildText(cpu, "threads_per_cpu")));
            vm.put("CpuCount", toInteger(XmlDocument.getChildText(cpu, "VirtualQuantity")));
        }
        for (Element memory : getHardwareItems(4)) {
            Integer megabytes = toInteger(XmlDocument.getChildText(memory, "VirtualQuantity"));
            vm.put("Memory", megabytes == null ? null : Long.valueOf(megabytes) * 1024 * 1024);
        }
        vm.put("nics", readNics());
        vm.put("disks", readDisks());
        vm.put(RhevMHelper.VM_PERMISSION_CONFIG_KEY, readPermissions(content));
        return vm;
    }

    private ArrayList<HashMap<String, Object>> readNics() {
        ArrayList<HashMap<String, Object>> nics = new ArrayList<>();
        for (Element item : getHardwareItems(10)) {
            HashMap<String, Object> nic = new HashMap<>();
            // The vNIC profile, else the network (whose default profile has its name)
            String profile = XmlDocument.getChildText(item, "OtherResourceType");
            nic.put("Profile", profile != null ? profile : XmlDocument.getChildText(item, "Connection"));
            String linked = XmlDocument.getChildText(item, "Linked");
            nic.put("Linked", linked == null ? null : Boolean.valueOf(linked));
            nic.put("Interface", fromCode(NIC_INTERFACES, XmlDocument.getChildText(item, "ResourceSubType")));
            nics.add(nic);
        }
        return nics;
    }

    /**
     * One entry per Disk of the disk section, in document order; the storage domain comes from the
     * disk's hardware item.
     */
    private ArrayList<HashMap<String, Object>> readDisks() {
        Map<String, String> storageDomains = new HashMap<>();
        for (Element item : getHardwareItems(17)) {
            storageDomains.put(XmlDocument.getChildText(item, "InstanceId"), XmlDocument.getChildText(item, "StorageId"));
        }
        ArrayList<HashMap<String, Object>> disks = new ArrayList<>();
        for (Element disk : XmlDocument.getChildren(getSection(getEnvelope(), "DiskSection_Type"), "Disk")) {
            HashMap<String, Object> data = new HashMap<>();
            String imageId = XmlDocument.getAttribute(disk, "diskId");
            data.put("image-id", imageId);
            data.put("size", toLong(XmlDocument.getAttribute(disk, "size")));
            data.put("actual_size", toLong(XmlDocument.getAttribute(disk, "actual_size")));
            for (String key : new String[] { "volume-format", "disk-interface", "boot", "shareable", "wipe-after-delete" }) {
                data.put(key, XmlDocument.getAttribute(disk, key));
            }
            data.put("storage_domain_id", storageDomains.get(imageId));
            disks.add(data);
        }
        return disks;
    }

    private ArrayList<RhevVmPermission> readPermissions(Element content) {
        ArrayList<RhevVmPermission> permissions = new ArrayList<>();
        for (Element section : XmlDocument.getChildren(content, "Section")) {
            for (Element list : XmlDocument.getChildren(section, RhevMHelper.VM_PERMISSION_CONFIG_KEY)) {
                for (Element permission : XmlDocument.getChildren(list, "VmPermission")) {
                    Element role = XmlDocument.getChild(permission, "Role");
                    Element user = XmlDocument.getChild(permission, "User");
                    Element group = XmlDocument.getChild(permission, "Group");
                    RhevRole rhevRole = role == null ? null : new RhevRole(role.getAttribute(RhevMHelper.ID), role.getAttribute(RhevMHelper.NAME));
                    if (user != null) {
                        permissions.add(new RhevVmPermission(rhevRole, new RhevUser(user.getAttribute(RhevMHelper.ID), user.getAttribute(RhevMHelper.NAME))));
                    } else if (group != null) {
                        permissions.add(new RhevVmPermission(rhevRole, new RhevGroup(group.getAttribute(RhevMHelper.ID), group.getAttribute(RhevMHelper.NAME))));
                    }
                }
            }
        }
        return permissions;
    }

    private static String fromCode(String[] names, String code) {
        Integer index = toInteger(code);
        return (index != null && index >= 0 && index < names.length) ? names[index] : code;
    }

    private static Integer toInteger(String value) {
        return value == null ? null : Integer.valueOf(value);
    }

    private static Long toLong(String value) {
        return value == null ? null : Long.valueOf(value);
    }
}
