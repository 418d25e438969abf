/*
 * Carries the state of a quorum server link together with an optional error for JAXB. The state is
 * written as an XML attribute. The error is written as a nested element that holds SyncReplError's
 * attributes. Equality and hashing cover both fields.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.syncrepl.common;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class QuorumServerStateInfo extends PelvemexObject {
    /**
     * Starts as NOT_CONFIGURED for the no-argument constructor that JAXB uses, so a document
     * without the attribute reads back as NOT_CONFIGURED. The two-argument constructor overwrites
     * it with whatever it is given.
     */
    private QuorumServerState quorumServerState = QuorumServerState.NOT_CONFIGURED;
    private SyncReplError quorumServerError;

    public QuorumServerStateInfo() {
    }

    public QuorumServerStateInfo(final QuorumServerState quorumServerState, final SyncReplError quorumServerError) {
        this.quorumServerState = quorumServerState;
        this.quorumServerError = quorumServerError;
    }

    @XmlAttribute
    public QuorumServerState getQuorumServerState() {
        return quorumServerState;
    }

    public void setQuorumServerState(final QuorumServerState quorumServerState) {
        this.quorumServerState = quorumServerState;
    }

    @XmlElement
    public SyncReplError getQuorumServerError() {
        return quorumServerError;
    }

    public void setQuorumServerError(final SyncReplError quorumServerError) {
        this.quorumServerError = quorumServerError;
    }

    @Override
    public String toString() {
        return "QuorumServerStateInfo{" +
               "quorumServerState=" + quorumServerState +
               ", quorumServerError=" + quorumServerError +
               "} " + super.toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final QuorumServerStateInfo that = (QuorumServerStateInfo) o;

        // Enum constants are singletons, so an identity comparison is enough here.
        if (quorumServerState != that.quorumServerState)
            return false;
        // Null-safe: two missing errors count as equal, while one missing and one present do not.
        return quorumServerError != null ? quorumServerError.equals(that.quorumServerError) : that.quorumServerError == null;
    }

    @Override
    public int hashCode() {
        int result = quorumServerState.hashCode();
        // Standard 31-multiplier combination; a null error adds 0, so with no error the hash is
        // the state's hash times 31.
        result = 31 * result + (quorumServerError != null ? quorumServerError.hashCode() : 0);
        return result;
    }

    @XmlEnum(String.class)
    public enum QuorumServerState {
        NOT_CONFIGURED,
        CONNECTED,
        DISCONNECTED,
        UNKNOWN,
        PRIMARY_DISCONNECTED,
        SECONDARY_DISCONNECTED,
        PRIMARY_UNKNOWN,
        SECONDARY_UNKNOWN
    }
}
