package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Composition of a virtual machine. At the most basic, this consists of a map of datastore id (uuid) to the
 * VirtualMachine version contributed by that datastore.
 *
 * Note that if hasLatestTimeslices is true, all of the VMs will be at the same version indicating that everything
 * is up to date. If hasLatestTimeslices is false, the nascent VMs have different versions.
 */
@TgcOnly
@XmlType
public class VirtualMachineComposition extends PelvemexObject {

    // If true, all of the nascent vms of this composition are at the same
    // version & this is the most up to date representation. If false, some
    // contribution is lagging.
    private boolean hasLatestTimeslices;
    // Contributions from each data store. The string is the data store uuid.
    private Map<String, VirtualMachine> contributions;

    @XmlAttribute
    public boolean getHasLatestTimeslices() {
        return hasLatestTimeslices;
    }

    public void setHasLatestTimeslices(boolean hasLatestTimeslices) {
        this.hasLatestTimeslices = hasLatestTimeslices;
    }

    /**
     * Bound through Adapter, so on the wire the map appears as an array of datastore uuid / VM
     * pairs rather than as map entries.
     */
    @XmlJavaTypeAdapter(Adapter.class)
    public Map<String, VirtualMachine> getContributions() {
        return contributions;
    }

    public void setContributions(Map<String, VirtualMachine> c) {
        this.contributions = c;
    }

    // Converts the contributions map to and from an array of datastore uuid / VM pairs for XML binding.
    public static class Adapter extends XmlAdapter<DatastoreUuidVmPair[], Map<String, VirtualMachine>> {

        @Override
        public Map<String, VirtualMachine> unmarshal(DatastoreUuidVmPair[] v) throws Exception {
            // A null array and an empty array both give a null map, never an empty one.
            Map<String, VirtualMachine> map = null;
            if (v != null && v.length > 0) {
                map = new HashMap<String, VirtualMachine>();
                for (int i = 0; i < v.length; i++) {
                    // A repeated datastore uuid keeps the VM from the last such pair. A pair with
                    // a null uuid becomes the map's null key.
                    map.put(v[i].datastoreUuid, v[i].virtualMachine);
                }
            }
            return map;
        }

        @Override
        public DatastoreUuidVmPair[] marshal(Map<String, VirtualMachine> v) throws Exception {
            DatastoreUuidVmPair[] array = null;
            // An empty map marshals to null, the same as a null map, so it comes back as null
            // rather than empty.
            if (v != null && v.size() > 0) {
                Set<String> keys = v.keySet();
                int i = 0;
                // Pairs follow the key iteration order of the given map. For a HashMap that order
                // is unspecified.
                array = new DatastoreUuidVmPair[v.size()];
                for (String key : keys) {
                    // A key mapped to null yields a pair with no VM.
                    array[i++] = new DatastoreUuidVmPair(key, v.get(key));
                }
            }
            return array;
        }
    }

    // Adapter helper.
    @XmlRootElement
    public static class DatastoreUuidVmPair {

        private String datastoreUuid;
        private VirtualMachine virtualMachine;

        // As a Java Bean, we must have a no-args constructor.
        public DatastoreUuidVmPair() {}

        public DatastoreUuidVmPair(String duid, VirtualMachine v) {
            this.datastoreUuid = duid;
            this.virtualMachine = v;
        }

        @XmlAttribute
        public String getDatastoreUuid() {
            return datastoreUuid;
        }

        public void setDatastoreUuid(String duid) {
            this.datastoreUuid = duid;
        }

        @XmlElement
        public VirtualMachine getVirtualMachine() {
            return virtualMachine;
        }

        public void setVirtualMachine(VirtualMachine vm) {
            this.virtualMachine = vm;
        }
    }

}
