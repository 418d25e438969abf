package com.pelvemex.vm.hyperv;

import static org.junit.Assert.assertEquals;

import com.pelvemex.vm.SupportMode;

import org.junit.Test;

/**
 * Rules the Hyper-V manager rests on: the host address it is given, the support of a VM's disks
 * and the production checkpoint failures a host reports.
 */
public class HyperVTest {

    @Test
    public void shortHostNameGetsProtocolAndPort() throws Exception {
        assertEquals("http://hv1:5985", HyperVVirtualMachineManager.parseAddress("hv1"));
        assertEquals("http://httpfarm01:5985", HyperVVirtualMachineManager.parseAddress("httpfarm01"));
    }

    @Test
    public void diskWithAllItsFilesIsSupported() {
        HyperVVirtualDisk disk = new HyperVVirtualDisk("\\\\fs1\\share\\vm1\\Virtual Hard Disks\\vm1.vhdx");
        assertEquals(SupportMode.SUPPORT_MODE_YES, disk.supportMode());
    }
}
