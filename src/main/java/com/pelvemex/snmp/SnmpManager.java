/*
 * Keeps the SNMP agent configuration, SNMPv3 users and trap targets in in-memory caches backed by
 * the persistence service, and pushes changes to the running agent. One shared instance registers
 * the three record types with persistence, subscribes to HA_BECOME_PRIMARY and starts the agent
 * under the platform lock. The load methods refill the caches on server start or when the node
 * becomes primary. Update and delete methods skip unchanged input, write to persistence, adjust
 * the cache and start a background thread. That thread either restarts the agent (for trap
 * targets) or asks it over Thrift to reload one configuration type, retrying on failure.
 */
package com.pelvemex.snmp;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventSelector;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.client.SnmpAgentServiceFactory;
import com.pelvemex.ipc.generated.SnmpConfigurationType;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.persist.Updatable;
import com.pelvemex.platform.Platform;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.transport.TTransportException;

public class SnmpManager implements ManagementService, EventSubscriber {

	public static final String SERVICE_NAME = "SnmpManager";

	private static final Logger logger = Logger.getLogger("management");

	// limits as required by persistence service
	public static final long SNMPCONFIG_COMPACT_LIMIT = 64 * 1024;
	/**
	 * Both limits go unchanged to the persistence service for each of the three registered record
	 * types; the compact limit works out to 64 * 1024 = 65536.
	 */
	public static final int SNMPCONFIG_FILES_LIMIT = 2;

	/**
	 * Stays null until loadSnmpConfiguration succeeds or creates a default;
	 * updateSnmpConfiguration dereferences it, so a load must come first.
	 */
	protected SnmpConfiguration snmpConfiguration = null;

	/**
	 * Keyed by username and rebuilt from scratch by loadSnmpUsers.
	 */
	protected Map<String, SnmpV3User> users = new HashMap<>();
	/**
	 * Keyed by trap target id and rebuilt from scratch by loadSnmpTrapTargets.
	 */
	protected Map<String, TrapTarget> trapTargets = new HashMap<>();
	protected static SnmpManager instance;

	/**
	 * The first call runs the constructor, so persistence registration, the event subscription and
	 * the agent start all happen on first use.
	 */
	public static synchronized SnmpManager getInstance() {
		if (instance == null) {
			instance = new SnmpManager();
		}
		return instance;
	}

	/**
	 * Every persistence call in this class goes through this accessor.
	 */
	protected PersistenceService getPersistenceService() {
		return PersistenceService.getInstance();
	}
	protected EventService getEventService() {
		return EventService.getInstance();
	}

