/*
 * Persists a generic service group: its membership rule type, its capability manager type, the
 * persisted rule, a list of capabilities, a tag and a name/description change timestamp, on top of
 * the base service-group fields. encryptData and decryptData rewrite, in place, the auth keys held
 * in every SYNC_REPL capability's config: the local vmstore's key, each other vmstore's key and
 * the quorum server's key. encryptData sets isAuthKeyEncrypted to TRUE once it finishes.
 * decryptData acts only when that flag is TRUE, so a record that was never encrypted is left as it
 * is.
 */
package com.pelvemex.svg.persist;

import com.pelvemex.db.DecryptionFailedException;
import com.pelvemex.db.EncryptionFailedException;
import com.pelvemex.svg.manager.capability.ServiceGroupCapabilityManager;
import com.pelvemex.svg.manager.rules.ServiceGroupRules;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.persist.config.PersistedCapability;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.svg.persist.rules.PersistedServiceGroupRule;
import com.pelvemex.util.Log;
import com.pelvemex.util.PelvemexDebugLogger;
import com.pelvemex.util.crypt.JceEncryption;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;

public class PersistedGenericServiceGroup extends PersistedServiceGroup {

	private ServiceGroupRules.ServiceGroupMembershipManagerType ruleType;
	private ServiceGroupCapabilityManager.CapabilityManagerType capabilityManagerType;
	private PersistedServiceGroupRule rule;
	/**
	 * Package-private list whose SYNC_REPL entries have their nested auth keys overwritten by
	 * encryptData and decryptData.
	 */
	List<PersistedCapability> capabilities;

        private static PelvemexDebugLogger logger = PelvemexDebugLogger.getLogger("persist");
        /**
         * A Boolean rather than a boolean. Both null and FALSE make decryptData skip all work; it
         * becomes TRUE only when encryptData returns normally.
         */
        private Boolean isAuthKeyEncrypted = null;

	protected String tag;


	public PersistedGenericServiceGroup(ServiceGroup group,
                                      ServiceGroupRules.ServiceGroupMembershipManagerType ruleType,
                                      ServiceGroupCapabilityManager.CapabilityManagerType capabilityManagerType,
                                      PersistedServiceGroupRule rule,
                                      List<PersistedCapability> capabilities,
                                      String tag,
                                      long lastNameDescriptionChangeTimestamp) {
		super(group);
		this.ruleType = ruleType;
		this.capabilityManagerType = capabilityManagerType;
		this.rule = rule;
		this.capabilities = capabilities;
		this.tag = tag;
		// This field is declared in the base class and is assigned only after super(group) has
		// run.
		this.lastNameDescriptionChangeTimestamp = lastNameDescriptionChangeTimestamp;
	}

	public ServiceGroupRules.ServiceGroupMembershipManagerType getRuleType() {
		return ruleType;
	}

	public void setRuleType(ServiceGroupRules.ServiceGroupMembershipManagerType ruleType) {
		this.ruleType = ruleType;
	}

	public ServiceGroupCapabilityManager.CapabilityManagerType getCapabilityManagerType() {
		return capabilityManagerType;
	}

	public void setCapabilityManagerType(ServiceGroupCapabilityManager.CapabilityManagerType capabilityManagerType) {
		this.capabilityManagerType = capabilityManagerType;
	}

	public PersistedServiceGroupRule getRule() {
		return rule;
	}

	public void setRule(PersistedServiceGroupRule rule) {
		this.rule = rule;
	}

	public List<PersistedCapability> getCapabilities() {
		return capabilities;
	}

