/*
 * Starts the local engine, builds a generic manager from a config whose host name is abc, and
 * expects its namespace to be bc, the name from its second character on.
 */
package com.pelvemex.vm.generic.model;

import static org.junit.Assert.assertEquals;

import com.pelvemex.ipc.client.LocalEngine;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;

import org.junit.Test;

public class GenericVirtualMachineManagerTest {

    @Test
    public void aManagerForAShortHostNameTakesTheNameFromItsSecondCharacterAsNamespace() throws Exception {
        LocalEngine.start();
        VcenterConfigSo so = new VcenterConfigSo(0, "abc", "user", "password", "GENERIC", null, null, "{}", null);
        assertEquals("bc", new GenericVirtualMachineManager(so).getNamespace());
    }
}