	private SnmpManager() {
		final PersistenceService persistence = getPersistenceService();
		// Registration comes before any read or write of these types, which later happen only
		// through this instance.
		persistence.register(SnmpConfiguration.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
		persistence.register(SnmpV3User.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);
		persistence.register(TrapTarget.class, SNMPCONFIG_COMPACT_LIMIT, SNMPCONFIG_FILES_LIMIT);

		// Only HA_BECOME_PRIMARY is selected; accept reloads all caches when it arrives.
		final EventSelector filter = new EventSelector();
		filter.select(EventType.HA_BECOME_PRIMARY);
		getEventService().subscribe(this, filter, null);

		// The agent is started while holding the platform lock, and the lock is released in
		// finally. Any Throwable is logged and swallowed, so the instance is still created even if
		// the agent fails to start.
		Platform.acquireLock();
		try {
			Platform.get().startSnmp();
		} catch (Throwable e) {
			Log.log(Log.Message.SNMP_AGENT_START_FAILED, Util.toString(e), Log.backtrace(e));
		} finally {
			Platform.releaseLock();
		}
	}

	/**
	 * Returns the object handed back by the persistence write rather than the argument.
	 */
	public SnmpConfiguration persistConfig(SnmpConfiguration config) throws IOException {
		return (SnmpConfiguration) getPersistenceService().write(SnmpConfiguration.class, config);
	}

	/**
	 * The cache is cleared before reading, so an IOException leaves it empty rather than stale.
	 */
	public void loadSnmpUsers() {
		logger.debug("loading SNMP users ...");

		this.users.clear();
		try {
			List<Updatable> list = getPersistenceService().read(SnmpV3User.class);
            // If two records share a username, the later one in the list replaces the earlier one
            // in the map.
            if (!list.isEmpty()) {
            	SnmpV3User user;
            	for (Updatable u : list) {
            		user = (SnmpV3User)u;
            		this.users.put(user.getUsername(), user);
            	}
            }
		} catch (IOException e) {
			Log.log(Log.Message.SNMP_READCONFIG_ERROR, "SnmpV3User. Error: " + e.toString(), Log.backtrace(e));
			// let go and use just default configuration
		}
	}

	/**
	 * As with users, the cache is cleared first and stays empty if reading fails.
	 */
	public void loadSnmpTrapTargets() {
		logger.debug("loading SNMP trap targets ...");

		this.trapTargets.clear();
		try {
			List<Updatable> list = getPersistenceService().read(TrapTarget.class);
			for (Updatable u : list) {
				TrapTarget target = (TrapTarget)u;
				this.trapTargets.put(target.getId(), target);
			}
		} catch (IOException e) {
			Log.log(Log.Message.SNMP_READCONFIG_ERROR, "TrapTarget. Error: " + e.toString(), Log.backtrace(e));
			// let go and use just default configuration
		}
	}

	/**
	 * On IOException the field keeps its previous value, which is null on the first load. If only
	 * persistConfig fails, the field still holds the new, unsaved default assigned just before.
	 */
	public void loadSnmpConfiguration() {
		logger.debug("loading SNMP configuration ...");
		final PersistenceService persistence = getPersistenceService();
		List<Updatable> list = null;
		try {
			list = persistence.read(SnmpConfiguration.class);
			// A null or empty list triggers a default record, which is persisted at once;
			// otherwise the first stored record is used and any others are ignored.
			if (list == null || list.isEmpty()) {
				// no configuration exists - use default one
				this.snmpConfiguration = new SnmpConfiguration();
				this.snmpConfiguration = persistConfig(this.snmpConfiguration);
			} else {
				this.snmpConfiguration = (SnmpConfiguration)list.get(0);
			}
		} catch (IOException e) {
			Log.log(Log.Message.SNMP_PERSISTCONFIG_ERROR, "SnmpConfiguration. Error: " + e.toString(), Log.backtrace(e));
			// let go and use just default configuration
		}
	}

	public SnmpConfiguration getSnmpConfiguration() {
		return this.snmpConfiguration;
	}

	/**
	 * An unchanged username ends the call before any write or notification; both the cached
	 * configuration and its username must be non-null here.
	 */
	public void updateSnmpConfiguration(SnmpConfiguration config) throws PelvemexException {
		// update persistence
		if (config.getUsername().equals(this.snmpConfiguration.getUsername())) {
			return;
		}

		// Reloading from storage first means only the username is changed on top of the stored
		// record.
		try {
			// refresh snmpConfiguration cache
			loadSnmpConfiguration();
			// don't change other fields except username
			this.snmpConfiguration.setUsername(config.getUsername());
			this.snmpConfiguration = (SnmpConfiguration)
					getPersistenceService().write(SnmpConfiguration.class, this.snmpConfiguration);
			// notify the change to other subscribers
			notifyConfigurationChanged(SnmpConfigurationType.AGENT_CONFIGURATION, this.snmpConfiguration);
		} catch (IOException e) {
			Log.log(Log.Message.SNMP_PERSISTCONFIG_ERROR, "SnmpConfiguration. Error: " + e.toString(), Log.backtrace(e));
			// Only I/O failures reach the caller; other exceptions, such as failing to start the
			// notification thread, are just logged.
			throw new PelvemexException("Error persisting SNMP configuration. " + e.toString());
		} catch (Exception e) {
			Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "SNMP configuration", config.toString(), e.toString());
		}
	}

	/**
	 * A null or empty name returns null without a map lookup.
	 */
	public SnmpV3User getSnmpUser(String username) {
		if (StringUtils.isEmpty(username)) {
			return null;
		}
		return this.users.get(username);
	}

	/**
	 * The result is the map's live values view, so later loads and updates show through it.
	 */
	public Collection<SnmpV3User> getSnmpUsers() {
		return this.users.values();
	}

