/*
 * Feeds an OVF document, shaped like one the RHEV manager exports, through XmlDocument and
 * OvfVmReader and checks the map of settings that comes back. The tests check scalar VM settings,
 * disks joined with their storage domains, one network adapter, and permissions written into the
 * OVF by RhevMHelper and read back. A document that is not XML must be rejected.
 */
package com.pelvemex.util.rhev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvemex.vm.rhev.RhevGroup;
import com.pelvemex.vm.rhev.RhevMHelper;
import com.pelvemex.vm.rhev.RhevRole;
import com.pelvemex.vm.rhev.RhevUser;
import com.pelvemex.vm.rhev.RhevVmPermission;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class OvfVmReaderTest {

    // A VM with two disks and one network adapter, as the RHEV manager exports it (no whitespace
    // between elements).
    private static final String OVF = "<ovf:Envelope xmlns:ovf=\"http://schemas.dmtf.org/ovf/envelope/1/\""
            + " xmlns:rasd=\"http://schemas.dmtf.org/wbem/wscim/1/cim-schema/2/CIM_ResourceAllocationSettingData\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<References><File ovf:href=\"g1/img-1\" ovf:id=\"img-1\"/><File ovf:href=\"g2/img-2\" ovf:id=\"img-2\"/></References>"
            + "<Section xsi:type=\"ovf:DiskSection_Type\"><Info>List of Virtual Disks</Info>"
            + "<Disk ovf:diskId=\"img-1\" ovf:size=\"20\" ovf:actual_size=\"3\" ovf:volume-format=\"COW\" ovf:disk-interface=\"VirtIO_SCSI\""
            + " ovf:boot=\"true\" ovf:wipe-after-delete=\"false\"/>"
            + "<Disk ovf:diskId=\"img-2\" ovf:size=\"100\" ovf:actual_size=\"100\" ovf:volume-format=\"RAW\" ovf:disk-interface=\"IDE\""
            + " ovf:boot=\"false\" ovf:shareable=\"true\"/></Section>"
            + "<Content ovf:id=\"out\" xsi:type=\"ovf:VirtualSystem_Type\"><Name>web01</Name><Description>web server</Description>"
            + "<VmType>1</VmType><MinAllocatedMem>2048</MinAllocatedMem><MaxMemorySizeMb>8192</MaxMemorySizeMb><CustomEmulatedMachine/>"
            + "<Section xsi:type=\"ovf:OperatingSystemSection_Type\"><Info>Guest Operating System</Info><Description>rhel_7x64</Description></Section>"
            + "<Section xsi:type=\"ovf:VirtualHardwareSection_Type\"><Info>4 CPU, 2048 Memory</Info>"
            + "<Item><rasd:ResourceType>3</rasd:ResourceType><rasd:num_of_sockets>2</rasd:num_of_sockets><rasd:cpu_per_socket>2</rasd:cpu_per_socket>"
            + "<rasd:threads_per_cpu>1</rasd:threads_per_cpu><rasd:VirtualQuantity>4</rasd:VirtualQuantity></Item>"
            + "<Item><rasd:ResourceType>4</rasd:ResourceType><rasd:AllocationUnits>MegaBytes</rasd:AllocationUnits><rasd:VirtualQuantity>2048</rasd:VirtualQuantity></Item>"
            + "<Item><rasd:ResourceType>17</rasd:ResourceType><rasd:InstanceId>img-2</rasd:InstanceId><rasd:StorageId>sd-b</rasd:StorageId></Item>"
            + "<Item><rasd:ResourceType>17</rasd:ResourceType><rasd:InstanceId>img-1</rasd:InstanceId><rasd:StorageId>sd-a</rasd:StorageId></Item>"
            + "<Item><rasd:ResourceType>10</rasd:ResourceType><rasd:ResourceSubType>2</rasd:ResourceSubType><rasd:Connection>ovirtmgmt</rasd:Connection>"
            + "<rasd:Linked>false</rasd:Linked><rasd:Name>nic1</rasd:Name></Item>"
            + "</Section></Content></ovf:Envelope>";

    /**
     * Each call builds a fresh XmlDocument and reader. getVm returns the whole VM as a map keyed
     * by setting name, with lists for disks and nics.
     */
    private static Map<String, Object> read(String ovf) {
        XmlDocument xml = new XmlDocument();
        xml.LoadXml(ovf);
        OvfReader reader = new OvfVmReader(xml);
        return reader.getVm();
    }

    @Test
    public void readsTheSettingsANewVmIsBuiltFrom() {
        Map<String, Object> vm = read(OVF);
        assertEquals("web server", vm.get("description"));
        // The numeric VmType 1 in the OVF comes back as the name Server.
        assertEquals("Server", vm.get("VmType"));
        assertEquals("rhel_7x64", vm.get("os_type"));
        // Sockets and cores per socket are both 2 here, so these asserts cannot tell which of the
        // two feeds CpuPerSocket. CpuCount 4 matches both VirtualQuantity and 2 × 2 × 1.
        assertEquals(Integer.valueOf(2), vm.get("CpuPerSocket"));
        assertEquals(Integer.valueOf(2), vm.get("CpuCorePerSocket"));
        assertEquals(Integer.valueOf(1), vm.get("CpuThreadPerSocket"));
        assertEquals(Integer.valueOf(4), vm.get("CpuCount"));
        // The 2048 MegaBytes memory item is read as bytes: 2048 × 1024 × 1024 = 2147483648, one
        // above Integer.MAX_VALUE. The 2048L keeps the product in long arithmetic, since int
        // arithmetic would wrap to -2147483648.
        assertEquals(Long.valueOf(2048L * 1024 * 1024), vm.get("Memory"));
        // These come straight from the Content elements and are boxed as Integer, unlike Memory,
        // which is a Long.
        assertEquals(Integer.valueOf(2048), vm.get("MinAllocatedMem"));
        assertEquals(Integer.valueOf(8192), vm.get("MaxMemorySizeMb"));
        // An empty CustomEmulatedMachine element is read as null, not as an empty string.
        assertNull(vm.get("CustomEmulatedMachine"));

        // Disks in the order of the disk section, each with its own storage domain
        List<Map<String, Object>> disks = (List<Map<String, Object>>) vm.get("disks");
        // The hardware items list img-2 before img-1, yet the disks follow the disk section, so
        // each storage domain must be matched by InstanceId to diskId: img-1 gets sd-a and img-2
        // gets sd-b.
        assertEquals(2, disks.size());
        assertEquals("img-1", disks.get(0).get("image-id"));
        // Sizes come back as Long, while flags such as boot and shareable stay strings ("true").
        assertEquals(Long.valueOf(20), disks.get(0).get("size"));
        assertEquals(Long.valueOf(3), disks.get(0).get("actual_size"));
        assertEquals("COW", disks.get(0).get("volume-format"));
        assertEquals("VirtIO_SCSI", disks.get(0).get("disk-interface"));
        assertEquals("true", disks.get(0).get("boot"));
        assertEquals("sd-a", disks.get(0).get("storage_domain_id"));
        assertEquals("img-2", disks.get(1).get("image-id"));
        // Only the second disk carries ovf:shareable, so it is asserted on that disk alone.
        assertEquals("true", disks.get(1).get("shareable"));
        assertEquals("sd-b", disks.get(1).get("storage_domain_id"));

        List<Map<String, Object>> nics = (List<Map<String, Object>>) vm.get("nics");
        assertEquals(1, nics.size());
        // ResourceSubType 2 is read as the interface e1000, and the Connection value becomes
        // Profile. Linked, unlike the disk flags, comes back as a Boolean.
        assertEquals("e1000", nics.get(0).get("Interface"));
        assertEquals("ovirtmgmt", nics.get(0).get("Profile"));
        assertEquals(Boolean.FALSE, nics.get(0).get("Linked"));
    }

    @Test
    public void readsBackThePermissionsAddedToTheOvf() throws Exception {
        RhevRole admin = new RhevRole("r1", "UserVmManager");
        List<RhevVmPermission> permissions = Arrays.asList(new RhevVmPermission(admin, new RhevUser("u1", "alice")),
                new RhevVmPermission(admin, new RhevGroup("g1", "ops")));

        // The permissions are first written into the OVF text and then parsed back like any other
        // setting.
        Map<String, Object> vm = read(RhevMHelper.populatePermissionsToOVF(OVF, permissions));

        // List equality checks element by element and in order, so the user and the group must
        // come back in the order they were written.
        assertEquals(permissions, vm.get(RhevMHelper.VM_PERMISSION_CONFIG_KEY));
        assertEquals("alice", ((List<RhevVmPermission>) vm.get(RhevMHelper.VM_PERMISSION_CONFIG_KEY)).get(0).getUser().getName());
        // An OVF without permissions still yields a list, empty rather than null; a null here
        // would make size() throw.
        assertEquals(0, ((List<?>) read(OVF).get(RhevMHelper.VM_PERMISSION_CONFIG_KEY)).size());
    }

    /**
     * The exception only has to come out of read, whether from LoadXml or from the reader.
     */
    @Test(expected = IllegalArgumentException.class)
    public void rejectsADocumentThatIsNotXml() {
        read("not an ovf");
    }
}
