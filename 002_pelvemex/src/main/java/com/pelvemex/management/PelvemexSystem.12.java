package com.pelvemex.management;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;
import com.pelvemex.db.SystemConfigValue;
import com.pelvemex.db.transactions.GetSystemConfigValue;
import com.pelvemex.db.transactions.GetVcenterConfig;
import com.pelvemex.ha.HaManager;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.platform.ExecFailedException;
import com.pelvemex.platform.Platform;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.tps.ReportCreationException;
import com.pelvemex.tps.ReportCreator;
import com.pelvemex.tps.ReportReason;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Every public method here turns storage or platform errors into ConfigurationException or
 * OperationFailedException, so callers deal with those two types only.
 */
public class PelvemexSystem {
	private Credentials credentialsProvider = null;
	private static final Logger logger = Logger.getLogger("management");


	public static class ReplicationConfiguration {
		public int localReplicationPort;

		public ReplicationConfiguration() {
		}

		public ReplicationConfiguration(int localReplicationPort) {
			this.localReplicationPort = localReplicationPort;
		}

		/**
		 * Returns true or throws; it never returns false, so an invalid port reaches callers as a
		 * ConfigurationException.
		 */
		public boolean isValid() throws ConfigurationException {
			if (Util.isValidPortNumber(localReplicationPort)) {
				return true;
			} else {
				throw new ConfigurationException(Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED,
						"Invalid port number - " + localReplicationPort + ", the valid range should be 1024 through 32767.");
			}
		}

		@Override
		public String toString() {
			return "ReplicaitonConfiguration [localReplicationPort=" + this.localReplicationPort + "]";
		}
	}

	public static class SyncReplConfiguration {
		public int localSyncReplPort;

		public SyncReplConfiguration() {
		}

		public SyncReplConfiguration(int localSyncReplPort) {
			this.localSyncReplPort = localSyncReplPort;
		}

		/**
		 * Returns true or throws, like ReplicationConfiguration.isValid.
		 */
		public boolean isValid() throws ConfigurationException {
			if (Util.isValidPortNumber(localSyncReplPort)) {
				return true;
			} else {
				throw new ConfigurationException(Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED,
						"Invalid synchronous replication port number - " + localSyncReplPort + ", the valid range should be 1024 through 32767.");
			}
		}

		@Override
		public String toString() {
			return "SyncReplConfiguration{" +
					"localSyncReplPort=" + localSyncReplPort +
					'}';
		}
	}

	public static class ConfigurationException extends LoggedException {
		public ConfigurationException(Log.Message msg, Object... args) {
			super(msg, args);
		}
	}

