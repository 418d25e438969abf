/*
 * Returns the outcome of a sync-replication test as a JAXB root element: the list of errors found,
 * plus the UUID and host of the vmstore it concerns.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class SyncReplTestResult extends PelvemexObject {

    private List<SyncReplError> syncReplErrors;
    private String vmstorePelvemexUuid;
    private String vmstoreHost;

    @XmlElement
    public List<SyncReplError> getSyncReplErrors() {
        return syncReplErrors;
    }

    public void setSyncReplErrors(List<SyncReplError> syncReplErrors) {
        this.syncReplErrors = syncReplErrors;
    }

    @TgcOnly
    @XmlElement
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    public void setVmstorePelvemexUuid(String vmstoreId) {
        this.vmstorePelvemexUuid = vmstoreId;
    }

    @TgcOnly
    @XmlElement
    public String getVmstoreHost() {
        return vmstoreHost;
    }

    public void setVmstoreHost(String vmstoreHost) {
        this.vmstoreHost = vmstoreHost;
    }

    @Override
    public String toString() {
        StringBuilder errors = new StringBuilder("[");
        // The null check sits in the loop condition, so a null list prints as [] just like an
        // empty one. Every element is followed by a comma and space, so errors A and B give [A, B,
        // ].
        for (int i = 0; syncReplErrors != null && i < syncReplErrors.size(); i++) {
            errors.append(syncReplErrors.get(i));
            errors.append(", ");
        }
        errors.append("]");

        // The UUID field is printed under the label vmstoreID.
        return "SyncReplTestResult{" + ", syncReplErrors= " + errors.toString() + ", vmstoreID = "
                + this.vmstorePelvemexUuid + ", vmstoreHost = " + this.vmstoreHost + '}';
    }
}
