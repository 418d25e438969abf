/*
 * The calls are static parsers and a disk built from a path, so no host is contacted. A bare host
 * name gains http and port 5985, even when the name itself begins with http. A disk on a share
 * path is fully supported. A checkpoint failure reason is the JSON InnerExceptions message after
 * the VM id and colon, with its escaped backslashes decoded.
 */
package com.pelvemex.vm.hyperv;

import static org.junit.Assert.assertEquals;

import com.pelvemex.vm.SupportMode;
import com.pelvemex.vm.hyperv.wmiwrapper.Tuple;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIUtil;

import java.util.Map;

import org.junit.Test;

/**
 * Rules the Hyper-V manager rests on: the host address it is given, the support of a VM's disks
 * and the production checkpoint failures a host reports.
 */
public class HyperVTest {

    @Test
    public void shortHostNameGetsProtocolAndPort() throws Exception {
        assertEquals("http://hv1:5985", HyperVVirtualMachineManager.parseAddress("hv1"));
        // A name that starts with http is still treated as a bare host, not as a URL with a
        // scheme.
        assertEquals("http://httpfarm01:5985", HyperVVirtualMachineManager.parseAddress("httpfarm01"));
    }

    @Test
    public void diskWithAllItsFilesIsSupported() {
        // Each backslash pair in the source is one backslash, so the path is the UNC path
        // \\fs1\share\vm1\Virtual Hard Disks\vm1.vhdx.
        HyperVVirtualDisk disk = new HyperVVirtualDisk("\\\\fs1\\share\\vm1\\Virtual Hard Disks\\vm1.vhdx");
        assertEquals(SupportMode.SUPPORT_MODE_YES, disk.supportMode());
    }

    @Test
    public void checkpointFailureKeepsTheWholeReason() throws Exception {
        String reason = "The Production checkpoint failed for vm: ...\\\\9e8e79f4-7483-4e65-a8f2-9d99f743a6fc. "
                + "Recovery checkpoint type is not supported.";
        // The message puts the VM id and a colon before the reason; the results are keyed by that
        // id.
        String result = "{\"InnerExceptions\":[{\"Message\":\"9e8e79f4-7483-4e65-a8f2-9d99f743a6fc: " + reason + "\"}]}";
        Map<String, Tuple> results = WMIUtil.getProductionCheckpointResults(result);
        // In the JSON each pair of backslashes is one escaped backslash, so the parsed reason has
        // a single one.
        assertEquals(reason.replace("\\\\", "\\"), results.get("9e8e79f4-7483-4e65-a8f2-9d99f743a6fc").errorString);
    }
}
