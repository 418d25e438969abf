/*
 * Describes a sync-replication setup as a JAXB root element: the list of participating vmstore
 * entries, the quorum server, the cluster IP configuration, a datastore UUID and a last-updated
 * timestamp. The three-argument constructor fills only the first three, leaving the UUID null and
 * the timestamp at the epoch. All setters store the given reference as is, without copying it.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl;

import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo;
import com.pelvemex.api.rest.v310.dto.domain.beans.common.IpConfig;
import com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common.SyncReplVmstoreInfo;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;

@XmlRootElement
public class SyncReplConfig extends PelvemexObject implements LastUpdatedTime {

    private List<SyncReplVmstoreInfo> syncReplVmstores;
    private QuorumServerInfo quorumServer;
    private IpConfig clusterIpConfig;
    private DateTime lastUpdatedTime = new DateTime(0);
    private String datastoreUuidFromFs;

    public SyncReplConfig() {
    }

    public SyncReplConfig(List<SyncReplVmstoreInfo> syncReplVmstores, QuorumServerInfo quorumServerConnectionInfo,
            IpConfig clusterIpConfig) {
        this.syncReplVmstores = syncReplVmstores;
        this.quorumServer = quorumServerConnectionInfo;
        this.clusterIpConfig = clusterIpConfig;
    }

    @XmlElement
    public List<SyncReplVmstoreInfo> getSyncReplVmstores() {
        return syncReplVmstores;
    }

    public void setSyncReplVmstores(List<SyncReplVmstoreInfo> syncReplVmstores) {
        this.syncReplVmstores = syncReplVmstores;
    }

    @XmlElement
    public QuorumServerInfo getQuorumServer() {
        return quorumServer;
    }

    /**
     * setQuorumServer delegates here, so both spellings write the same field; any change to how
     * the quorum server is stored belongs in this method.
     */
    public void setQuorumserver(QuorumServerInfo quorumServer) {
        this.quorumServer = quorumServer;
    }

    public void setQuorumServer(QuorumServerInfo quorumServer) {
        setQuorumserver(quorumServer);
    }

    @XmlElement
    public IpConfig getClusterIpConfig() {
        return clusterIpConfig;
    }

    public void setClusterIpConfig(IpConfig clusterIpConfig) {
        this.clusterIpConfig = clusterIpConfig;
    }

    /**
     * Includes the UUID but not lastUpdatedTime; the list and nested objects print through their
     * own toString.
     */
    @Override
    public String toString() {
        return "SyncReplConfig{" + "syncReplVmstores=" + syncReplVmstores + ", quorumServer=" + quorumServer
                + ", clusterIpConfig=" + clusterIpConfig + ", datastoreUuidFromFs=" + datastoreUuidFromFs + "} ";
    }

    /**
     * Marshalled as an XML attribute converted through DateTimeAdapter; it defaults to the epoch,
     * millisecond 0, until set.
     */
    @Override
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime time) {
        lastUpdatedTime = time;
    }

    /**
     * Null unless set explicitly, since neither constructor assigns it.
     */
    @XmlAttribute
    public String getDatastoreUuidFromFs() {
        return datastoreUuidFromFs;
    }

    public void setDatastoreUuidFromFs(String datastoreUuidFromFs) {
        this.datastoreUuidFromFs = datastoreUuidFromFs;
    }
}
