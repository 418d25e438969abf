/*
 * Ties a list of UsageDataPoint samples to the vmstore identified by vmstoreUuid. It has no XML
 * annotations on its getters and no toString override, and both fields are plain references that
 * start out null.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlType;

@XmlType
@Undocumented
public class VMstoreUsage extends PelvemexObject {

    private List<UsageDataPoint> dataPoints;
    private String vmstoreUuid;

    public List<UsageDataPoint> getDataPoints() {
        return dataPoints;
    }

    public void setDataPoints(List<UsageDataPoint> dataPoints) {
        this.dataPoints = dataPoints;
    }

    public String getVmstoreUuid() {
        return vmstoreUuid;
    }

    public void setVmstoreUuid(String vmstoreUuid) {
        this.vmstoreUuid = vmstoreUuid;
    }
}
