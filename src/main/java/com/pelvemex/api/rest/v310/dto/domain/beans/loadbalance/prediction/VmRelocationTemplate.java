/*
 * Describes moving a list of VMs, identified by uuid, from a source member to a destination
 * member, together with a completion time in milliseconds. Fields stay null until set. The setter
 * stores the list reference as given, so later changes to the caller's list show through the
 * getter.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType
@Undocumented
public class VmRelocationTemplate extends PelvemexObject {

    /**
     * Several VM uuids share the one source and destination pair below.
     */
    private List<String> vmUuids;
    private String srcMemberId;
    private String dstMemberId;
    private Long completionTimeInMs;

    public List<String> getVmUuids() {
        return vmUuids;
    }

    public void setVmUuids(List<String> vmUuids) {
        this.vmUuids = vmUuids;
    }

    public String getSrcMemberId() {
        return srcMemberId;
    }

    public void setSrcMemberId(String srcMemberId) {
        this.srcMemberId = srcMemberId;
    }

    public String getDstMemberId() {
        return dstMemberId;
    }

    public void setDstMemberId(String dstMemberId) {
        this.dstMemberId = dstMemberId;
    }

    public Long getCompletionTimeInMs() {
        return completionTimeInMs;
    }

    public void setCompletionTimeInMs(Long completionTimeInMs) {
        this.completionTimeInMs = completionTimeInMs;
    }
}
