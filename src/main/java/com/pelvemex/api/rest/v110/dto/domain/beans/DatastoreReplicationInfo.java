/*
 * Holds a datastore's replication settings as a JAXB root element: flags for outgoing and incoming
 * traffic, a passphrase, a port and two lists of replication paths. The lists are created in
 * initialize(), replaced through their setters or setReplLinks, grown through addReplLink and
 * searched by findLink. The Type argument of each helper picks the list: OUTGOING or INCOMING.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class DatastoreReplicationInfo extends PelvemexObject {
    private boolean allowOutgoingTraffic;
    private boolean acceptIncomingTraffic;
    private String passphrase;
    private int port;
    private List<DatastoreReplicationPath> pathsOutgoing;
    private List<DatastoreReplicationPath> pathsIncoming;

    /**
     * Gives both lists empty ArrayLists when the superclass calls this hook; addReplLink and
     * findLink dereference the lists and throw NullPointerException if either is null.
     */
    @Override
    protected void initialize() {
        pathsOutgoing = new ArrayList<DatastoreReplicationPath>();
        pathsIncoming = new ArrayList<DatastoreReplicationPath>();
    }

    @XmlAttribute
    public boolean getAllowOutgoingTraffic() {
        return allowOutgoingTraffic;
    }

    public void setAllowOutgoingTraffic(boolean replEnabled) {
        allowOutgoingTraffic = replEnabled;
    }

    @XmlAttribute
    public boolean getAcceptIncomingTraffic() {
        return acceptIncomingTraffic;
    }

    public void setAcceptIncomingTraffic(boolean acceptReplTraffic) {
        acceptIncomingTraffic = acceptReplTraffic;
    }

    /**
     * The wrapper writes one pathsOutgoing element that holds one pathOutgoing element per entry.
     */
    @XmlElementWrapper(name = "pathsOutgoing")
    @XmlElement(name = "pathOutgoing")
    public List<DatastoreReplicationPath> getPathsOutgoing() {
        return pathsOutgoing;
    }

    /**
     * Stores the given list object itself, so the caller's later changes show up here; passing
     * null breaks addReplLink and findLink for this direction.
     */
    public void setPathsOutgoing(List<DatastoreReplicationPath> pathsOutgoing) {
        this.pathsOutgoing = pathsOutgoing;
    }

    @XmlElementWrapper(name = "pathsIncoming")
    @XmlElement(name = "pathIncoming")
    public List<DatastoreReplicationPath> getPathsIncoming() {
        return pathsIncoming;
    }

    public void setPathsIncoming(List<DatastoreReplicationPath> pathsIncoming) {
        this.pathsIncoming = pathsIncoming;
    }

    @XmlAttribute
    public String getPassphrase() {
        return passphrase;
    }

    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    @XmlAttribute
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * A null linkType throws NullPointerException from the switch; any constant other than
     * OUTGOING or INCOMING leaves both lists unchanged.
     */
    public void setReplLinks(DatastoreReplicationPath.Type linkType, List<DatastoreReplicationPath> links) {
        switch (linkType) {
        case OUTGOING:
            this.pathsOutgoing = links;
            break;
        case INCOMING:
            this.pathsIncoming = links;
            break;
        }
    }

    /**
     * Synchronized on this instance, so concurrent calls to this method append one at a time; a
     * null rl is ignored.
     */
    public synchronized void addReplLink(DatastoreReplicationPath.Type linkType, DatastoreReplicationPath rl) {
        if (rl != null) {
            switch (linkType) {
            case OUTGOING:
                this.pathsOutgoing.add(rl);
                break;
            case INCOMING:
                this.pathsIncoming.add(rl);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Does a linear, case-sensitive scan and returns the first path whose display name equals
     * linkName, or null. For example, with outgoing paths named "a" and "b", findLink(OUTGOING,
     * "b") returns the second one and findLink(INCOMING, "b") searches only the incoming list. A
     * null linkName matches nothing.
     */
    public DatastoreReplicationPath findLink(DatastoreReplicationPath.Type t, String linkName) {
        DatastoreReplicationPath result = null;

        switch (t) {
        case OUTGOING:
            for (DatastoreReplicationPath orl : this.pathsOutgoing) {
                if (orl.getDisplayName().equals(linkName)) {
                    result = orl;
                    // This break leaves only the for loop; the break after the loop then leaves
                    // the switch.
                    break;
                }
            }
            break;
        case INCOMING:
            for (DatastoreReplicationPath irl : this.pathsIncoming) {
                if (irl.getDisplayName().equals(linkName)) {
                    result = irl;
                    break;
                }
            }
            break;
        default:
            break;
        }

        return result;
    }
}
