/*
 * Tests the task that rewrites VMDK descriptors during a file-level restore, against files on a
 * locally started engine. Two helpers write and read small text files through the engine's file
 * service. The test runs the task once while one descriptor points at the wrong flat file, then
 * corrects that descriptor and runs the same task again.
 */
package com.pelvemex.job.syncvm.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.job.snapshot.SnapshotUtils;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.oms.job.TaskOutcome;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

public class SyncVmUpdateVmdkFileTaskTest {

    /**
     * Converts the text with the platform default charset into the List<Byte> form the file
     * service writes.
     */
    private static void write(String path, String text) throws Exception {
        List<Byte> data = new ArrayList<Byte>();
        SnapshotUtils.append(data, text.getBytes());
        ServiceFactory.getFileOperationsService().write(path, data);
    }

    private static String read(String path) throws Exception {
        // Reads at most 4096 bytes, which is enough for the one-line descriptors used here.
        return new String(SnapshotUtils.toByteArray(ServiceFactory.getFileOperationsService().read(path, 4096).getContents()));
    }

    /**
     * File-level restore of two disks: a descriptor whose extent names another flat file is not
     * reported as updated, and once it is right a retry passes over the one already rewritten.
     */
    @Test
    public void aDescriptorWhoseExtentIsNotTheSourceFlatFileFailsTheUpdate() throws Exception {
        LocalEngine.start();
        // flr-a's extent names vm_1-flat.vmdk, which is its source flat file. flr-b's extent names
        // other-flat.vmdk, which matches neither source.
        write("flr-a.vmdk", "RW 8 VMFS \"vm_1-flat.vmdk\"\n");
        write("flr-b.vmdk", "RW 8 VMFS \"other-flat.vmdk\"\n");
        ReplaceDiskInfo info = new ReplaceDiskInfo();
        info.setInstanceUuid("i-1");
        // The three lists are index-aligned: for each disk, the descriptor comes first and then
        // its flat file, with both sharing a label.
        info.getSourceFiles().addAll(Arrays.asList("vm_1.vmdk", "vm_1-flat.vmdk", "vm_2.vmdk", "vm_2-flat.vmdk"));
        info.getDestFiles().addAll(Arrays.asList("flr-a.vmdk", "flr-a-flat.vmdk", "flr-b.vmdk", "flr-b-flat.vmdk"));
        info.getDiskLabels().addAll(Arrays.asList("hd1", "hd1", "hd2", "hd2"));
        SyncVmWorkflow wf = new SyncVmWorkflow();
        wf.setFileLevelRestore(true);
        wf.setReplaceDiskInfo(Collections.singletonList(info));
        wf.setSavedVmSettings(Collections.singletonList(
                new SyncVmSavedVmSetting("vm", "i-1", null, null, false, new HashMap<String, String>())));
        SyncVmUpdateVmdkFileTask task = new SyncVmUpdateVmdkFileTask();

        task.execImpl(wf);

        // RETRY, because flr-b's extent does not name vm_2-flat.vmdk.
        assertEquals(TaskOutcome.RETRY, task.getOutcome());
        // flr-a was rewritten in the same run: its extent now names its own destination flat file,
        // and a ddb.uuid line follows.
        assertTrue(read("flr-a.vmdk").startsWith("RW 8 VMFS \"flr-a-flat.vmdk\"\nddb.uuid = "));

        // Corrects flr-b's extent to its source flat file before the second run.
        write("flr-b.vmdk", "RW 8 VMFS \"vm_2-flat.vmdk\"\n");
        task.execImpl(wf);

        assertEquals(TaskOutcome.FINISHED_OK, task.getOutcome());
        // flr-b's extent now names flr-b-flat.vmdk.
        assertTrue(read("flr-b.vmdk").startsWith("RW 8 VMFS \"flr-b-flat.vmdk\"\n"));
    }
}
