/*
 * Loads the settings and applies an add event that carries the custom value owner to a newly built
 * VM. It calls the handler's private updateVMTags by reflection and expects exactly one tag
 * collection whose owner key lists the single value from the event. The vCenter cache gets a
 * credentials proxy that answers vcenter1 to every call.
 */
package com.pelvemex.vm.vcenter;

import static org.junit.Assert.assertEquals;

import com.pelvemex.event.EventType;
import com.pelvemex.event.vmware.VmwareVMTagEvent;
import com.pelvemex.util.WebAppSettings;
import com.pelvemex.util.vmware.VCenterCacheInstance;
import com.pelvemex.util.vmware.VCenterCredentialsProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.Test;

/**
 * A vCenter tag event applied to a cached VM's tag records.
 */
public class VmwareEventHandlerTest {

    @Test
    public void aCustomAttributeAddedToAVmWithNoTagsIsKept() throws Exception {
        WebAppSettings.load();
        VCenterCredentialsProvider credentials = (VCenterCredentialsProvider) Proxy.newProxyInstance(
                VCenterCredentialsProvider.class.getClassLoader(), new Class<?>[] { VCenterCredentialsProvider.class },
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return "vcenter1";
                    }
                });
        // A newly built VM, the case of a VM with no tags.
        VmwareVirtualMachine vm = new VmwareVirtualMachine();
        VmwareVMTagEvent event = new VmwareVMTagEvent(EventType.VMWARE_TAG, "vm-uuid", "customValue",
                Collections.singletonMap("owner", "alice"));
        // The event's key-to-name map, here key 7 to the name owner used in the value map.
        event.setKeyToNames(Collections.singletonMap(7, "owner"));
        event.setOperation(VmwareVMTagEvent.ADD);
        VmwareEventHandler handler = new VmwareEventHandler(event,
                new VmwareVCenterAdv(new VCenterCacheInstance(credentials, null)));
        // updateVMTags is private, so it is found by its parameter types and opened.
        Method updateVMTags = VmwareEventHandler.class.getDeclaredMethod("updateVMTags", VmwareVirtualMachine.class,
                VmwareVMTagEvent.class);
        updateVMTags.setAccessible(true);

        updateVMTags.invoke(handler, vm, event);

        // The add must create the first collection rather than find nothing to update.
        assertEquals(1, vm.getTagCollections().size());
        assertEquals(Collections.singletonList("alice"), vm.getTagCollections().get(0).getKeyValuePairs().get("owner"));
    }
}
