/*
 * Updatable, cloneable replication link holding endpoint address, port, auth key, throttle, state
 * and flags, or a cloud destination in place of an IP endpoint. Every constructor starts the link
 * RUNNING, and the IP constructors also draw a random UUID id not yet used by ReplManager.
 * isSyncEquals and syncValues compare and copy the same fields, and syncValues also copies
 * replDestId. set copies a whole stored link, while encryptData and decryptData switch the auth
 * key between plain and JceEncryption form, tracked by isAuthKeyEncrypted.
 */
package com.pelvemex.repl;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.db.DecryptionFailedException;
import com.pelvemex.db.EncryptionFailedException;
import com.pelvemex.job.JobTarget;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.repl.model.CloudReplLinkDestination;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.crypt.JceEncryption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.UUID;

@XStreamAlias("ReplLink")
public class ReplLink extends Updatable {
    private String label;

    private ReplicationState state;

    private String sourceIp;

    private String destinationIp;

    private int destinationPort;

    private String destinationAuthKey;

    private ReplThrottle throttle;

    private long replDestId;

    /**
     * Compared by exact value against ReplSmFlagsHelper constants in isMigration and isRemoteOdx.
     */
    private long smFlags;

    /**
     * Non-null only for cloud links; its presence is what isCloudDestination reports.
     */
    private CloudReplLinkDestination cloudReplLinkDestination;

    /**
     * Null until encryptData succeeds; decryptData acts only when this is TRUE, so a null or FALSE
     * value leaves the key treated as plain text.
     */
    private Boolean isAuthKeyEncrypted = null;

    private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("persist");

    /**
     * Same as the next constructor with NORMAL_REPLICATION_FLAGS, which is zero.
     */
    @VisibleForTesting
    public ReplLink(String label, String sourceIp, String destinationIp, int destinationPort,
            String destinationAuthKey, ReplThrottle throttle) {
        super();
        this.label = label;
        this.sourceIp = sourceIp;
        this.destinationIp = destinationIp;
        this.destinationPort = destinationPort;
        this.destinationAuthKey = destinationAuthKey;
        this.throttle = throttle;
        this.state = ReplicationState.RUNNING;
        this.smFlags = ReplSmFlagsHelper.NORMAL_REPLICATION_FLAGS;
        id = generateId();
    }

    public ReplLink(String label, String sourceIp, String destinationIp, int destinationPort,
            String destinationAuthKey, ReplThrottle throttle, long smFlags) {
        super();
        this.label = label;
        this.sourceIp = sourceIp;
        this.destinationIp = destinationIp;
        this.destinationPort = destinationPort;
        this.destinationAuthKey = destinationAuthKey;
        this.throttle = throttle;
        this.state = ReplicationState.RUNNING;
        this.smFlags = smFlags;
        id = generateId();
    }

    /**
     * Cloud link: destination IP, port and auth key stay unset, and generateId is not called, so
     * no id is assigned here.
     */
    public ReplLink(String label, String sourceIp, ReplThrottle throttle, long smFlags, CloudReplLinkDestination cloudReplLinkDestination) {
        super();
        this.label = label;
        this.sourceIp = sourceIp;
        this.throttle = throttle;
        this.state = ReplicationState.RUNNING;
        this.smFlags = smFlags;
        this.cloudReplLinkDestination = cloudReplLinkDestination;
    }

    public String getLabel() {
        return label;
    }

    public ReplicationState getState() {
        return state;
    }

    public String getSourceIp() {
        return sourceIp;
    }

    public String getDestinationIp() {
        return destinationIp;
    }

    public int getDestinationPort() {
        return destinationPort;
    }

    public String getDestinationAuthKey() {
        return destinationAuthKey;
    }

    public ReplThrottle getThrottle() {
        return throttle;
    }

