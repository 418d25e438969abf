/*
 * Serves a single default datastore to the REST layer. It builds its view from the replication
 * manager's global config, the outgoing replication links, NFS access control and a performance
 * slice. Partial updates copy each named property by reflection onto a private subclass whose
 * overridden setters push the change to the replication manager or system configuration. A failure
 * is recorded on that subclass and read back after every property. The broker also assembles
 * performance trend pages, a days-until-full estimate from a regression of usage history, clone
 * destinations, customization specs and the snapshot schedule list.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.broker.DatastoreBroker;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Datastore;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemTrendDataPoint;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetUsageTrend;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.nfsaccess.NFSAccessManager;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.Adapter;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.util.LinearRegression;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

public class DatastoreBrokerImpl
		extends BaseManagedEntityBroker<Datastore>
		implements DatastoreBroker
{
	/**
	 * Shared log4j logger, also handed to LogThrottler so the slow-slope message obeys the
	 * throttle registered below.
	 */
	protected static final Logger logger = Logger.getLogger("management");

	/**
	 * Property name whose value is masked as "****" in the update log instead of being written
	 * out.
	 */
	private static final String PASSPHRASE = "passphrase";
	/**
	 * Throttle key for the slow-slope debug message in estimateDaysTillFull; it must be registered
	 * before first use, which the static block guarantees at class load.
	 */
	private static final String THROTTLED_SLOW_SLOPE_LOGGER_KEY = "throttledSlowSlopeLogger";
	/**
	 * Fixed user name passed to every user-action log call in this class, whichever caller made
	 * the request.
	 */
	private static final String ADMIN_USER = "admin";

	static
	{
		LogThrottler.register(THROTTLED_SLOW_SLOPE_LOGGER_KEY, LogInterval.DAY);
	}

	//
	//    1. Get datastore
	//

	@Override
	public Datastore getManagedEntity(Uuid meUuid)
			throws PelvemexException
	{
		// Delegates, so any uuid other than the default one surfaces here as
		// IllegalArgumentException.
		return getDatastore(meUuid);
	}

	@Override
	public List<Datastore> searchManagedEntities(MultivaluedMap<String, String> queryParameters)
	{
		// Returns whatever searchDatastores returns, which is null, so callers must handle null
		// rather than an empty list.
		return searchDatastores(queryParameters);
	}

	@Override
	public Datastore getDatastore(Uuid dsUuid)
			throws PelvemexException
	{
		Uuid defaultUuid = getDefaultDatastoreUuid();
		// Only the default datastore uuid is accepted. Any other uuid raises an unchecked
		// IllegalArgumentException rather than a PelvemexException.
		if (defaultUuid.equals(dsUuid)) {
			return getDefaultDatastore();
		}
		throw new IllegalArgumentException(
				"Only one datastore - default datastore - is supported at present. Argument Uuid is not of default datastore Uuid type.");
	}

	@Override
	public List<Datastore> searchDatastores(MultivaluedMap<String, String> queryParameters)
	{
		// N/A: just one datastore
		return null;
	}

	@Override
	public Datastore getDefaultDatastore()
			throws PelvemexException
	{
		// A new Datastore is assembled on every call; nothing is cached between calls.
		Datastore ds = new Datastore(getDefaultDatastoreUuid());
		ReplManager rm = ReplManager.getInstance();

		// Get replication properties from the appliance directly
		ds.setIsDataFromAppliance(true);

		// The flag was set true just before, so it stays true only when populateGlobalReplConfig
		// returns normally; any exception takes the fallback below.
		try {
			Adapter.populateGlobalReplConfig(ds.getReplication(), rm.getGlobalConfig());
		}
		catch (Exception e) {
			// If we could not get them from the appliance, use the database
			ds.setIsDataFromAppliance(false);

			// Clear the key as the key could not have been placed in the database
			ds.getReplication().setPassphrase(null);

			Log.log(Log.Message.UI_USING_LOCAL_DATA);
		}

		// Outgoing paths are filled from the link list whether or not the global config read
		// succeeded.
		ds.getReplication().setPathsOutgoing(Adapter.adaptReplLinks(rm.getAllReplLinks()));
		try {
			// Unlike the replication config, NFS access has no fallback: any exception fails the
			// whole call, wrapped with only its text.
			DatastoreNfsAccesses dtoObject = com.pelvemex.nfsaccess.Adapter.adaptToDto(NFSAccessManager.getInstance().getNFSAccessControl());
			ds.setNFSAccesses(dtoObject);
		}
		catch (Exception e) {
			throw new PelvemexException("Error getting nfs access control for datastore:" + e.toString());
		}

		// A failure here propagates, so a datastore is never returned without its stat slice.
		ds.setStat(getDatastorePerfSlice());

		return ds;
	}

	public static Uuid getDefaultDatastoreUuid()
	{
		return Uuid.buildDefaultDatastoreUuid();
	}

	/**
	 * Update the datastore.
	 */
	@Override
	public void updateDatastore(Datastore ds, Set<String> propertiesToBeUpdated)
			throws PelvemexException
	{
		// A null datastore or an empty property set is a silent no-op that logs nothing.
		if (ds == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
			return;
		}

		ReplManager rm = ReplManager.getInstance();

		DatastoreVmsImpl dsImpl = getDefaultVmsImplDatastore(rm);

		ReflectUtils ru = ReflectUtils.getInstance();
		// Property names for which isSetterImplemented returns false abort the loop with a
		// PelvemexException; earlier names stay applied.
		BrokerImplInfo replImplInfo = new BrokerImplInfo(dsImpl);

		ArrayList<String> nameAndValues = new ArrayList<>();

		// The set's iteration order decides which properties are already applied when a later one
		// fails.
		for (String aProperty : propertiesToBeUpdated) {
			if (replImplInfo.isSetterImplemented(aProperty)) {
				ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue(ds, aProperty));
				// The logged value is read again from the incoming object, not from the target it
				// was copied to.
				nameAndValues.add(aProperty + ":" + ru.getFieldValue(ds, aProperty));

				// Setters invoked through reflection cannot throw the checked PelvemexException, so
				// they record it instead and it is read back here. Updating stops at the first
				// failure. Properties applied before it stay applied, and the action is logged
				// only when every property succeeds.
				PelvemexException te = dsImpl.getLastOperationException();
				if (te != null) {
					throw te;
				}
			}
			else {
				throw new PelvemexException("Update of property " + aProperty + " is not supported.");
			}
		}

		// Pairs are joined by Arrays.toString, e.g. names a and b with values 1 and 2 give "[a:1,
		// b:2]".
		Log.log(Log.Message.USER_ACTION_UPDATE_DATASTORE, ADMIN_USER, "default", Arrays.toString(nameAndValues.toArray()));
	}

	@Override
	public DatastoreReplicationPath createReplLink(Datastore ds, DatastoreReplicationPath rl)
			throws PelvemexException
	{
		DatastoreReplicationPath result = null;

		// A null path returns null without creating anything or logging.
		if (rl != null) {
			// A non-null path must carry a non-null throttle, since its fields are read without a
			// check.
			DatastoreReplicationPathThrottle rts = rl.getThrottle();
			// The result is adapted from the link the manager returns, so it holds the stored
			// values rather than a copy of rl.
			DatastoreReplicationPath createdLink = Adapter.adaptReplLink(ReplManager.getInstance().createReplLink(
					rl.getDisplayName(), rl.getSourceIp(), rl.getDestinationIp(), rl.getDestinationPort(),
					rl.getDestinationPassphrase(), rts.getIsEnabled(), rts.getTimeStart(), rts.getTimeEnd(),
					rts.getThroughputThrottledMbps(), rts.getThroughputNonThrottledMbps()));

			result = createdLink;

			Log.log(Log.Message.USER_ACTION_CREATE_REPL_LINK, ADMIN_USER, result.getDisplayName(), result.getSourceIp(),
					result.getDestinationIp());
		}

		return result;
	}

	@Override
	public void updateReplLink(Datastore ds, DatastoreReplicationPath rl, Set<String> propertiesToBeUpdated)
			throws PelvemexException
	{
		// Null path or empty property set is a silent no-op.
		if (rl == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
			return;
		}

		ReplManager rm = ReplManager.getInstance();
		// The target is looked up by rl's id and filled with that link's current values, so each
		// key update sends the unchanged keys as they stand now.
		ReplLinkVmsImpl rlImpl = new ReplLinkVmsImpl(rm, rl.getId());

		ReflectUtils ru = ReflectUtils.getInstance();
		BrokerImplInfo replImplInfo = new BrokerImplInfo(rlImpl);

		ArrayList<String> nameAndValues = new ArrayList<>();

		// Setters apply in sequence against the growing local state: updating source then
		// destination first sends the new source with the old destination, then the new source
		// with the new destination.
		for (String aProperty : propertiesToBeUpdated) {
			if (replImplInfo.isSetterImplemented(aProperty)) {
				ru.setFieldValue(rlImpl, aProperty, ru.getFieldValue(rl, aProperty));
				nameAndValues.add(aProperty + ":" + ru.getFieldValue(rl, aProperty));

				// Reading the exception clears it, so the next property starts with no recorded
				// failure.
				PelvemexException te = rlImpl.getLastOperationException();
				if (te != null) {
					throw te;
				}
			}
			else {
				throw new PelvemexException("Update of property " + aProperty + " is not supported.");
			}
		}

		// Logged fields come from the request object, so fields outside the update set appear as
		// the request carried them.
		Log.log(Log.Message.USER_ACTION_UPDATE_REPLLINK, ADMIN_USER, rl.getDisplayName(), rl.getSourceIp(),
				rl.getDestinationIp());
	}

	@Override
	public void deleteReplLink(Datastore ds, String replLinkId)
			throws PelvemexException
	{
		// A null id does nothing and logs nothing.
		if (replLinkId != null) {
			ReplManager rm = ReplManager.getInstance();
			ReplLink rl = rm.findReplLink(replLinkId);
			rm.removeReplLink(rl.getId());
			Log.log(Log.Message.USER_ACTION_DELETE_REPL_LINK, ADMIN_USER, rl.getLabel(), rl.getSourceIp(),
					rl.getDestinationIp());
		}
	}

	@Override
	public void updateReplicationProperties(Datastore ds, DatastoreReplicationInfo replProps,
			Set<String> propertiesToBeUpdated)
			throws PelvemexException
	{
		// Any null input or empty property set returns without touching the manager.
		if (ds == null || replProps == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
			return;
		}

		ReplManager rm = ReplManager.getInstance();

		// The target starts with the current global config, so each setter sees the other current
		// values.
		DatastoreReplicationPropertiesVmsImpl dsImpl = getDefaultVmsImplDatastoreReplicationProperties(rm);

		ReflectUtils ru = ReflectUtils.getInstance();
		BrokerImplInfo replImplInfo = new BrokerImplInfo(dsImpl);

		ArrayList<String> nameAndValues = new ArrayList<>();

		for (String aProperty : propertiesToBeUpdated) {
			if (replImplInfo.isSetterImplemented(aProperty)) {
				ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue(replProps, aProperty));
				// Only the passphrase is masked; e.g. updating passphrase and port logs
				// "[passphrase:****, port:<n>]".
				if (PASSPHRASE.equals(aProperty)) {
					nameAndValues.add(aProperty + ":" + "****");
				}
				else {
					nameAndValues.add(aProperty + ":" + ru.getFieldValue(replProps, aProperty));
				}

				// Read-and-clear, so each failure is thrown once and stops the remaining
				// properties.
				PelvemexException te = dsImpl.getLastOperationException();
				if (te != null) {
					throw te;
				}
			}
			else {
				throw new PelvemexException("Update of property " + aProperty + " is not supported.");
			}
		}

		Log.log(Log.Message.USER_ACTION_UPDATE_REPLPROPS, ADMIN_USER, "default", Arrays.toString(nameAndValues.toArray()));
	}

	/**
	 * Target object for updateDatastore; it adds a recorded-exception slot read back after each
	 * reflective write.
	 */
	private class DatastoreVmsImpl extends Datastore
	{
		private PelvemexException lastOperationException;

		/**
		 * Returns the recorded exception and resets it to null, so each failure is reported once.
		 */
		private PelvemexException getLastOperationException()
		{
			PelvemexException t = lastOperationException;
			lastOperationException = null;
			return t;
		}
	}

	private DatastoreVmsImpl getDefaultVmsImplDatastore(ReplManager rm)
			throws PelvemexException
	{
		// A new instance on every call; no state carries over between updates.
		return new DatastoreVmsImpl();
	}

	/**
	 * Replication path whose setters push each change to the replication manager.
	 */
	private class ReplLinkVmsImpl extends DatastoreReplicationPath
	{
		/**
		 * A null manager makes every override below only store the value locally.
		 */
		private ReplManager replMgr;
		private PelvemexException lastOperationException;

		private ReplLinkVmsImpl(ReplManager rm, String name)
		{
			// The link's values are copied in before replMgr is assigned, so any overridden setter
			// the adapter calls skips the manager and only stores locally.
			Adapter.adaptReplLink(rm.findReplLink(name), this);
			replMgr = rm;
		}

		/**
		 * Sends the new source with the current destination, port and passphrase; super runs even
		 * when the manager call fails, which is only recorded.
		 */
		@Override
		public void setSourceIp(String lip)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.updateReplLinkKeys(getId(), lip, getDestinationIp(), getDestinationPort(),
							getDestinationPassphrase());
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setSourceIp(lip);
		}

		/**
		 * Same pattern as setSourceIp, with the new destination and the current remaining keys.
		 */
		@Override
		public void setDestinationIp(String rip)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.updateReplLinkKeys(getId(), getSourceIp(), rip, getDestinationPort(),
							getDestinationPassphrase());
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setDestinationIp(rip);
		}

		/**
		 * Same pattern, with the new port and the current remaining keys.
		 */
		@Override
		public void setDestinationPort(int destinationPort)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.updateReplLinkKeys(getId(), getSourceIp(), getDestinationIp(), destinationPort,
							getDestinationPassphrase());
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setDestinationPort(destinationPort);
		}

		/**
		 * The new key goes to the manager with the current source, destination and port.
		 */
		@Override
		public void setDestinationPassphrase(String key)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.updateReplLinkKeys(getId(), getSourceIp(), getDestinationIp(), getDestinationPort(), key);
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setDestinationPassphrase(key);
		}

		/**
		 * Labels use a separate manager call from the key fields, so renaming does not resend
		 * addresses or passphrase.
		 */
		@Override
		public void setDisplayName(String name)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.updateReplLinkLabel(getId(), name);
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setDisplayName(name);
		}

		/**
		 * The DTO throttle is converted by the adapter into the manager's form before sending.
		 */
		@Override
		public void setThrottle(DatastoreReplicationPathThrottle newSchedule)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.updateReplThrottle(getId(), Adapter.adaptReplThrottle(newSchedule));
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setThrottle(newSchedule);
		}

		/**
		 * Pausing goes straight to the manager by link id; the local flag is set regardless of the
		 * outcome.
		 */
		@Override
		public void setIsPaused(boolean isPaused)
		{
			// Update datastore
			if (replMgr != null) {
				try {
					replMgr.pauseReplication(getId(), isPaused);
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setIsPaused(isPaused);
		}

		/**
		 * Read-and-clear, matching the other VmsImpl classes.
		 */
		private PelvemexException getLastOperationException()
		{
			PelvemexException t = lastOperationException;
			lastOperationException = null;
			return t;
		}
	}

	/**
	 * Global replication settings whose setters apply changes to the running system; attached to
	 * the manager only after population.
	 */
	private class DatastoreReplicationPropertiesVmsImpl extends DatastoreReplicationInfo
	{
		private ReplManager replMgr;
		private PelvemexException lastOperationException;

		/**
		 * Called after population so that population itself does not trigger guarded manager
		 * calls.
		 */
		private void setReplManager(ReplManager rm)
		{
			replMgr = rm;
		}

		@Override
		public void setPassphrase(String localAuthKey)
		{
			// Update datastore

			if (replMgr != null) {
				try {
					// Logged only after the manager accepts the key, and with the key masked.
					replMgr.setLocalAuthKey(localAuthKey);
					Log.log(Log.Message.USER_ACTION_UPDATE_REPL_AUTH_KEY, ADMIN_USER, "****");
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}
			super.setPassphrase(localAuthKey);
		}

		@Override
		public void setPort(int serverPortNumber)
		{
			// Unlike the other setters, the port is not guarded by replMgr and goes through a new
			// PelvemexSystem built with system credentials.
			Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
			PelvemexSystem.ReplicationConfiguration config = new PelvemexSystem.ReplicationConfiguration(serverPortNumber);
			try {
				pelvemexSystem.setReplicationConfiguration(config);
				Log.log(Log.Message.USER_ACTION_UPDATE_REPL_LOCAL_LISTENING_PORT, ADMIN_USER, serverPortNumber);
			}
			catch (PelvemexSystem.ConfigurationException e) {
				// Returns early on failure, so the local port keeps its old value, unlike the
				// other setters, which store the new value even after an error.
				this.lastOperationException = new PelvemexException(e);
				return;
			}
			super.setPort(serverPortNumber);
		}

		@Override
		public void setAcceptIncomingTraffic(boolean acceptReplTraffic)
		{
			// Update datastore

			if (replMgr != null) {
				try {
					// The flag is inverted: accepting traffic true becomes pauseIncoming(false).
					replMgr.pauseIncoming(!acceptReplTraffic);

					Log.log(Log.Message.USER_ACTION_PAUSED_INCOMING_REPLICATION, ADMIN_USER);
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setAcceptIncomingTraffic(acceptReplTraffic);
		}

		@Override
		public void setAllowOutgoingTraffic(boolean allowOutgoingTraffic)
		{
			// Update datastore

			if (replMgr != null) {
				try {
					// Also inverted: allowing outgoing traffic true becomes pauseOutgoing(false).
					replMgr.pauseOutgoing(!allowOutgoingTraffic);

					Log.log(Log.Message.USER_ACTION_PAUSED_OUTGOING_REPLICATION, ADMIN_USER);
				}
				catch (PelvemexException e) {
					lastOperationException = e;
				}
			}

			super.setAllowOutgoingTraffic(allowOutgoingTraffic);
		}

		private PelvemexException getLastOperationException()
		{
			PelvemexException t = lastOperationException;
			lastOperationException = null;
			return t;
		}
	}

	private DatastoreReplicationPropertiesVmsImpl getDefaultVmsImplDatastoreReplicationProperties(ReplManager rm)
			throws PelvemexException
	{
		DatastoreReplicationPropertiesVmsImpl dsImpl = new DatastoreReplicationPropertiesVmsImpl();
		Adapter.populateGlobalReplConfig(dsImpl, rm.getGlobalConfig());
		// Attached only now, so any guarded setter called while populateGlobalReplConfig fills the
		// object stores its value without contacting the manager.
		dsImpl.setReplManager(rm);
		return dsImpl;
	}


	@Override
	public DatastoreNfsAccesses getNFSAccessControl() throws PelvemexException
	{
		// Converts the persisted form to the DTO; any exception, runtime ones included, becomes a
		// PelvemexException carrying only its text.
		try {
			com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses nfsAccessControl =
					NFSAccessManager.getInstance().getNFSAccessControl();
			return com.pelvemex.nfsaccess.Adapter.adaptToDto(nfsAccessControl);
		} catch (Exception e) {
			throw new PelvemexException("Problem getting nfs access control:" + e);
		}
	}

	@Override
	public void setNFSAccessControl(DatastoreNfsAccesses nfsAccessControl) throws PelvemexException
	{
		try {
			// Adaptation and persistence share one try, so a failure in either surfaces with the
			// same message.
			com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses persistAccesses = com.pelvemex.nfsaccess.Adapter.adaptToPersist(nfsAccessControl);
			NFSAccessManager.getInstance().persistNFSAccessControls(persistAccesses);
		} catch (Exception e) {
			throw new PelvemexException("Problem Setting nfs access control:" + e);
		}

	}

	@Override
	public List<VirtualMachineCustomizationSpec> getCloneCustomizationSpecs(String vcenterMgrName)
			throws PelvemexException
	{
		// An unknown manager name fails the call instead of returning an empty list.
		VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getMangerByName(vcenterMgrName);
		if (vmm == null) {
			throw new PelvemexException("Problem retrieving vm customization spec.  VM manager '" + vcenterMgrName +
					"' is not available.");
		}

		List<VirtualMachineCustomizationSpec> specs = new ArrayList<>();
		// One DTO per name, in the manager's order, with only the name filled.
		for (String name : vmm.getCustomizationSpecNames()) {
			VirtualMachineCustomizationSpec spec = new VirtualMachineCustomizationSpec();
			spec.setName(name);
			specs.add(spec);
		}

		return specs;
	}

	@Override
	public List<VirtualMachineHostResource> getCloneDestinations(String dsUuid, String vmId)
			throws PelvemexException
	{
		// Results from all real managers go into one list; a missing manager aborts the whole
		// call.
		List<VirtualMachineHostResource> result = new ArrayList<>();

		List<String> managerNames = HypervisorMultiplexor.getInstance().getRealManagerNames();
		for (String managerName : managerNames) {
			VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getMangerByName(managerName);
			if (vmm == null) {
				throw new PelvemexException("Problem retrieving clone destinations.  VM manager '" + managerName +
						"' is not available.");
			}

			List<CloneDest> cloneDestinations = vmm.getCloneDestinations(vmm.managerName());
			VirtualMachineHostResource adaptedPreferredCloneDest = null;

			// use the instance uuid associated with the vm id when determining the preferred placement.
			String vmInstanceId = vmId;
			vmInstanceId = UuidAssociation.getInstance().getAssociatedInstanceUuid(vmId);

			CloneDest preferredDest = vmm.getPreferredCloneDestination(vmInstanceId);
			if (preferredDest != null) {
				adaptedPreferredCloneDest = Adapter.adaptCloneDestination(preferredDest);
				adaptedPreferredCloneDest.setIsPreferred(true);
				// Preferred entries go to index 0, so with managers A and B the list ends as [pB,
				// pA, A's others, B's others].
				result.add(0, adaptedPreferredCloneDest);
			}

			if (cloneDestinations != null && cloneDestinations.size() > 0) {
				List<VirtualMachineHostResource> adaptedCloneDestinations = new ArrayList<>();
				for (CloneDest dest : cloneDestinations) {
					VirtualMachineHostResource adaptedCloneDest = Adapter.adaptCloneDestination(dest);
					// A destination equal to the preferred one by both id and hostname is skipped,
					// so it appears once, flagged preferred.
					if (adaptedPreferredCloneDest != null &&
							adaptedPreferredCloneDest.getId().equals(adaptedCloneDest.getId()) &&
							adaptedPreferredCloneDest.getHostname().equals(adaptedCloneDest.getHostname())) {
						continue;
					}

					adaptedCloneDestinations.add(adaptedCloneDest);
				}

				result.addAll(adaptedCloneDestinations);
			}
		}

		return result;
	}

	@Override
	public void testReplLink(String destHost, String authKey, String sourceIpAddress, int destPort)
			throws PelvemexException
	{
		CommonReplErrorCode errorCode = ReplManager.getInstance().testReplDestination(destHost, authKey, sourceIpAddress, destPort, false);
		// Any code other than no-error is logged at debug level and turned into an exception with
		// the manager's async error text.
		if (!ReplErrorCode.ReplErrNoError.equals(errorCode)) {
			logger.debug("testReplDestination errorCode: " + errorCode.toString());
			throw new PelvemexException("Failed to test replication path: " + ReplManager.getInstance().getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
		}
	}

	protected int getVmsCount()
	{
		// Counts every virtual machine the multiplexor reports across its managers.
		return HypervisorMultiplexor.getInstance().allVirtualMachines().size();
	}

	@Override
	public DatastoreStat getDatastorePerfSlice()
			throws PelvemexException
	{
		try {
			java.util.Date d = new java.util.Date();
			// Start and end are both the current moment, so the slice describes a single instant.
			DatastoreStat datastorePerfSlice = new DatastoreStat(d, d, null);
			Date daysAgo7 = Util.getTime7DaysAgo();

			PerfStatsNormalizedSystemDataPoint dpCurrent = null;
			PerfStatsNormalizedSystemDataPoint dp7DayMax = null;
			PerfStatsNormalizedSystemDataPoint dp7DayMin = null;

			try {
				dpCurrent = new GetPerfStatsSystem().systemPerfStatsCurrent();
				// Max and min cover the period from seven days ago onward, giving the summary its
				// weekly range.
				dp7DayMax = new GetPerfStatsSystem().systemPerfStatsMax(daysAgo7, null);
				dp7DayMin = new GetPerfStatsSystem().systemPerfStatsMin(daysAgo7, null);
			}
			catch (PersistenceException e) {
				// This message is caught by the outer handler and wrapped again, becoming "Problem
				// getting datastore performance slice:" followed by this exception.
				throw new PelvemexException("Failed to get dashboard data from database");
			}

			// With no current point the summary fields stay unset, but the estimate and space
			// fields below are still filled.
			if (dpCurrent != null) {
				dpCurrent.buildRealstoreSummaryForREST(datastorePerfSlice, ServiceUtils.getInstance().getUsableDiskSizeCached(),
						dp7DayMax, dp7DayMin);
			}

			// Runs after the summary is built because it reads the remaining physical space from
			// the slice.
			estimateDaysTillFull(datastorePerfSlice, dpCurrent);

			datastorePerfSlice.setSpaceProvisionedGiB(Util.convertBytesToGB(ServiceUtils.getInstance().getProvisionedSizeCached()));
			datastorePerfSlice.setSpaceTotalGiB(Util.convertBytesToGB(ServiceUtils.getInstance().getUsableDiskSizeCached()));
			datastorePerfSlice.setSpaceProvisionedPercent(ServiceUtils.getInstance().getProvisionedPercentCached());
			datastorePerfSlice.setVmsCount(getVmsCount());

			return datastorePerfSlice;
		}
		catch (Exception e) {
			throw new PelvemexException("Problem getting datastore performance slice:" + e);
		}
	}

	protected void estimateDaysTillFull(DatastoreStat datastorePerfSlice, PerfStatsNormalizedSystemDataPoint current)
	{
		// -1 means no estimate and stays unless every check below passes.
		datastorePerfSlice.setSpaceRemainingDays(-1);

		// Computing trend line: linear regression of bytes in use over time in days.

		LinearRegression regression = new LinearRegression();
		try {
			ArrayList<SystemTrendDataPoint> samples = new GetUsageTrend().execute();
			for (SystemTrendDataPoint p : samples) {
				// 86,400,000 ms per day turns timestamps into days, so the slope is in bytes per
				// day.
				double millisecondsPerDay = 24 * 60 * 60 * 1000;
				regression.dataPoint(p.getTime() / millisecondsPerDay, p.bytesInUse);
			}
		}
		catch (PersistenceException e) {
			logger.debug("Persistence exception getting usage trend: " + e.toString());
			return;
		}

		// Fewer than four samples leave the estimate at -1.
		if (regression.numPoints() < 4) {
			logger.debug("Not enough data points for usage trend.");
			return;
		}

		final double slope = regression.slope();
		// A slope under a million bytes per day, zero or negative included, gives no estimate;
		// this also keeps the division below away from zero.
		if (slope < 1e6) {
			LogThrottler.logDebug(logger, THROTTLED_SLOW_SLOPE_LOGGER_KEY, "Slope of usage trend: " + slope + " bytes/day");
			return;
		}

		final double freeSpace = Util.toPrimitive(datastorePerfSlice.getSpaceRemainingPhysicalGiB()) * Util.GIGA_BYTE;
		// For example, 500 GiB free with a slope of 5 GiB per day gives 100 days.
		final double days = freeSpace / slope;
		logger.debug("Slope of usage trend: " + slope + ", " + days + " days to full.");

		// Estimates beyond a year stay -1; others round to the nearest day, e.g. 99.6 becomes 100.
		if (days <= 365) {
			datastorePerfSlice.setSpaceRemainingDays(Math.round((float) days));
		}
	}

	/**
	 * Retrieve usage trend data.
	 */
	@Override
	public Page getTrendData(PageFilterSpec params)
	{
		Page page = new Page(params);

		long startFindTime = System.currentTimeMillis();
		com.pelvemex.api.rest.util.Util.Metric metric = null;
		String metricName = params.getFieldValueFromQueryMap("metric");
		// A blank or absent metric leaves it null, meaning all metrics.
		if (!StringUtils.isBlank(metricName)) {
			metric = com.pelvemex.api.rest.util.Util.toMetric(metricName);
		}

		// get the dataPoints
		List<DatastoreStat> dataPoints;
		try {
			// Points come in ascending time order between since and until, which setSortedStats
			// relies on.
			List<PerfStatsNormalizedSystemDataPoint> systemPerfStats = new GetPerfStatsSystem().systemPerfStats(
					params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0);
			dataPoints = convertToSystemPerfSlice(systemPerfStats, metric);
		}
		catch (PersistenceException e) {
			logger.error("Persistence exception getting trend data: " + e.toString());
			// On failure the page is returned with no items set.
			return page;
		}

		// Latency filtering runs when no metric is named or the metric is latency.
		if (metric == null || metric.equals(com.pelvemex.api.rest.util.Util.Metric.LATENCY)) {
			dataPoints = (List<DatastoreStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
		}

		// create slice packs
		Stats<DatastoreStat> slicePack = new Stats<>();
		slicePack.setSortedStats(dataPoints);

		// create response
		page.setItems(Collections.singletonList(slicePack));
		// Elapsed time covers query, conversion and filtering.
		page.setCompletedIn(System.currentTimeMillis() - startFindTime);
		return page;
	}

	private List<DatastoreStat> convertToSystemPerfSlice(List<PerfStatsNormalizedSystemDataPoint> dps,
			com.pelvemex.api.rest.util.Util.Metric metric)
	{
		List<DatastoreStat> s = new ArrayList<>();
		// One slice per data point, in input order.
		Iterator<PerfStatsNormalizedSystemDataPoint> itr = dps.iterator();

		while (itr.hasNext()) {
			PerfStatsNormalizedSystemDataPoint dp = itr.next();
			s.add(dp.createSystemPerfSlice(dp, metric, null));
		}

		return s;
	}

	/**
	 * Retrieve latest data point for usage trend charts.
	 */
	@Override
	public Page getLatestTrendData(PageFilterSpec params)
	{
		Page page = new Page(params);
		List<DatastoreStat> dataPoints = new ArrayList<DatastoreStat>();
		Stats<DatastoreStat> slicePack = new Stats<DatastoreStat>();
		long startFindTime = System.currentTimeMillis();
		com.pelvemex.api.rest.util.Util.Metric metric = null;
		String metricName = params.getFieldValueFromQueryMap("metric");
		if (!StringUtils.isBlank(metricName)) {
			metric = com.pelvemex.api.rest.util.Util.toMetric(metricName);
		}

		// skip if realstore not accepting files
		if (!Util.isRealstoreAcceptingFiles()) {
			return page;
		}

		PerfStatsNormalizedSystemDataPoint dp = null;
		try {
			dp = new GetPerfStatsSystem().systemPerfStatsCurrent();
		}
		catch (Exception e) {
			// Any failure reading the current point returns an empty page instead of throwing.
			return page;
		}

		if (dp == null) {
			return page;
		}

		final DatastoreStat perfSlice = dp.createSystemPerfSlice(dp, metric, null);
		// Same rule as getTrendData: filtering is skipped only when a non-latency metric is named.
		if (metric != null && !metric.equals(com.pelvemex.api.rest.util.Util.Metric.LATENCY)) {
			dataPoints.add(perfSlice);
		}
		else {
			dataPoints = (List<DatastoreStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
		}

		// create slice packs
		slicePack.setSortedStats(dataPoints);

		// create response
		page.setItems(Collections.singletonList(slicePack));
		// Elapsed time measured from before the accepting-files check.
		page.setCompletedIn(System.currentTimeMillis() - startFindTime);
		return page;
	}

	@Override
	public List<VirtualMachineSnapshotSchedule> getDistinctSchedules()
	{
		List<VirtualMachineSnapshotSchedule> distinctSchedules = new ArrayList<>();
		// System default schedules are kept per type, a later job of the same type replacing an
		// earlier one; user schedules are de-duplicated with equals.
		Map<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule> defaultScheduleMap = new HashMap<VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule>();
		try {
			final List<SnapshotJob> snapshotJobs = SnapshotManager.getInstance().getAllJobs();
			for (SnapshotJob snapshotJob : snapshotJobs) {
				VirtualMachineSnapshotSchedule schedule = com.pelvemex.vm.Adapter.toSnapshotSchedule(snapshotJob);
				if (schedule.getIsSystemDefaultSchedule()) {
					defaultScheduleMap.put(schedule.getType(), schedule);
				}
				else if (!distinctSchedules.contains(schedule)) {
					distinctSchedules.add(schedule);
				}
			}
		}
		catch (IOException e) {
			logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(e));
			// On failure only the user schedules gathered so far are returned, without the
			// defaults.
			return distinctSchedules;
		}
		// Each default type missing from the jobs is filled in, so all five lookups below find a
		// schedule.
		Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY);
		Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY);
		Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY);
		Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY);
		Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY);
		// Each insert goes to index 0, so the final order is QUARTERLY, MONTHLY, HOURLY, DAILY,
		// WEEKLY, then the user schedules.
		distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.WEEKLY));
		distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.DAILY));
		distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.HOURLY));
		distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.MONTHLY));
		distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType.QUARTERLY));
		return distinctSchedules;
	}

	@Override
	public void updateSystemSnapshotSchedule(VirtualMachineSnapshotSchedule schedule)
			throws PelvemexException
	{
		SnapshotJob snapshotJob = com.pelvemex.vm.Adapter.toSystemSnapshotJob(schedule);
		try {
			// The lowercased type name, e.g. "hourly", is passed alongside the admin user when the
			// job is saved.
			SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(Collections.singletonList(snapshotJob),
					ADMIN_USER, schedule.getType().name().toLowerCase(), true);
		}
		catch (IOException e) {
			logger.debug("error creating schedule:" + Log.backtrace(e));
			throw new PelvemexException("Set snapshot schedule failed: " + e.toString());
		}

		// The lag check runs after the job is saved, so a warning is thrown for a schedule that is
		// already in effect; jobs with NonSchedule skip it.
		if (snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
			// A source retention of -1 marks the schedule inactive for the lag check.
			boolean isActiveSchedule = schedule.getRetentionSourceMinutes() != -1;
			String lagWarning = Util.getScheduleLagWarnings(schedule.getType(), schedule.getCronExpressions(),
					isActiveSchedule);
			if (lagWarning != null) {
				throw new PelvemexException(lagWarning);
			}
		}
	}

	@Override
	public String createStatsDownloadableUrl(DatastoreStatDownloadableReportFilter filter)
			throws PelvemexException
	{
		// Always throws; no URL is ever produced.
		throw new PelvemexException("This method is not implemented for VMstore.");
	}

}
