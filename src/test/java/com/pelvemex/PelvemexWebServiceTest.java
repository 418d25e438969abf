/*
 * Writes two small files through the file operations service, then checks that
 * PelvemexWebService.readFile returns the bytes of the one at an ordinary datastore path and null
 * for the one under .pelvemex. The engine is started and the web settings are loaded once, in
 * startEngine, before any write or read.
 */
package com.pelvemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.util.WebAppSettings;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The SOAP service's file read over the storage engine's stand-in: a datastore file is read, one
 * in the reserved directory is not.
 */
public class PelvemexWebServiceTest {

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
        WebAppSettings.load();
    }

    @Test
    public void readFileReadsDatastoreFilesButNotTheReservedDirectory() throws Exception {
        // The same two bytes go to both paths, so the null from the second read comes from its
        // path alone and not from its contents.
        List<Byte> contents = Arrays.asList((byte) 'o', (byte) 'k');
        ServiceFactory.getFileOperationsService().write("readfile/vm.vmx", contents);
        ServiceFactory.getFileOperationsService().write(".pelvemex/readfile/state", contents);

        PelvemexWebService service = new PelvemexWebService();
        assertEquals(contents, service.readFile("readfile/vm.vmx"));
        assertNull(service.readFile(".pelvemex/readfile/state"));
    }
}
