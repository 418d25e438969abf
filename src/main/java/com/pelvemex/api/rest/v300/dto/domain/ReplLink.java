/*
 * Models a replication link between a source endpoint and a destination endpoint (cluster member
 * ids, IPs, port) as a JAXB root element on ManagedEntity. It also holds the throttle, type,
 * protected-data figures, passphrase, display name and a set of time-sliced ReplLinkStat samples.
 * Most members are optional attributes with plain accessors. equals() builds on the inherited
 * check, compares selected scalar fields with null-tolerant string comparison, then passes the
 * stat sets to areStatsEqual, which walks the sorted slices pair by pair.
 */
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.v300.dto.domain.beans.perf.ReplLinkStat;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Represents source/destination as appliance ips
 */

@XmlRootElement
public class ReplLink extends ManagedEntity {

    private String sourceClusterMemberId;
    private String destClusterMemberId;
    private String sourceIp;
    private String destIp;
    /**
     * This is a primitive, so an unset port reads and marshals as 0 rather than being left out.
     */
    private int destPort;
    private DatastoreReplicationPathThrottle linkThrottle;
    /**
     * Both protected-data figures are primitive doubles, so they marshal as attributes even when
     * never set, reading 0.0.
     */
    private double dataProtectedInADay;
    private double dataProtecedInAWeek;
    private String destPassphrase;
    private String displayName;
    private com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath.Type type;
    /**
     * Holds the slices of ReplLinkStat and may be null, a case that areStatsEqual handles
     * explicitly.
     */
    private com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v300.dto.domain.beans.perf.ReplLinkStat> stat;

    public ReplLink() {
        super();
    }

    public ReplLink(Uuid u) {
        super(u);
    }

    @XmlAttribute(required = false)
    public String getSourceClusterMemberId() {
        return sourceClusterMemberId;
    }

    public void setSourceClusterMemberId(String sourceClusterMemberId) {
        this.sourceClusterMemberId = sourceClusterMemberId;
    }

    @XmlAttribute(required = false)
    public String getDestClusterMemberId() {
        return destClusterMemberId;
    }

    public void setDestClusterMemberId(String destClusterMemberId) {
        this.destClusterMemberId = destClusterMemberId;
    }

    @XmlAttribute(required = false)
    public String getSourceIp() {
        return sourceIp;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    @XmlAttribute(required = false)
    public String getDestIp() {
        return destIp;
    }

    public void setDestIp(String destIp) {
        this.destIp = destIp;
    }

    @XmlAttribute(required = false)
    public int getDestPort() {
        return destPort;
    }

    public void setDestPort(int destPort) {
        this.destPort = destPort;
    }

    @XmlElement(required = false)
    public DatastoreReplicationPathThrottle getLinkThrottle() {
        return linkThrottle;
    }

    public void setLinkThrottle(DatastoreReplicationPathThrottle linkThrottle) {
        this.linkThrottle = linkThrottle;
    }

    @XmlAttribute(required = false)
    public double getDataProtectedInADay() {
        return dataProtectedInADay;
    }

    public void setDataProtectedInADay(double dataProtectedInADay) {
        this.dataProtectedInADay = dataProtectedInADay;
    }

    @XmlAttribute(required = false)
    public String getDestPassphrase() {
        return destPassphrase;
    }

    public void setDestPassphrase(String destPassphrase) {
        this.destPassphrase = destPassphrase;
    }

    @XmlAttribute(required = false)
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @XmlElement(required = false)
    public com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v300.dto.domain.beans.perf.ReplLinkStat> getStat() {
        return stat;
    }

    public void setStat(com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats<com.pelvemex.api.rest.v300.dto.domain.beans.perf.ReplLinkStat> stat) {
        this.stat = stat;
    }

    @XmlAttribute(required = false)
    public com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath.Type getType() {
        return type;
    }

    public void setType(com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath.Type type) {
        this.type = type;
    }

    @XmlAttribute(required = false)
    public double getDataProtecedInAWeek() {
        return dataProtecedInAWeek;
    }

    public void setDataProtecedInAWeek(double dataProtecedInAWeek) {
        this.dataProtecedInAWeek = dataProtecedInAWeek;
    }

    /**
     * arg is cast and its fields compared only when super.equals(arg) holds. The fields compared
     * are the day figure, both member ids, the destination IP, passphrase, port, display name,
     * source IP and the stats, and StringUtils.equals treats two nulls as equal. The double is
     * compared with ==, so 0.0 and -0.0 match, while NaN never equals itself.
     */
    @Override
    public boolean equals(Object arg) {
        if (arg != null && super.equals(arg)) {
            ReplLink rlsArg = (ReplLink) arg;
            if ((dataProtectedInADay == rlsArg.dataProtectedInADay)
                    && (StringUtils.equals(destClusterMemberId, rlsArg.destClusterMemberId))
                    && (StringUtils.equals(destIp, rlsArg.destIp))
                    && (StringUtils.equals(destPassphrase, rlsArg.destPassphrase))
                    && (destPort == rlsArg.destPort)
                    && (StringUtils.equals(displayName, rlsArg.displayName))
                    && (StringUtils.equals(sourceClusterMemberId, rlsArg.sourceClusterMemberId))
                    && (StringUtils.equals(sourceIp, rlsArg.sourceIp))
                    && (areStatsEqual(rlsArg))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both null gives true, and this null with arg present gives false. When both are present, the
     * result is true only if the slice counts match and every pair from getSortedStats() is equal
     * in order. For example, 3 slices against 2 falls through to the final false, and 0 against 0
     * returns true without iterating.
     */
    private boolean areStatsEqual(ReplLink argLink) {
        if (stat != null) {
            if (argLink.stat != null) {
                int count = stat.getNumberOfSlices();
                if (count == argLink.stat.getNumberOfSlices()) {
                    if (count > 0) {
                        // argArray advances alongside rlsArray with no hasNext check of its own,
                        // depending on the equal slice counts checked above.
                        Iterator<ReplLinkStat> rlsArray = stat.getSortedStats().iterator();
                        Iterator<ReplLinkStat> argArray = argLink.stat.getSortedStats().iterator();
                        while (rlsArray.hasNext()) {
                            if (!rlsArray.next().equals(argArray.next())) {
                                return false;
                            }
                        }
                        return true;
                    } else {
                        return true;
                    }
                }
            }
        } else if (argLink.stat != null) {
            return false;
        } else {
            return true;
        }

        // Reached when both stat sets exist but their slice counts differ, or when this link has
        // stats and argLink has none.
        return false;
    }
}