    public long getReplDestId() {
        return replDestId;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public void setReplDestId(long id) {
        replDestId = id;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setState(ReplicationState state) {
        this.state = state;
    }

    public void setSourceIp(String sourceIp) {
        this.sourceIp = sourceIp;
    }

    public void setDestinationIp(String destinationIp) {
        this.destinationIp = destinationIp;
    }

    public void setDestinationPort(int destinationPort) {
        this.destinationPort = destinationPort;
    }

    public void setDestinationAuthKey(String destinationAuthKey) {
        this.destinationAuthKey = destinationAuthKey;
    }

    public void setThrottle(ReplThrottle throttle) {
        this.throttle = throttle;
    }

    public long getSmFlags() {
        return smFlags;
    }

    public void setSmFlags(long flags) {
        smFlags = flags;
    }

    public CloudReplLinkDestination getCloudReplLinkDestination() {
        return cloudReplLinkDestination;
    }

    public void setCloudReplLinkDestination(CloudReplLinkDestination cloudReplLinkDestination) {
        this.cloudReplLinkDestination = cloudReplLinkDestination;
    }

    public boolean isCloudDestination() {
        return cloudReplLinkDestination != null ? true : false;
    }

    public JobTarget generateJobTarget() {
        return new JobTarget(getId(), 3);
    }

    /**
     * super.clone gives the copy; throttle and cloud destination are cloned again so the copy does
     * not share them with this link.
     */
    @Override
    public Object clone() {
        ReplLink res = (ReplLink) super.clone();
        if (throttle != null) {
            res.throttle = (ReplThrottle) throttle.clone();
        }
        if (isCloudDestination()) {
            res.cloudReplLinkDestination = (CloudReplLinkDestination) this.cloudReplLinkDestination.clone();
        }
        return res;
    }

    /**
     * Copies every field from a stored link, including id; throttle is cloned but the cloud
     * destination object is shared, and isAuthKeyEncrypted keeps this link's value.
     */
    public void set(ReplLink store) {
        id = store.getId();
        replDestId = store.getReplDestId();
        label = store.getLabel();
        state = store.getState();
        sourceIp = store.getSourceIp();
        destinationIp = store.getDestinationIp();
        destinationPort = store.getDestinationPort();
        destinationAuthKey = store.getDestinationAuthKey();
        throttle = store.throttle != null ? (ReplThrottle) store.throttle.clone() : null;
        smFlags = store.getSmFlags();
        cloudReplLinkDestination = store.getCloudReplLinkDestination();
    }

    /**
     * Ignores this object's state and returns a new link parsed by Gson.
     */
    public ReplLink fromJson(String jsonInput) {
        return new Gson().fromJson(jsonInput, ReplLink.class);
    }

    /**
     * Compares source IP, destination IP, auth key, state, flags and cloud destination; label,
     * port, throttle and replDestId are not checked. The cloud destination is compared only when
     * this link has one, so a non-cloud link matches a cloud one if the other fields match.
     * another must be non-null.
     */
    public boolean isSyncEquals(ReplLink another) {

        boolean isSynced = true;
        boolean isSourceIpEqual = false;
        boolean isDestinationIpEqual = false;
        boolean isDestinationAuthKeyEqual = false;
        boolean isstateEqual = false;
        boolean isSmFlagsEqual = false;
        boolean isCloudDestinationEqual = true;

        if (getSourceIp() == null) {
            isSourceIpEqual = another.getSourceIp() == null;
        } else {
            isSourceIpEqual = this.sourceIp.equals(another.getSourceIp());
        }
        if (getDestinationIp() == null) {
            isDestinationIpEqual = another.getDestinationIp() == null;
        } else {
            isDestinationIpEqual = this.getDestinationIp().equals(another.getDestinationIp());
        }
        if (getDestinationAuthKey() == null) {
            isDestinationAuthKeyEqual = another.getDestinationAuthKey() == null;
        } else {
            isDestinationAuthKeyEqual = this.getDestinationAuthKey().equals(another.getDestinationAuthKey());
        }
        // Reference comparison; both null counts as equal.
        isstateEqual = (this.getState() ==  another.getState());
        isSmFlagsEqual = (this.getSmFlags() == another.getSmFlags());
        if (this.isCloudDestination()) {
        	isCloudDestinationEqual = this.getCloudReplLinkDestination().equals(another.getCloudReplLinkDestination());
        }

        isSynced = isSourceIpEqual && isDestinationIpEqual && isDestinationAuthKeyEqual
                && isstateEqual && isSmFlagsEqual && isCloudDestinationEqual;

        return isSynced;
    }

    /**
     * Copies the fields isSyncEquals checks plus replDestId; the cloud destination is shared, not
     * cloned.
     */
    public void syncValues(ReplLink another) {
        this.sourceIp = another.getSourceIp();
        this.destinationIp = another.getDestinationIp();
        this.destinationAuthKey = another.getDestinationAuthKey();
        this.state = another.getState();
        this.replDestId = another.getReplDestId();
        this.smFlags = another.getSmFlags();
        this.cloudReplLinkDestination = another.getCloudReplLinkDestination();
    }

    /**
     * Draws random UUIDs until ReplManager has no link with that id; constructors call it, so
     * ReplManager must be reachable whenever an IP link is built.
     */
    private String generateId() {
        String id = UUID.randomUUID().toString();
        while (ReplManager.getInstance().findReplLink(id) != null) {
            id = UUID.randomUUID().toString();
        }
        return id;
    }

    /**
     * Exact match, so flags holding MIGRATION_FLAGS combined with other bits return false.
     */
    public boolean isMigration() {
        return smFlags == ReplSmFlagsHelper.MIGRATION_FLAGS;
    }

    public boolean isRemoteOdx() {
        return smFlags == ReplSmFlagsHelper.REMOTE_ODX_FLAGS;
    }

    /**
     * Replaces the key with its ciphertext and marks it encrypted only after encryption succeeds,
     * so on failure the key is unchanged. A second call encrypts the ciphertext again.
     */
    public void encryptData() throws EncryptionFailedException {
        // Encrypted authorization key data.
        try {
            destinationAuthKey = JceEncryption.encrypt(destinationAuthKey);
        } catch (UnsupportedEncodingException e) {
            logger.error("Failed to encrypt destinationAuthKey for async replication config" +
                    " due to UnsupportedEncodingException.");
            logger.debug3(Log.backtrace(e));
            throw new EncryptionFailedException(e.getMessage());
        } catch (GeneralSecurityException e) {
            logger.error("Failed to encrypt destinationAuthKey for async replication config" +
                    " due to GeneralSecurityException.");
            logger.debug3(Log.backtrace(e));
            throw new EncryptionFailedException(e.getMessage());
        }
        isAuthKeyEncrypted = Boolean.TRUE;
    }

    /**
     * Decrypts in place only when the key is marked encrypted; the flag stays TRUE afterwards.
     */
    public void decryptData() throws DecryptionFailedException {
        if (Boolean.TRUE.equals(isAuthKeyEncrypted)) {
            // Decrypted authorization key data
            try {
                destinationAuthKey = JceEncryption.decrypt(destinationAuthKey);
            } catch (GeneralSecurityException e) {
                logger.error("Failed to decrypt destinationAuthKey for async replication config" +
                        " due to GeneralSecurityException.");
                logger.debug3(Log.backtrace(e));
                throw new DecryptionFailedException(e.getMessage());
            } catch (IOException e) {
                logger.error("Failed to decrypt destinationAuthKey for async replication config" +
                        " due to IOException.");
                logger.debug3(Log.backtrace(e));
                throw new DecryptionFailedException(e.getMessage());
            }
        }
    }

}
