/*
 * Starts the local storage engine once and runs one directory round trip through FileBrokerImpl
 * with the NFS data protocol. It makes two directories, creates a file directly through the
 * engine's file service and renames it through the broker, then reads the directory before and
 * after an unlink, and expects a second unlink to fail with the engine's error code.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.dto.FileOperationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.DataProtocol;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.FileAttr;
import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Raw file operations of the internal file API: FileBrokerImpl over the storage engine's
 * FileOperations service (its stand-in, on a free port).
 */
public class FileBrokerImplTest {

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
    }

    @Test
    public void mkdirRenameReaddirUnlinkReachTheEngine() throws Exception {
        FileBrokerImpl broker = new FileBrokerImpl();
        DataProtocol nfs = DataProtocol.NFS;
        assertTrue(broker.mkdir(nfs, "/job43"));
        assertTrue(broker.mkdir(nfs, "/job43/sub"));
        // The file is created through ServiceFactory, not the broker, and its path has no leading
        // slash, unlike the broker's paths.
        ServiceFactory.getFileOperationsService().create("job43/old.vmdk");

        // The two one-item lists pair the old path with the new one.
        assertTrue(broker.multiFileRename(nfs, Collections.singletonList("/job43/old.vmdk"),
                Collections.singletonList("/job43/new.vmdk"), false));

        List<FileAttr> entries = new ArrayList<FileAttr>();
        // readdir fills the passed list and returns whether it succeeded.
        assertTrue(broker.readdir(nfs, "/job43", entries));
        // Four entries, in this order: ".", "..", the renamed file and the sub directory; old.vmdk
        // is no longer listed.
        assertEquals(4, entries.size());
        assertEquals(".", entries.get(0).getName());
        assertEquals("..", entries.get(1).getName());
        assertEquals("new.vmdk", entries.get(2).getName());
        assertEquals("/job43/new.vmdk", entries.get(2).getPath().getPath());
        assertEquals(FileAttr.FileType.FILE, entries.get(2).getFileType());
        assertEquals("sub", entries.get(3).getName());
        assertEquals(FileAttr.FileType.DIR, entries.get(3).getFileType());

        assertTrue(broker.unlink(nfs, "/job43/new.vmdk"));
        entries.clear();
        // Only the count of the second listing is checked: 3, since new.vmdk is unlinked.
        broker.readdir(nfs, "/job43", entries);
        assertEquals(3, entries.size());

        // The engine's error code comes back as the API's file operation error.
        try {
            broker.unlink(nfs, "/job43/new.vmdk");
            fail("unlink of a missing file succeeded");
        } catch (FileOperationException e) {
            // The message must contain ERROR_NOENT, the name of the engine's missing-entry code.
            assertTrue(e.getMessage(), e.getMessage().contains("ERROR_NOENT"));
        }
    }
}
