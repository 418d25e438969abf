/*
 * Extends the EndPointInfo connection details with a createAsPrimary flag and three identifiers,
 * each marshalled as an XML attribute. Equality and hashing take only the superclass's state plus
 * createAsPrimary. vmstorePelvemexUuid, applianceUuid and host play no part in either.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.EndPointInfo;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class SyncReplVmstoreInfo extends EndPointInfo {
    /**
     * A Boolean rather than a boolean, so it can be absent. It is null after the no-argument
     * constructor and always set by the four-argument one.
     */
    private Boolean createAsPrimary;
    private String vmstorePelvemexUuid;
    private String applianceUuid;

    private String host;

    public SyncReplVmstoreInfo() {
    }

    public SyncReplVmstoreInfo(final String ipAddress, final String portNumber, final String authKey, final boolean createAsPrimary) {
        // The address, port and key go to EndPointInfo unchanged. The primitive flag is boxed, so
        // this path never leaves it null.
        super(ipAddress, portNumber, authKey);
        this.createAsPrimary = createAsPrimary;
    }

    @XmlAttribute
    public Boolean getCreateAsPrimary() {
        return createAsPrimary;
    }

    public void setCreateAsPrimary(final Boolean primaryOnCreate) {
        this.createAsPrimary = primaryOnCreate;
    }

    @TgcOnly
    @XmlAttribute
    public String getVmstorePelvemexUuid() {
        return vmstorePelvemexUuid;
    }

    public void setVmstorePelvemexUuid(final String vmstorePelvemexUuid) {
        this.vmstorePelvemexUuid = vmstorePelvemexUuid;
    }

    @TgcOnly
    @XmlAttribute
    public String getApplianceUuid() {
        return applianceUuid;
    }

    public void setApplianceUuid(final String applianceUuid) {
        this.applianceUuid = applianceUuid;
    }

    @TgcOnly
    @XmlAttribute
    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        SyncReplVmstoreInfo that = (SyncReplVmstoreInfo) o;

        return createAsPrimary == that.createAsPrimary;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Null and false both contribute 0 and true contributes 1, so objects that differ only by
        // null versus false share a hash.
        result = 31 * result + (Boolean.TRUE.equals(createAsPrimary) ? 1 : 0);
        return result;
    }
}