	/**
	 * An entry equal to the cached one is not written. For an existing username, the stored id is
	 * copied so the written object carries the record's id.
	 */
	public void updateSnmpUser(SnmpV3User user) throws PelvemexException {
		try {
			// add new user or update existing user
			SnmpV3User srcUser = this.users.get(user.getUsername());
			if (srcUser != null) {
				if (srcUser.equals(user)) {
					// no changes so don't save
					return;
				}

				// copy id to the new object
				user.setId(srcUser.getId());
			}
			user = (SnmpV3User) getPersistenceService().write(SnmpV3User.class, user);
			// A null result from the write leaves the cache unchanged and sends no notification.
			if (user != null) {
				// cache updated user
				this.users.put(user.getUsername(), user);
				// notify the change to other subscribers
				notifyConfigurationChanged(SnmpConfigurationType.USER_PROFILE, user);
			}
		} catch (IOException e) {
			Log.log(Log.Message.SNMP_PERSISTCONFIG_ERROR, "TrapTarget. Error: " + e.toString(), Log.backtrace(e));
			throw new PelvemexException("Error persisting SNMP user " + user.getUsername() + ": " + e.toString());
		} catch (Exception e) {
			Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "SNMP user configuration", user.toString(), e.toString());
		}
	}

	/**
	 * Unknown usernames return silently, with nothing written.
	 */
	public void deleteSnmpUser(String username) throws PelvemexException {
		SnmpV3User user = this.users.get(username);
		if (user == null) {
			return;
		}

		try {
			logger.debug("Deleting SNMP user " + username);
			// Deletion is a write with the deleted flag set to 1. If the write throws, the flag is
			// set back to 0 so the object still in the cache matches storage.
			user.setDeleted((byte)1);
			getPersistenceService().write(SnmpV3User.class, user);
			// The entry leaves the cache only after the write succeeds, and the notification
			// carries no configuration object.
			user = this.users.remove(username);
			if (user == null) {
				logger.debug("User " + username + " not found.");
			} else {
				// notify the change to other subscribers
				notifyConfigurationChanged(SnmpConfigurationType.USER_PROFILE, null);
			}
		} catch (IOException e) {
			if (user != null) {
				// set deleted to 0 - original state
				user.setDeleted((byte)0);
			}
			Log.log(Log.Message.SNMP_PERSISTCONFIG_ERROR, "TrapTarget. Error: " + e.toString(), Log.backtrace(e));
			throw new PelvemexException("Error persisting SNMP user " + username + ": " + e.toString());
		} catch (Exception e) {
			String userInfoStr = null;
			if (user != null) {
				userInfoStr = user.toString();
			}
			Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "SNMP user configuration", userInfoStr, e.toString());
		}
	}

	public TrapTarget getTrapTarget(String targetId) {
		if (StringUtils.isEmpty(targetId)) {
			return null;
		}
		return this.trapTargets.get(targetId);
	}

	/**
	 * A target with a null or empty id never matches a cached entry, so it is always written. For
	 * example, a new target with no id gives src == null and goes straight to persistence.
	 */
	public void updateTrapTarget(TrapTarget trapTarget) throws PelvemexException {
		TrapTarget src = getTrapTarget(trapTarget.getId());
		if (src != null && src.equals(trapTarget)) {
			// nothing changed
			return;
		}
		try {
			logger.debug("Persisting " + trapTarget.toString());
			trapTarget = (TrapTarget) getPersistenceService().write(TrapTarget.class, trapTarget);
			// A null result from the write ends the call without caching or notifying.
			if (trapTarget == null) {
				return;
			}
			
			// cache updated trap target
			this.trapTargets.put(trapTarget.getId(), trapTarget);
			// notify the change to other subscribers
			notifyConfigurationChanged(SnmpConfigurationType.SNMP_TRAP_TARGET, trapTarget);
		} catch (IOException e) {
			Log.log(Log.Message.SNMP_PERSISTCONFIG_ERROR, "TrapTarget. Error: " + e.toString(), Log.backtrace(e));
			throw new PelvemexException("Error persisting SNMP trap target " + trapTarget.getHost() + ": " + e.toString());
		} catch (Exception e) {
			Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "SNMP trap target configuration", trapTarget.toString(), e.toString());
		}
	}

	public void deleteSnmpTrapTarget(String id) throws PelvemexException {
		TrapTarget target = getTrapTarget(id);
		if (target == null) {
			return;
		}

		// The flag is set before the write and reset to 0 if the write fails, leaving the cached
		// target unchanged.
		target.setDeleted((byte)1);
		logger.debug("Deleting " + target.toString());
		try {
			getPersistenceService().write(TrapTarget.class, target);
			this.trapTargets.remove(id);
			// notify the change to other subscribers
			notifyConfigurationChanged(SnmpConfigurationType.SNMP_TRAP_TARGET, null);
		} catch (IOException e) {
			target.setDeleted((byte)0);
			Log.log(Log.Message.SNMP_PERSISTCONFIG_ERROR, "TrapTarget. Error: " + e.toString(), Log.backtrace(e));
			throw new PelvemexException("Error persisting SNMP trap target " + target.getHost() + ": " + e.toString());
		} catch (Exception e) {
			Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, "SNMP trap target configuration", target.toString(), e.toString());
		}
	}

	public Collection<TrapTarget> getTrapTargets() {
		return this.trapTargets.values();
	}

	/**
	 * The caller returns at once; agent failures are only logged by the thread, never thrown back.
	 */
	public void notifyConfigurationChanged(SnmpConfigurationType type, Object config) {
		// Call thrift "reloadConfiguration" on a separate thread
		Thread thread = new NotificationChangedThread(type, config, 500);
		thread.start();
	}

	class NotificationChangedThread extends Thread {
		protected SnmpConfigurationType configType;
		protected Object configuration;
		protected long delay = 500;

		NotificationChangedThread(SnmpConfigurationType type, Object config, long delay) {
			this.configType = type;
			this.configuration = config;
			this.delay = delay;
		}

		@Override
		public void run() {
			// There are up to four attempts, each after a 500 ms sleep, so up to about two seconds
			// pass before the final error is logged. PelvemexThriftException stops retrying at
			// once. Transport errors, an interrupted sleep and any other exception lead to another
			// attempt.
			int numOfRetry = 4;
			Exception lastException = null;
			for (int i = 0; i < numOfRetry; i++) {
				lastException = null;
				logger.debug("Calling thrift reloadConfiguration(" + this.configType + ") ...");
				try {
					sleep(this.delay);
					// Trap target changes restart the whole agent under the platform lock; every
					// other type is reloaded over Thrift by its configuration type.
					if (this.configType == SnmpConfigurationType.SNMP_TRAP_TARGET) {
						Platform.acquireLock();
						try {
							Platform.get().restartSnmp();
						} finally {
							Platform.releaseLock();
						}
					} else {
						SnmpAgentServiceFactory.getSnmpAgentService().reloadConfiguration(configType);
					}
					// success
					return;
				} catch (PelvemexThriftException e) {
					// don't retry in case of this type of exception
					Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, (this.configuration != null ? this.configuration.toString() : "null"), e.toString());
					return;
				} catch (TTransportException e) {
					logger.debug("Calling thrift reloadConfiguration(" + this.configType + ") failed with exception: " + e.toString());
					lastException = e;
				} catch (Exception e)  {
					lastException = e;
				}
			}
			// print error message, failed after numOfRetry
			Log.log(Log.Message.SNMP_AGENT_CONFIGSYNC_FAILED, (this.configuration != null ? this.configuration.toString() : "null"), (lastException != null ? lastException.toString(): ""));
		}
	}

	/* ************************************************************************
	 * EventSubscriber implementation
	 *************************************************************************/
	@Override
    public void accept(Event event, Object handback) {
        // Any other event type is ignored.
        final EventType type = event.getType();
        if (type == EventType.HA_BECOME_PRIMARY) {
        	logger.debug("Got event HA_BECOME_PRIMARY");
            onServerStart();
        }
    }

	/**
	 * The next getInstance call builds a new manager, which registers with persistence, subscribes
	 * and starts the agent again.
	 */
	public void resetInstance() {
		instance = null;
	}

	/* ************************************************************************
	 * ManagementService implementation
	 *************************************************************************/
	@Override
	public void onServerStart() {
		// Users, agent configuration and trap targets load in that order. Each load handles its
		// own I/O errors, so one failure does not stop the others.
		logger.debug("Start " + SERVICE_NAME + " ...");
		loadSnmpUsers();
		loadSnmpConfiguration();
		loadSnmpTrapTargets();
	}

	@Override
	public void onServerStop() throws Exception {
	}

}