	/**
	 * Returns true while the first-time setup is still needed. The skip.initial.setup constant
	 * turns the check off and always yields false.
	 */
	public boolean requireFirstTimeConfiguration() throws ConfigurationException {
		final boolean skipInitialSetup = Constants.getAsBoolean("skip.initial.setup");
		if (skipInitialSetup) {
			return false;
		}
		boolean oobCompleted;
		boolean missingSomeEssentialOobSettings;
		try {
			// A missing OOB_COMPLETED value reads as false.
			oobCompleted = (new GetSystemConfigValue(SystemConfigKey.OOB_COMPLETED).execute()).getBooleanNotNull(false);
			//Always check the essential settings
			missingSomeEssentialOobSettings =
					(new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute()).isBlankValue() ||
							(new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_TO).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST).execute()).isNull() ||
							(new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_NETMASK).execute()).isNull();
			// A null TIME_USE_NTP is not counted as missing here. NTP server 1 is required only
			// when NTP use is stored and true.
			SystemConfigValue useNtp = (new GetSystemConfigValue(SystemConfigKey.TIME_USE_NTP).execute());
			if (!useNtp.isNull() && useNtp.getBoolean()) {
				missingSomeEssentialOobSettings |= (new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute()).isNull();
			}
			// This repairs the state where every essential setting is stored but the completion
			// flag was never written. It marks setup done and records uptime, so later calls take
			// the normal path.
			if (!oobCompleted && !missingSomeEssentialOobSettings) {
				logger.debug("Something un-expected may have happened while saving OOB: oobCompleted=" + oobCompleted +
						", missingSomeEssentialOobSettings=" + missingSomeEssentialOobSettings);
				/*OOB may not have been marked done properly although all essential settings are present, so mark it done now*/
				setOobCompleted(true);
				persistPelvemexApplianceUpTimeInGlobalVars();
				oobCompleted = true;
			}
		} catch (PersistenceException e) {
			throw new ConfigurationException(Log.Message.OOTB_CHECK_SYSTEM_CONFIGURATION_FAILED, e.getMessage());
		}
		// A completed flag does not hide settings that have gone missing since: either condition
		// keeps setup required.
		return missingSomeEssentialOobSettings || !oobCompleted;
	}

	/*
	 * Marks the OOB complete once all mandatory settings are present
	 */
	public void setOOBOnCompletionOfEssentialSettings() throws ConfigurationException {
		try {
			// Does nothing once OOB is complete, so repeat calls are cheap and never write uptime
			// again.
			if (!getOobCompleted()) {
				SystemConfigValue useNtp = (new GetSystemConfigValue(SystemConfigKey.TIME_USE_NTP).execute());
				boolean isAnyMandatoryValueNullForOOB = false;

				// Each check runs on its own and does not stop early, so every missing setting
				// gets its own debug line.
				if ((new GetSystemConfigValue(SystemConfigKey.PRIMARY_DNS).execute()).isNull()) { //Primary DNS
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Primary DNS"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.TIME_TIMEZONE).execute()).isNull()) { //Timezone
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Timezone"));
				}
				if (useNtp.isNull()) { //Use NTP
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Use NTP"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_TO).execute()).isNull()) { //Alerts - Email To
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Alerts - Email To"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.ALERTS_EMAIL_SMTP_HOST).execute()).isNull()) { //Alerts - Email SMTP Host
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Alerts - Email SMTP Host"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.DATASTORE_ADMIN_NETMASK).execute()).isNull()) { //Datastore Admin Netmask
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Datastore Admin Netmask"));
				}
				if ((new GetSystemConfigValue(SystemConfigKey.PHONE_HOME_OPT_IN).execute()).isNull()) { //Phone home opt-in
					isAnyMandatoryValueNullForOOB = true;
					logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "Phone home opt-in"));
				}
				if (!useNtp.isNull() && useNtp.getBoolean()) {
					if ((new GetSystemConfigValue(SystemConfigKey.TIME_NTP_SERVER_1).execute()).isNull()) { //NTP Server 1
						isAnyMandatoryValueNullForOOB = true;
						logger.debug(com.pelvemex.util.Log.log(Log.Message.UI_OOB_MISSING_MANDAORY_SETTING, "NTP Server 1"));
					}
				}

				// Uptime is stored in the same step as the completion flag, matching the repair
				// path in requireFirstTimeConfiguration.
				if (!isAnyMandatoryValueNullForOOB) {
					setOobCompleted(true);
					persistPelvemexApplianceUpTimeInGlobalVars();
				}
			}
		} catch (PersistenceException e) {
			throw new ConfigurationException(Log.Message.OOTB_CHECK_SYSTEM_CONFIGURATION_FAILED, e.getMessage());
		}
	}

	/*
	 * Checks whether at least one data IP is configured
	 */
	public boolean isDataIpConfigured() throws ConfigurationException {
		boolean isDataIpConfigured = false;
		try {
			List<ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp>> allIpsList = this.getAllIps310();
			// Index 1 of getAllIps310 holds the data IPs. A shorter list, a null entry or only
			// blank addresses give false.
			if (CollectionUtils.isNotEmpty(allIpsList) && allIpsList.size() >= 2 && allIpsList.get(1) != null) {
				ArrayList<com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp> dataIPs = allIpsList.get(1); // list of data IPs
				if ((dataIPs != null) && (dataIPs.size() > 0)) {
					for (com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceIp dataIp : dataIPs) {
						if (StringUtils.isNotBlank(dataIp.getIp())) {
							isDataIpConfigured = true;
							break;
						}
					}
				}
			}
		} catch (com.pelvemex.api.rest.v310.dto.PelvemexException te) {
			throw new ConfigurationException(Log.Message.OOTB_CHECK_SYSTEM_CONFIGURATION_FAILED, te.getMessage());
		}
		return isDataIpConfigured;
	}

	public void finishedConfigurationWizard() {
		Log.log(Log.Message.OOTB_FINISHED);
		try {
			// A report failure is only logged, so finishing the wizard never fails on it.
			ReportCreator.createTPSReport(ReportReason.NIGHTLY);
		} catch (ReportCreationException e) {
			Log.log(Log.Message.OOTB_SEND_PHONE_HOME_FAILED, e.getMessage());
		}
	}

	public void rebootAppliance() throws OperationFailedException {
		// The shutting-down flag is set before anything else and cleared only on the fake path or
		// on failure. On success it stays set while the appliance goes down.
		setVmStoreIsShuttingDown(true);
		// The fake path waits 5 seconds to look like a real reboot.
		if (FakeStub.FAKE_REBOOT_APPLIANCE || FakeStub.FAKE_ALL) {
			try {
				Thread.currentThread().sleep(5000);
			} catch (Exception e) {
				//do nothing
			}
			setVmStoreIsShuttingDown(false);
			return;
		} else {
			// The platform lock is released in finally, whether or not the reboot call throws.
			Platform.acquireLock();
			try {
				Log.log(Log.Message.USER_ACTION_REBOOT_DATASTORE, credentialsProvider.getUsername());
				Platform.get().rebootAppliance();
			} catch (Exception e) {
				setVmStoreIsShuttingDown(false);
				throw OperationFailedException.createInstance("rebootAppliance", Log.Message.UI_REBOOT_FAILED, e.getMessage());
			} finally {
				Platform.releaseLock();
			}
		}
	}

	public void shutdownAppliance() throws OperationFailedException {
		setVmStoreIsShuttingDown(true);
		if (FakeStub.FAKE_SHUTDOWN_APPLIANCE || FakeStub.FAKE_ALL) {
			try {
				Thread.currentThread().sleep(5000);
			} catch (Exception e) {
				//do nothing
			}
			setVmStoreIsShuttingDown(false);
			return;
		} else {
			try {
				// Unlike rebootAppliance, the user action is logged before the lock is taken. The
				// inner finally releases the lock before the outer catch clears the flag.
				Log.log(Log.Message.USER_ACTION_SHUTDOWN_DATASTORE, credentialsProvider.getUsername());
				Platform.acquireLock();
				try {
					Platform.get().shutdownAppliance();
				} finally {
					Platform.releaseLock();
				}
				return;
			} catch (Exception e) {
				setVmStoreIsShuttingDown(false);
				throw OperationFailedException.createInstance("shutdownAppliance", Log.Message.UI_SHUTDOWN_FAILED, e.getMessage());
			}
		}
	}

	/**
	 * Returns false when the stored port already matches, skipping firewall, replication, database
	 * and HA work. Returns true after a change.
	 */
	public boolean setReplicationConfiguration(ReplicationConfiguration config) throws ConfigurationException {
		if (!config.isValid()) {
			logger.error("CONFIGURATION setReplicationConfiguration: END config is not valid");
			LogThrottler.logEveryTenMins(Log.Message.INVALID_REPLICATION_CONFIGURATION, config);
			assert false : "Encountered invalid replication configuration - " + config;
			return false;
		}
		try {
			if (systemConfigEquals(SystemConfigKey.REPLICATION_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localReplicationPort))) {
				return false;
			}
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED, e.getMessage());
		}
		// Order matters: firewall, then replication service on the primary only, then the
		// database. The stored port is written last, so if an earlier step fails the old value
		// stays. The next call then sees a difference and tries every step again.
		logger.debug("CONFIGURATION setReplicationConfiguration: START config:" + config);
		Platform.acquireLock();
		try {
			logger.debug("CONFIGURATION setReplicationConfiguration: update fire wall");
			Platform.get().setLocalReplicationPort(config.localReplicationPort);
		} catch (ExecFailedException e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_REPLICATION_PORT_EXEC_EXCEPTION, e.toString());
		} finally {
			Platform.releaseLock();
		}
		if (HaManager.isPrimary()) {
			logger.debug("CONFIGURATION setReplicationConfiguration: update file system");
			try {
				ReplManager.getInstance().setServerPortNumber(config.localReplicationPort);
			}
			catch (Exception e) {
				LogThrottler.logInfo(logger, "setReplicationConfiguration",
						Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
				throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_REPLICATION_PORT_EXEC_EXCEPTION, e.toString());
			}
		}

		try {
			logger.debug("CONFIGURATION setReplicationConfiguration: store to db");
			changeSystemConfig(SystemConfigKey.REPLICATION_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localReplicationPort));
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_SET_REPLICATION_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_REPLICATION_PORT_EXEC_EXCEPTION, e.toString());
		}
		// An HA peer push failure is only logged. The local change stands and the method still
		// returns true.
		try {
			HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
		}
		catch (Exception e) {
			LogThrottler.logInfo(logger, "setReplicationConfiguration",
					Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
		}
		logger.debug("CONFIGURATION setReplicationConfiguration: END");
		return true;
	}

	/**
	 * Same steps and order as setReplicationConfiguration, applied to the synchronous replication
	 * port.
	 */
	public boolean setSyncReplConfiguration(SyncReplConfiguration config) throws ConfigurationException {
		if (!config.isValid()) {
			logger.error("CONFIGURATION setSyncReplConfiguration: END config is not valid");
			LogThrottler.logEveryTenMins(Log.Message.INVALID_SYNCREPL_CONFIGURATION, config);
			assert false : "Encountered invalid synchronous replication configuration - " + config;
			return false;
		}
		try {
			if (systemConfigEquals(SystemConfigKey.SYNC_REPL_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localSyncReplPort))) {
				return false;
			}
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED, e.getMessage());
		}
		logger.debug("CONFIGURATION setSyncReplConfiguration: START config:" + config);
		Platform.acquireLock();
		try {
			logger.debug("CONFIGURATION setSyncReplConfiguration: update fire wall");
			Platform.get().setLocalSyncReplPort(config.localSyncReplPort);
		} catch (ExecFailedException e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_SYNC_REPL_PORT_EXEC_EXCEPTION, e.toString());
		} finally {
			Platform.releaseLock();
		}
		if (HaManager.isPrimary()) {
			logger.debug("CONFIGURATION setSyncReplConfiguration: update file system");
			try {
				ServiceFactory.getSyncReplService().setSyncReplServerPortNumber(config.localSyncReplPort);
			}
			catch (Exception e) {
				LogThrottler.logInfo(logger, "setSyncReplConfiguration",
						Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
				throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_SYNC_REPL_PORT_EXEC_EXCEPTION, e.toString());
			}
		}
		try {
			logger.debug("CONFIGURATION setSyncReplConfiguration: store to db");
			changeSystemConfig(SystemConfigKey.SYNC_REPL_LOCAL_SERVER_PORT,
					new SystemConfigValue(config.localSyncReplPort));
		} catch (PersistenceException e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_SET_SYNCREPL_CONFIGURATION_FAILED.getFormattedMessage(e));
			throw new ConfigurationException(Log.Message.OOTB_SET_LOCAL_SYNC_REPL_PORT_EXEC_EXCEPTION, e.toString());
		}
		try {
			HaManager.get().pushConfigurationChange(new SystemConfiguration(config).toJson());
		}
		catch (Exception e) {
			LogThrottler.logInfo(logger, "setSyncReplConfiguration",
					Log.Message.OOTB_CONFIGURE_HA_PEER_FAILED.getFormattedMessage(e));
		}
		logger.debug("CONFIGURATION setSyncReplConfiguration: END");
		return true;
	}

	/**
	 * Shared by all instances. Reboot and shutdown set it, and callers poll it.
	 */
	private static boolean vmstoreIsShuttingDown = false;
	public static boolean isVmStoreShuttingDown() {
		return vmstoreIsShuttingDown;
	}

	public static void setVmStoreIsShuttingDown(boolean isShuttingDown) {
		vmstoreIsShuttingDown = isShuttingDown;
	}

	protected boolean isDualDb() {
		return Platform.get().isDualDb();
	}

	/**
	 * Returns the num lowest ids in 0..999 not used by a stored vCenter config. Example: used ids
	 * {0, 2} and num 3 give [1, 3, 4]. If the range runs out, the list is shorter than num. The
	 * bounds are checked only when assertions are enabled.
	 */
	protected List<Integer> getAvailableHypervisorConfigIds(int num) throws PersistenceException {
		assert(num > 0) : "num should be bigger than zero";
		assert(num < 1000) : "num should be smaller than 1000";

		List<Integer> availableIds = new ArrayList<>(num);

		Set<Integer> occupiedIds = Sets.newHashSet();
		List<VcenterConfigSo> existingConfigs = new GetVcenterConfig().execute();
		for(VcenterConfigSo config : existingConfigs) {
			occupiedIds.add(config.id);
		}

		int id = 0;
		while (availableIds.size() != num && id < 1000) {
			if (!occupiedIds.contains(id)) {
				availableIds.add(id);
			}
			id++;
		}
		return availableIds;
	}

	/**
	 * Wraps a list under the field listOfObjects for JSON output. It keeps the given list
	 * reference, not a copy.
	 */
	static public class ComplexObjectForJson<T> {
		public List<T> listOfObjects;
		public ComplexObjectForJson(List<T> myObjectList) {
			listOfObjects = myObjectList;
		}
	}

	/**
	 * Delegates to HaManager so tests can override the primary check.
	 */
	@VisibleForTesting
	boolean isPrimary() {
		return HaManager.isPrimary();
	}
}
