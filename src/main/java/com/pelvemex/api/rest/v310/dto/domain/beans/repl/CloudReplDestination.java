/*
 * Describes one cloud replication destination as a JAXB root element: repository identity, three
 * boolean switches, current and new passphrases, the owning host and uuid, a provisioning state,
 * and nested key, AWS, second-store and error beans. Scalar values are exposed through
 * @XmlAttribute getters and nested beans through @XmlElement getters, so the first group appears
 * as attributes and the second as child elements. The switches, passphrases, provision state and
 * provision error getters are also tagged @TgcOnly. The class holds no logic; callers set
 * whichever fields apply and leave the rest null or false.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class CloudReplDestination extends PelvemexObject {

    /**
     * Serialized by constant name, so PROVISION_DONE is written as the text "PROVISION_DONE".
     */
    @XmlEnum(String.class)
    public static enum ProvisionState {
        UNMANAGED,
        NEW_PROVISION,
        TAKEOVER_PROVISION,
        UPDATE_PROVISION,
        PROVISION_ERROR,
        PROVISION_DONE
    };

    private String repositoryId;
    private String repositoryUrl;
    /**
     * The three switches start false, so an object built without setting them, or read from input
     * that lacks those attributes, reports them as disabled.
     */
    private boolean forceToOwnEnabled = false;
    private boolean rotateAekEnabled = false;
    private boolean retireMekEnabled = false;

    /**
     * The current and the replacement passphrase sit side by side, so one object can carry both;
     * each stays null until it is set.
     */
    private String userPassPhrase;
    private String userPassPhraseNew;

    private String owningTgcHost;
    private String owningTgcUuid;

    private EncryptionKeyInfo encryptionKeyInfo;
    private AwsInfo awsInfo;
    private CleversafeInfo cleversafeInfo;
    /**
     * Starts null rather than as any ProvisionState constant, so code that switches on it must
     * check for null first, or the switch throws a NullPointerException.
     */
    private ProvisionState provisionState;
    private PelvemexError provisionError;

    @XmlAttribute
    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(final String repositoryId) {
        this.repositoryId = repositoryId;
    }

    /**
     * The setter comes before its getter here; JAXB pairs them by property name, so their order in
     * the file has no effect on the mapping.
     */
    public void setRepositoryUrl(final String repositoryUrl) {
        this.repositoryUrl = repositoryUrl;
    }

    @XmlAttribute
    public String getRepositoryUrl() {
        return repositoryUrl;
    }

    @XmlAttribute
    @TgcOnly
    public boolean isForceToOwnEnabled() {
        return forceToOwnEnabled;
    }

    public void setForceToOwnEnabled(boolean forceToOwnEnabled) {
        this.forceToOwnEnabled = forceToOwnEnabled;
    }

    @XmlAttribute
    @TgcOnly
    public boolean isRotateAekEnabled() {
        return rotateAekEnabled;
    }

    public void setRotateAekEnabled(boolean rotateAekEnabled) {
        this.rotateAekEnabled = rotateAekEnabled;
    }

    @XmlAttribute
    @TgcOnly
    public boolean isRetireMekEnabled() {
        return retireMekEnabled;
    }

    public void setRetireMekEnabled(boolean retireMekEnabled) {
        this.retireMekEnabled = retireMekEnabled;
    }

    @XmlAttribute
    @TgcOnly
    public String getUserPassPhrase() {
        return userPassPhrase;
    }

    public void setUserPassPhrase(String userPassPhrase) {
        this.userPassPhrase = userPassPhrase;
    }

    @XmlAttribute
    @TgcOnly
    public String getUserPassPhraseNew() {
        return userPassPhraseNew;
    }

    public void setUserPassPhraseNew(String userPassPhraseNew) {
        this.userPassPhraseNew = userPassPhraseNew;
    }

    @XmlAttribute
    public String getOwningTgcHost() {
        return owningTgcHost;
    }

    public void setOwningTgcHost(String owningTgcHost) {
        this.owningTgcHost = owningTgcHost;
    }

    @XmlAttribute
    public String getOwningTgcUuid() {
        return owningTgcUuid;
    }

    public void setOwningTgcUuid(String owningTgcUuid) {
        this.owningTgcUuid = owningTgcUuid;
    }

    @XmlElement
    public EncryptionKeyInfo getEncryptionKeyInfo() {
        return encryptionKeyInfo;
    }

    public void setEncryptionKeyInfo(EncryptionKeyInfo encryptionKeyInfo) {
        this.encryptionKeyInfo = encryptionKeyInfo;
    }

    @XmlAttribute
    @TgcOnly
    public ProvisionState getProvisionState() {
        return provisionState;
    }

    public void setProvisionState(ProvisionState provisionState) {
        this.provisionState = provisionState;
    }

    @XmlElement
    @TgcOnly
    public PelvemexError getProvisionError() {
        return provisionError;
    }

    public void setProvisionError(PelvemexError provisionError) {
        this.provisionError = provisionError;
    }

    @XmlElement
    public AwsInfo getAwsInfo() {
        return awsInfo;
    }

    public void setAwsInfo(AwsInfo awsInfo) {
        this.awsInfo = awsInfo;
    }

    @XmlElement
    public CleversafeInfo getCleversafeInfo() {
        return cleversafeInfo;
    }

    public void setCleversafeInfo(CleversafeInfo cleversafeInfo) {
        this.cleversafeInfo = cleversafeInfo;
    }
}