	public void setCapabilities(List<PersistedCapability> capabilities) {
		this.capabilities = capabilities;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

        /**
         * Expects plaintext keys and does not look at isAuthKeyEncrypted, so each call encrypts
         * whatever keys are currently stored. A null or empty capability list skips the loop but
         * still marks the record as encrypted.
         */
        public void encryptData() throws EncryptionFailedException {
            // Encrypt the auth keys of sync-repl service groups.
            if (CollectionUtils.isNotEmpty(capabilities)) {
                try {
                    for (PersistedCapability capability : capabilities) {
                        // Null entries and non-SYNC_REPL capabilities are skipped. For SYNC_REPL
                        // the config is cast to PersistedSyncReplConfig, and any other config type
                        // would throw ClassCastException.
                        if (capability != null && (capability.getType() == ServiceGroupCapabilityType.SYNC_REPL)) {
                            PersistedSyncReplConfig syncReplConfig = (PersistedSyncReplConfig)capability.getConfig();
                            if (syncReplConfig != null) {
                                PersistedSyncReplVmStoreInfo thisVmstoreInfo = syncReplConfig.getThisVmStoreInfo();
                                if (thisVmstoreInfo != null) {
                                    // The encrypted value replaces the plaintext key on the same
                                    // object, so the plaintext is gone unless decryptData runs
                                    // later.
                                    thisVmstoreInfo.setAuthKey(JceEncryption.encrypt(thisVmstoreInfo.getAuthKey()));
                                }
                                List<PersistedSyncReplVmStoreInfo> otherVmstoreInfos = syncReplConfig.getOtherVmStoresInfo();
                                if (CollectionUtils.isNotEmpty(otherVmstoreInfos)) {
                                    // The list itself is null-checked, but its elements are not,
                                    // so each element must be non-null.
                                    for (PersistedSyncReplVmStoreInfo otherVmstoreInfo : otherVmstoreInfos) {
                                        otherVmstoreInfo.setAuthKey(JceEncryption.encrypt(otherVmstoreInfo.getAuthKey()));
                                    }
                                }
                                PersistedQuorumServerInfo quorumServerInfo = syncReplConfig.getQuorumServerInfo();
                                if (quorumServerInfo != null) {
                                    quorumServerInfo.setAuthKey(JceEncryption.encrypt(quorumServerInfo.getAuthKey()));
                                }
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    logger.error("Failed to encrypt auth key for sync repl service group due to UnsupportedEncodingException.", e);
                    throw new EncryptionFailedException(e.getMessage());
                }
                catch (GeneralSecurityException e) {
                    logger.error("Failed to encrypt auth key for sync repl service group due to GeneralSecurityException.", e);
                    throw new EncryptionFailedException(e.getMessage());
                }
            }
            isAuthKeyEncrypted = Boolean.TRUE;
        }

        /**
         * The mirror of encryptData: it walks the same SYNC_REPL capabilities and the same three
         * kinds of key, replacing each with its decrypted value.
         */
        public void decryptData() throws DecryptionFailedException {
            // Only decrypt auth keys that were encrypted by encryptData().
            if (Boolean.TRUE.equals(isAuthKeyEncrypted)) {

                if (CollectionUtils.isNotEmpty(capabilities)) {
                    try {
                        for (PersistedCapability capability : capabilities) {
                            if (capability != null && (capability.getType() == ServiceGroupCapabilityType.SYNC_REPL)) {
                                PersistedSyncReplConfig syncReplConfig = (PersistedSyncReplConfig)capability.getConfig();
                                if (syncReplConfig != null) {
                                    PersistedSyncReplVmStoreInfo thisVmstoreInfo = syncReplConfig.getThisVmStoreInfo();
                                    if (thisVmstoreInfo != null) {
                                        thisVmstoreInfo.setAuthKey(JceEncryption.decrypt(thisVmstoreInfo.getAuthKey()));
                                    }
                                    List<PersistedSyncReplVmStoreInfo> otherVmstoreInfos = syncReplConfig.getOtherVmStoresInfo();
                                    if (CollectionUtils.isNotEmpty(otherVmstoreInfos)) {
                                        for (PersistedSyncReplVmStoreInfo otherVmstoreInfo : otherVmstoreInfos) {
                                            otherVmstoreInfo.setAuthKey(JceEncryption.decrypt(otherVmstoreInfo.getAuthKey()));
                                        }
                                    }
                                    PersistedQuorumServerInfo quorumServerInfo = syncReplConfig.getQuorumServerInfo();
                                    if (quorumServerInfo != null) {
                                        quorumServerInfo.setAuthKey(JceEncryption.decrypt(quorumServerInfo.getAuthKey()));
                                    }
                                }
                            }
                        }
                    } catch (GeneralSecurityException e) {
                        logger.error("Failed to decrypt auth key for sync repl service group due to GeneralSecurityException.");
                        logger.debug3(Log.backtrace(e));
                        throw new DecryptionFailedException(e.getMessage());
                    }
                    catch (IOException e) {
                        logger.error("Failed to decrypt auth key for sync repl service group due to IOException.");
                        logger.debug3(Log.backtrace(e));
                        throw new DecryptionFailedException(e.getMessage());
                    }
                }
            }
        }
}
