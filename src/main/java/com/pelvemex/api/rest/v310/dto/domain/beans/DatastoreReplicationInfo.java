/*
 * Describes a VMstore's replication settings: direction flags for regular and cloud traffic, a
 * passphrase, two ports, and two path lists, one outgoing and one incoming. initialize creates the
 * lists empty. The setters or setReplLinks can replace them whole, addReplLink extends them one
 * path at a time, and findLink searches them by display name. Only addReplLink and findLink
 * synchronize on this object. lastUpdatedTime fulfils LastUpdatedTime.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.vcommon.LastUpdatedTime;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;

/**
 * Information about configured replication.
 */
@XmlRootElement
public class DatastoreReplicationInfo extends PelvemexObject implements LastUpdatedTime {

    private boolean allowOutgoingTraffic;
    private boolean acceptIncomingTraffic;
    // True only if this VMstore is allowed to send traffic to TGC or receive traffic from TGC for remote cloud replication.
    private boolean allowOutgoingTrafficCloud;
    // True only if this VMstore is allowed to send traffic to TGC or receive traffic from TGC for remote cloud replication.
    private boolean acceptIncomingTrafficCloud;
    /**
     * Marked AuditLogExclude, like the hypervisor password and certificate content.
     */
    @AuditLogExclude
    private String passphrase;
    private int port;
    private int syncReplPort;
    /**
     * Starts at new DateTime(0), the epoch instant, so a bean that is never updated reports that
     * time instead of null.
     */
    private DateTime lastUpdatedTime = new DateTime(0);

    private List<DatastoreReplicationPath> pathsOutgoing;
    private List<DatastoreReplicationPath> pathsIncoming;

    /**
     * Gives both lists empty ArrayLists. addReplLink and findLink use the lists without null
     * checks, so they depend on this running before either is called.
     */
    @Override
    protected void initialize() {
        pathsOutgoing = new ArrayList<>();
        pathsIncoming = new ArrayList<>();
    }

    /**
     * @return True only if this VMstore is allowed to send replication traffic.
     */
    @XmlAttribute
    public boolean getAllowOutgoingTraffic() {
        return allowOutgoingTraffic;
    }

    public void setAllowOutgoingTraffic(boolean replEnabled) {
        allowOutgoingTraffic = replEnabled;
    }

    /**
     * @return True only if this VMstore is allowed to receive replication traffic.
     */
    @XmlAttribute
    public boolean getAcceptIncomingTraffic() {
        return acceptIncomingTraffic;
    }

    public void setAcceptIncomingTraffic(boolean acceptReplTraffic) {
        acceptIncomingTraffic = acceptReplTraffic;
    }

    /**
     * @return List of configured replication links to remote VMstores.
     */
    @XmlElement(name = "pathsOutgoing")
    public List<DatastoreReplicationPath> getPathsOutgoing() {
        return pathsOutgoing;
    }

    /**
     * Keeps the caller's list reference without copying it, so later changes through either
     * reference show up in both. Passing null makes later outgoing addReplLink or findLink calls
     * throw NullPointerException.
     */
    public void setPathsOutgoing(List<DatastoreReplicationPath> pathsOutgoing) {
        this.pathsOutgoing = pathsOutgoing;
    }

    /**
     * @return List of configured replication links from remote VMstores.
     */
    @XmlElement(name = "pathsIncoming")
    public List<DatastoreReplicationPath> getPathsIncoming() {
        return pathsIncoming;
    }

    public void setPathsIncoming(List<DatastoreReplicationPath> pathsIncoming) {
        this.pathsIncoming = pathsIncoming;
    }

    /**
     * @return The passphrase.
     */
    @XmlAttribute
    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * @return The port.
     */
    @XmlAttribute
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * @return The synchronous replication port.
     */
    @XmlAttribute
    public int getSyncReplPort() {
        return syncReplPort;
    }

    public void setSyncReplPort(int syncReplPort) {
        this.syncReplPort = syncReplPort;
    }

    /**
     * Replaces one list chosen by direction, the same as setPathsOutgoing or setPathsIncoming. It
     * is not synchronized, so it does not wait for the lock that addReplLink and findLink hold. A
     * null linkType makes the switch throw NullPointerException.
     */
    public void setReplLinks(DatastoreReplicationPath.Type linkType, List<DatastoreReplicationPath> links) {
        switch (linkType) {
            case OUTGOING:
                this.pathsOutgoing = links;
                break;
            case INCOMING:
                this.pathsIncoming = links;
        }
    }

    /**
     * A null path is ignored, so this method never puts a null entry in either list. Duplicates
     * are not checked, so adding the same path twice stores it twice.
     */
    public synchronized void addReplLink(DatastoreReplicationPath.Type linkType, DatastoreReplicationPath rl) {
        if (rl == null) return;

        switch (linkType) {
            case OUTGOING:
                pathsOutgoing.add(rl);
                break;
            case INCOMING:
                pathsIncoming.add(rl);
                break;
            default:
        }
    }

    /**
     * Scans the chosen list in order and returns the first path whose display name equals
     * linkName, or null if none matches. For example, with outgoing paths named A, B, B,
     * findLink(OUTGOING, "B") returns the first B. A null linkName matches nothing, but a path
     * whose getDisplayName() is null throws NullPointerException.
     */
    public synchronized DatastoreReplicationPath findLink(DatastoreReplicationPath.Type t, String linkName) {
        DatastoreReplicationPath result = null;
        switch (t) {
            case OUTGOING:
                for (DatastoreReplicationPath orl: pathsOutgoing) {
                    if (orl.getDisplayName().equals(linkName)) {
                        result = orl;
                        break;
                    }
                }
                break;
            case INCOMING:
                for (DatastoreReplicationPath irl: pathsIncoming) {
                    if (irl.getDisplayName().equals(linkName)) {
                        result = irl;
                        break;
                    }
                }
            default:
        }
        return result;
    }

    /**
     * Written as an attribute through DateTimeAdapter, because JAXB has no built-in mapping for
     * Joda DateTime.
     */
    @Override
    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public DateTime getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    @Override
    public void setLastUpdatedTime(DateTime time) {
        this.lastUpdatedTime = time;
    }

    /**
     * The cloud flags are set separately from allowOutgoingTraffic and acceptIncomingTraffic, and
     * nothing here keeps the two pairs consistent.
     */
    @XmlAttribute
    public boolean getAllowOutgoingTrafficCloud() {
        return allowOutgoingTrafficCloud;
    }

    public void setAllowOutgoingTrafficCloud(boolean allowOutgoingTrafficCloud) {
        this.allowOutgoingTrafficCloud = allowOutgoingTrafficCloud;
    }

    @XmlAttribute
    public boolean getAcceptIncomingTrafficCloud() {
        return acceptIncomingTrafficCloud;
    }

    public void setAcceptIncomingTrafficCloud(boolean acceptIncomingTrafficCloud) {
        this.acceptIncomingTrafficCloud = acceptIncomingTrafficCloud;
    }
}
