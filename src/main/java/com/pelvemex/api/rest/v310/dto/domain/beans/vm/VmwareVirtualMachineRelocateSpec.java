package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * Specification of a VMware virtual machine relocation.
 */
public class VmwareVirtualMachineRelocateSpec extends PelvemexObject {

    private String datastore;

    /**
     * A primitive, so it defaults to false and the getter never returns null, unlike the boxed
     * flags in the VM info bean.
     */
    private boolean offload = false;

    @VMstoreOnly
    private List<String> destReplIps;

    /**
     * Constructor.
     */
    public VmwareVirtualMachineRelocateSpec() {
    }

    /**
     * Target datastore of relocation operation.
     *
     * @return Datastore name
     */
    @XmlAttribute
    public String getDatastore() {
        return datastore;
    }

    /**
     * Target datastore for relocation operation.
     *
     * @param datastore
     *        Datastore name.
     */
    public void setDatastore(final String datastore) {
        this.datastore = datastore;
    }

    @Override
    public String toString() {
        // Builds a new Gson on each call and returns the object's fields as JSON. By Gson's
        // default, null fields such as an unset datastore are left out.
        return new Gson().toJson(this);
    }

    /**
     * If set, try hypervisor-level offload.
     *
     * @return True if -offload flag set.
     */
    @XmlAttribute
    public boolean getOffload() {
        return offload;
    }

    /**
     * Special argument for a relocate spec that specifies the passing of the
     * "-offload" flag to enable hypervisor-level offload.
     *
     * @param offload
     *        True will set the -offload flag, false will unset the flag.
     */
    public void setOffload(final boolean offload) {
        this.offload = offload;
    }

    /**
     * If set, the IP addresses of the VMstores in which to create replicas for
     * the relocated VM.
     *
     * @return a list of appliance IP addresses
     */
    @XmlAttribute
    public List<String> getDestReplIps() {
        return destReplIps;
    }

    /**
     * If set, the IP addresses of the VMstores in which to create replicas for
     * the relocated VM.
     *
     * @param destReplIps
     *        a list of appliance IP addresses
     */
    public void setDestReplIps(final List<String> destReplIps) {
        // The list is stored as given, not copied.
        this.destReplIps = destReplIps;
    }
}
