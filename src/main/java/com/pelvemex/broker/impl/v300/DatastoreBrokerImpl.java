/*
 * Serves the REST datastore API by assembling one Datastore view from appliance-wide sources:
 * global replication config, outgoing replication links, NFS access rules, a performance slice,
 * hypervisor datastores and default snapshot schedules. Updates to the datastore, a replication
 * link or the global replication properties write each requested property into a private subclass
 * of the matching DTO. Where those subclasses override a setter, it pushes the value to
 * ReplManager or PelvemexSystem and parks any failure in a lastOperationException field, which the
 * broker reads and clears after every property. The remaining methods handle clone destination
 * lookup, replication path tests, usage trends with a days-till-full estimate, and listing and
 * updating snapshot schedules. Most work goes through singletons such as ReplManager,
 * HypervisorMultiplexor, NFSAccessManager and SnapshotManager.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.ApiSessionContext;
import com.pelvemex.api.rest.adapter.dto.domain.VMAdapter;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.BrokerImplInfo;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule.VirtualMachineSnapshotScheduleType;
import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.Stats;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPathThrottle;
import com.pelvemex.api.rest.v300.broker.DatastoreBroker;
import com.pelvemex.api.rest.v300.dto.domain.Datastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.broker.impl.v110.AbnormalLatencyFilter;
import com.pelvemex.broker.impl.v300.adapter.CloneDestApiAdapter;
import com.pelvemex.broker.impl.v300.adapter.VirtualMachineReplConfigAdapter;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PerfStatsNormalizedSystemDataPoint;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemTrendDataPoint;
import com.pelvemex.db.transactions.GetPerfStatsSystem;
import com.pelvemex.db.transactions.GetUsageTrend;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotFormat;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.management.PelvemexSystemCredentialsProvider;
import com.pelvemex.nfsaccess.NFSAccessManager;
import com.pelvemex.platform.AppliancePelvemexUuid;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.repl.Adapter;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.util.LinearRegression;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.CloneDest;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineManager;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.azeckoski.reflectutils.ReflectUtils;

/**
 * Datastore broker implementation.
 */
public class DatastoreBrokerImpl extends BaseManagedEntityBroker<Datastore> implements DatastoreBroker {

    /**
     * Shared log4j logger under the "management" category; estimateDaysTillFull also hands it to
     * LogThrottler for its rate-limited slope message.
     */
    protected static final Logger logger = Logger.getLogger("management");

    /**
	 * {@inheritDoc}
	 * 
	 * @throws PelvemexException
	 */
	@Override
	public Datastore getManagedEntity(Uuid meUuid) throws PelvemexException {
		// Delegates to getDatastore, which builds the full aggregated view through
		// getDatastoreByUuid.
		return getDatastore(meUuid);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Datastore> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
		// Delegates to searchDatastores with the query parameters unchanged.
		return searchDatastores(queryParameters);
	}

    /**
    {@inheritDoc}
    */
    @Override
    public Datastore getDatastore(Uuid dsUuid) throws PelvemexException {
        // The uuid is not checked here; getDatastoreByUuid uses it only to construct the returned
        // Datastore, and every other field comes from system-wide sources.
        return getDatastoreByUuid(dsUuid);
    }

    /**
    {@inheritDoc}
    */
    @Override
    public List<Datastore> searchDatastores(MultivaluedMap<String, String> queryParameters) {
        // TODO to be implemented
        return null;
    }

	/**
    {@inheritDoc}
    */
    @Override
    public Datastore getDefaultDatastore() throws PelvemexException {
        // Uses the id from Uuid.buildDefaultDatastoreUuid, so this gives the same aggregated view
        // as getDatastore called with that id.
        return getDatastoreByUuid(getDefaultDatastoreUuid());
    }

    /**
     * Returns Datastore state.
     */
    private Datastore getDatastoreByUuid(Uuid dsUuid) throws PelvemexException {
    	// The uuid only labels the result; replication, NFS, stat, hypervisor and schedule data
    	// below are gathered from appliance-wide managers whatever its value.
    	Datastore ds = new Datastore(dsUuid);

    	ReplManager rm = ReplManager.getInstance();
    	
    	// Stays true unless the global replication config read below fails, which flips it to
    	// false so callers can tell the replication fields did not come from the appliance.
    	ds.setIsDataFromAppliance(true); //default is to assume app available
    	
        // Fall back to local data if the global replication config cannot be read
        try {
        	// Copies the global config into the datastore's replication sub-object; the catch
        	// takes any exception, not only PelvemexException.
        	Adapter.populateGlobalReplConfig(ds.getReplication(), rm.getGlobalConfig());
        }catch (Exception e) {
        	ds.setIsDataFromAppliance(false);
        	// In the fallback case the passphrase is cleared, so the response carries none when
        	// the global config could not be read.
        	ds.getReplication().setPassphrase(null);
        	Log.log(Log.Message.UI_USING_LOCAL_DATA);
        }

        // Outgoing paths are filled in even when the global config read failed, because this call
        // sits outside that try block; an exception here propagates to the caller.
        ds.getReplication().setPathsOutgoing(Adapter.adaptReplLinks(rm.getAllReplLinks()));

        try {
        	// Reads the persisted NFS access control and converts it to the REST DTO type before
        	// storing it on the datastore.
        	com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses dtoObject = com.pelvemex.nfsaccess.Adapter.adaptToDto(NFSAccessManager.getInstance().getNFSAccessControl());
			ds.setNFSAccesses(dtoObject);
		} catch (Exception e) {
			// Unlike the replication config, an NFS failure aborts the whole lookup; the cause's
			// text is appended to the message.
			throw new PelvemexException("Error getting nfs access control for datastore:" + e.toString());
		}

        // The stat is built for "default" no matter which uuid was asked for;
        // getDatastorePerfSlice wraps its own failures in PelvemexException, which propagates from
        // here.
        ds.setStat(getDatastorePerfSlice("default"));
	    	
    	// Null type and null VM id mean no VM-based preference is looked up, so only the
    	// mount-directory rule in getHypervisorDatastores can mark preferred entries.
    	ds.setHypervisors(getHypervisorDatastores(null , null));
		
        // Only schedules flagged as system defaults are kept; if none are, one built default per
        // schedule type is used instead.
        ds.setSnapshotSchedule(getDefaultSnapshotSchedule());
		
        // Stamps the appliance's own uuid, converted to the v110 Uuid form.
        ds.setApplianceUuid(VMAdapter.adaptUuidto110(new AppliancePelvemexUuid()));
        
		return ds;
	}

    /**
     * Static, so the default datastore id can be obtained without a broker instance;
     * getDefaultDatastore relies on it.
     */
    public static Uuid getDefaultDatastoreUuid() {
        return Uuid.buildDefaultDatastoreUuid();
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void updateDatastore(Datastore ds, Set<String> propertiesToBeUpdated) throws PelvemexException {

        // A null datastore, a null set or an empty set is a no-op: nothing is written and nothing
        // is logged.
        if (ds == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
            return;
        }

        ReplManager rm = getReplManager();
        // Each call gets a new, empty DatastoreVmsImpl as the write target; BrokerImplInfo built
        // on it decides below, property by property, whether a setter is available.
        DatastoreVmsImpl dsImpl = getDefaultVmsImplDatastore(rm);

        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo replImplInfo = new BrokerImplInfo(dsImpl);

        ArrayList<String> nameAndValues = new ArrayList<String>();
        // Properties are applied one at a time in the set's iteration order; the first unsupported
        // property or recorded failure throws, leaving earlier properties already applied and
        // skipping the audit entry.
        for (String aProperty : propertiesToBeUpdated) {
            if (replImplInfo.isSetterImplemented(aProperty)) {
                // The value is read from the caller's object by property name and written into the
                // impl under the same name.
                ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue(ds, aProperty));
                // The getter is read a second time only to build the "name:value" text for the
                // audit log.
                nameAndValues.add(aProperty + ":" + ru.getFieldValue(ds, aProperty));

                // getLastOperationException also resets the field, so a failure is reported once
                // and cannot leak into the next property's check.
                PelvemexException te = dsImpl.getLastOperationException();
                if (te != null) {
                    throw te;
                }
            } else {
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }

        // The audit entry names the session user, the fixed label "default" and the list, printed
        // as e.g. [a:1, b:2] for two properties.
        Log.log(Log.Message.USER_ACTION_UPDATE_DATASTORE,
                ApiSessionContext.getApiSessionContext().getApiSessionUser(), "default",
                Arrays.toString(nameAndValues.toArray()));
    }

    /**
    {@inheritDoc}
    */
    @Override
    public DatastoreReplicationPath createReplLink(Datastore ds , DatastoreReplicationPath rl) throws PelvemexException {

        // A null link gives a null result, with nothing created and no audit entry.
        DatastoreReplicationPath result = null;
        if (rl != null) {
            // A non-null link must carry a throttle, because its enabled flag, time window and
            // both rates are dereferenced below.
            DatastoreReplicationPathThrottle rts = rl.getThrottle();
            // ReplManager creates the link from the display name, addresses, port, passphrase and
            // throttle settings; the returned link is converted back to a DTO, so the result
            // describes the created link rather than the request.
            DatastoreReplicationPath createdLink = Adapter.adaptReplLink(getReplManager().createReplLink(rl.getDisplayName(), rl
                    .getSourceIp(), rl.getDestinationIp(), rl.getDestinationPort(), rl.getDestinationPassphrase(),
                    Boolean.valueOf(rts.getIsEnabled()), rts.getTimeStart(), rts.getTimeEnd(), rts
                            .getThroughputThrottledMbps(), rts.getThroughputNonThrottledMbps()));

            result = createdLink;

            // The audit entry takes its name and addresses from the created link, not from the
            // request.
            Log.log(Log.Message.USER_ACTION_CREATE_REPL_LINK, ApiSessionContext.getApiSessionContext()
                    .getApiSessionUser(), result.getDisplayName(), result.getSourceIp(), result.getDestinationIp());
        }

        return result;
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void updateReplLink(Datastore ds , DatastoreReplicationPath rl, Set<String> propertiesToBeUpdated) throws PelvemexException {
        // Same no-op rule as updateDatastore, keyed on the link and the property set; the
        // datastore argument is not read.
        if (rl == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
            return;
        }

        ReplManager rm = getReplManager();
        // The impl is loaded with the link's current state first, so key setters that resend
        // several fields at once send the unchanged ones alongside the new value.
        ReplLinkVmsImpl rlImpl = new ReplLinkVmsImpl(rm, rl.getId());

        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo replImplInfo = new BrokerImplInfo(rlImpl);

        ArrayList<String> nameAndValues = new ArrayList<String>();
        // An unsupported property aborts the loop with earlier properties already sent to
        // ReplManager.
        for (String aProperty : propertiesToBeUpdated) {
            if (replImplInfo.isSetterImplemented(aProperty)) {
                // When this write reaches one of ReplLinkVmsImpl's overridden setters, that setter
                // is what calls ReplManager; a failure there is stored, not thrown.
                ru.setFieldValue(rlImpl, aProperty, ru.getFieldValue(rl, aProperty));
                nameAndValues.add(aProperty + ":" + ru.getFieldValue(rl, aProperty));

                // Checked after every property, so the first stored ReplManager failure stops the
                // loop and skips the audit entry.
                PelvemexException te = rlImpl.getLastOperationException();
                if (te != null) {
                    throw te;
                }
            } else {
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }

        // The audit entry uses the request's display name and addresses, not the stored link's.
        Log.log(Log.Message.USER_ACTION_UPDATE_REPLLINK, ApiSessionContext.getApiSessionContext()
                .getApiSessionUser(), rl.getDisplayName(), rl.getSourceIp(), rl.getDestinationIp());
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void deleteReplLink(Datastore ds, String replLinkId) throws PelvemexException {
        // A null id does nothing.
        if (replLinkId != null) {
            ReplManager rm = getReplManager();
            // The link is looked up by id, and its label and addresses are read before removal
            // so they can go into the audit log.
            ReplLink rl = rm.findReplLink(replLinkId);
            // Removal uses the id held by the found link; the link must exist, since its fields
            // are dereferenced here and in the log call.
            rm.removeReplLink(rl.getId());
            Log.log(Log.Message.USER_ACTION_DELETE_REPL_LINK, ApiSessionContext.getApiSessionContext()
                    .getApiSessionUser(), rl.getLabel(), rl.getSourceIp(), rl.getDestinationIp());

        }
    }

    /**
    {@inheritDoc}
    */
    @Override
    public void updateReplicationProperties(Datastore ds , DatastoreReplicationInfo replProps, Set<String> propertiesToBeUpdated)
            throws PelvemexException {

        // No-op when the datastore, the properties object or the property set is null or empty.
        if (ds == null || replProps == null || propertiesToBeUpdated == null || propertiesToBeUpdated.isEmpty()) {
            return;
        }

        ReplManager rm = getReplManager();
        // The impl arrives already loaded from the current global config, with the ReplManager
        // attached afterwards.
        DatastoreReplicationPropertiesVmsImpl dsImpl = getDefaultVmsImplDatastoreReplicationProperties(rm);

        ReflectUtils ru = ReflectUtils.getInstance();
        BrokerImplInfo replImplInfo = new BrokerImplInfo(dsImpl);

        ArrayList<String> nameAndValues = new ArrayList<String>();
        // Order follows the set's iteration; each overridden setter sends its value either to
        // ReplManager or, for the port, to PelvemexSystem.
        for (String aProperty : propertiesToBeUpdated) {
            if (replImplInfo.isSetterImplemented(aProperty)) {
                ru.setFieldValue(dsImpl, aProperty, ru.getFieldValue(replProps, aProperty));
                // The passphrase is masked in the audit text as passphrase:****, while the real
                // value has already been written above.
                if ("passphrase".equals(aProperty)) {
               		nameAndValues.add(aProperty + ":" + "****");
                }
                else {
               		nameAndValues.add(aProperty + ":" + ru.getFieldValue(replProps, aProperty));
                }

                // A stored failure is thrown right after its own property, so later properties are
                // not attempted.
                PelvemexException te = dsImpl.getLastOperationException();
                if (te != null) {
                    throw te;
                }
            } else {
                throw new PelvemexException("Update of property " + aProperty + " is not supported.");
            }
        }

        // Logged only when every requested property was applied with no stored failure.
        Log.log(Log.Message.USER_ACTION_UPDATE_REPLPROPS, ApiSessionContext.getApiSessionContext()
                .getApiSessionUser(), "default", Arrays.toString(nameAndValues.toArray()));
    }

    /**
     * Returns the {@code ReplManager} instance.
     */
    public ReplManager getReplManager() {
        // Returns the singleton on each call; the broker keeps no reference of its own.
        return ReplManager.getInstance();
    }

    /**
     * The ReplManager argument is not read; each call returns a new instance, so no state carries
     * over between updates.
     */
    private DatastoreVmsImpl getDefaultVmsImplDatastore(ReplManager rm) throws PelvemexException {
        // Class has no properties that need to be looked up so return simple
        // empty representation
        return new DatastoreVmsImpl();
    }
    
    /**
     * Write target for updateDatastore. It defines no overridden setters, and nothing in this
     * class assigns lastOperationException, so getLastOperationException returns null for it.
     */
    private class DatastoreVmsImpl extends Datastore {

        private DatastoreVmsImpl() {
        }

        /**
         * Exception after last operation invoked, if any. Null if no exception.
         * This field is for use by the enclosing broker of this
         * DatastoreVmsImpl and should otherwise not be referenced by
         * clients of the DatastoreVmsImpl.
         */
        private PelvemexException lastOperationException;

        /**
         * Gets the last exception after operation, if any, and resets the last
         * exception to null. This method is intended to be used by the
         * enclosing broker of this DatastoreVmsImpl and should
         * otherwise not be used by clients of the DatastoreVmsImpl.
         */
        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }
    
    /**
     * Write-through view of one replication link for updateReplLink. Each overridden setter first
     * sends the change to ReplManager, stores any PelvemexException instead of throwing, and then
     * updates the in-memory field whether or not the call succeeded.
     */
    private class ReplLinkVmsImpl extends DatastoreReplicationPath {

        /**
         * The replication manager the updates are passed to.
         */
        private ReplManager replMgr;

        /**
         * Exception after last operation invoked, if any. Null if no exception.
         * This field is for use by the enclosing broker of this
         * ReplLinkVmsImpl and should otherwise not be referenced by
         * clients of ReplLinkVmsImpl.
         */
        private PelvemexException lastOperationException;

        /**
         * Populates this instance from the named replication link.
         * 
         * @param rm
         *            the replManager to use
         * @param name
         *            the local replication link name
         */
        private ReplLinkVmsImpl(ReplManager rm, String name) {
            // replMgr is assigned only after this copy, and every setter skips ReplManager while
            // it is null, so loading the existing link's values sends nothing back.
            Adapter.adaptReplLink(rm.findReplLink(name), this);
            this.replMgr = rm;
        }

        /**
         * Set the replication source IP and update the underlying
         * {@code ReplLink}.
         * 
         * @param lip
         *            local IP
         */
        @Override
        public void setSourceIp(String lip) {
            // The key setters send all four link keys together, taking the other three from this
            // object's current fields; that is why the constructor loads them first.
            if (replMgr != null) {
                try {
                    replMgr.updateReplLinkKeys(getId(), lip, getDestinationIp(), getDestinationPort(),
                            getDestinationPassphrase());
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            // The local field is updated even after a failed call, so a later key setter in the
            // same update resends this new value.
            super.setSourceIp(lip);
        }

        /**
         * Set the replication destination IP and update the underlying
         * {@code ReplLink}.
         * 
         * @param rip
         *            destination(remote) IP
         */
        @Override
        public void setDestinationIp(String rip) {
            if (replMgr != null) {
                try {
                    // Passes the new destination with the current source, port and passphrase; if
                    // source was set earlier in the same update, this call already carries the new
                    // source, giving two calls in total.
                    replMgr.updateReplLinkKeys(getId(), getSourceIp(), rip, getDestinationPort(),
                            getDestinationPassphrase());
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setDestinationIp(rip);
        }

        /**
         * Set the replication destination port and update the underlying
         * {@code ReplLink}.
         * 
         * @param destinationPort
         *            destination port
         */
        @Override
        public void setDestinationPort(int destinationPort) {
            if (replMgr != null) {
                try {
                    // The port setter resends source, destination and passphrase as currently
                    // held, with only the port replaced.
                    replMgr.updateReplLinkKeys(getId(), getSourceIp(), getDestinationIp(), destinationPort,
                            getDestinationPassphrase());
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setDestinationPort(destinationPort);
        }

        /**
         * Set the replication destination authorization key field.
         * 
         * @param key
         *            destination key
         */
        @Override
        public void setDestinationPassphrase(String key) {
            if (replMgr != null) {
                try {
                    // The passphrase goes through the same four-key call as the addresses and
                    // port, not a separate operation.
                    replMgr.updateReplLinkKeys(getId(), getSourceIp(), getDestinationIp(), getDestinationPort(), key);
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setDestinationPassphrase(key);
        }

        /**
         * Set the replication link label.
         * 
         * @param name
         *            replication link name
         */
        @Override
        public void setDisplayName(String name) {
            if (replMgr != null) {
                try {
                    // The label has its own ReplManager call, so renaming resends no keys.
                    replMgr.updateReplLinkLabel(getId(), name);
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setDisplayName(name);
        }

        /**
         * Set the replication link throttle schedule.
         * 
         * @param newSchedule
         *            the new throttle settings
         */
        @Override
        public void setThrottle(DatastoreReplicationPathThrottle newSchedule) {
            if (replMgr != null) {
                try {
                    // The DTO throttle is converted to the replication-layer form before being
                    // sent; the DTO object itself is what gets stored below.
                    replMgr.updateReplThrottle(getId(), Adapter.adaptReplThrottle(newSchedule));
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setThrottle(newSchedule);
        }

        /**
         * Set the state of this {@code ReplLink} to paused or running respectively
         * depending whether <code>isPaused</code> is <code>true</code> or
         * <code>false</code>.
         * 
         * @param isPaused
         *            <code>true</code> if pause requested,
         *            <code>false</code> otherwise
         */
        @Override
        public void setIsPaused(boolean isPaused) {
            if (replMgr != null) {
                try {
                    // true pauses the link and false resumes it through ReplManager.
                    replMgr.pauseReplication(getId(), isPaused);
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setIsPaused(isPaused);
        }

        /**
         * Exception set after last operation invoked, if any. Null if no
         * exception. This method is intended to be used by the enclosing broker
         * of this ReplLinkVmsImpl and should otherwise not be used by
         * clients of the ReplLinkVmsImpl.
         */
        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }
    }

    /**
     * Builds the write target for updateReplicationProperties, with system credentials as the
     * actor named in its audit entries.
     */
    private DatastoreReplicationPropertiesVmsImpl getDefaultVmsImplDatastoreReplicationProperties(
            ReplManager rm) throws PelvemexException {
        // This actor's username, not the API session user, is what setPassphrase, setPort and the
        // traffic setters log.
        Credentials actor = new PelvemexSystemCredentialsProvider();
        DatastoreReplicationPropertiesVmsImpl dsImpl = new DatastoreReplicationPropertiesVmsImpl(actor);
        // Loaded before the manager is attached, so any setter this copy reaches, except setPort,
        // only fills fields and makes no ReplManager call.
        Adapter.populateGlobalReplConfig(dsImpl, rm.getGlobalConfig());
        dsImpl.setReplManager(rm);
        return dsImpl;
    }

    /**
     * Write-through view of the global replication properties. Every setter except setPort needs
     * replMgr attached before it calls out; failures go to lastOperationException, which the
     * broker reads after each property.
     */
    private class DatastoreReplicationPropertiesVmsImpl extends DatastoreReplicationInfo {

        /**
         * The replication manager the updates are passed to.
         */
        private ReplManager replMgr;

        /**
         * Exception after last operation invoked, if any. Null if no exception.
         * This field is for use by the enclosing broker of this
         * DatastoreReplicationPropertiesVmsImpl and should otherwise not be
         * referenced by clients of DatastoreReplicationPropertiesVmsImpl.
         */
        private PelvemexException lastOperationException;

        /**
         * Credentials whose username appears in the setters' audit entries.
         */
        private Credentials actor;

        private DatastoreReplicationPropertiesVmsImpl(Credentials actor) {
        	this.actor = actor;
        }

        /**
         * Called only after the instance is populated; until then the replMgr-guarded setters just
         * store values.
         */
        private void setReplManager(ReplManager rm) {
            this.replMgr = rm;
        }

        /**
         * Exception after last operation invoked, if any. Null if no exception.
         * This method is intended to be used by the enclosing broker of this
         * DatastoreReplicationPropertiesVmsImpl and should otherwise not be used by
         * clients of the DatastoreReplicationPropertiesVmsImpl.
         */
        private PelvemexException getLastOperationException() {
            PelvemexException t = lastOperationException;
            lastOperationException = null;
            return t;
        }

        /**
         * Set the replication authorization key field. Provide for
         * authorization between replication partners and requiring same key.
         * 
         * @param localAuthKey
         *            key to apply to local appliance as well as source expected
         */
        @Override
        public void setPassphrase(String localAuthKey) {
            if (replMgr != null) {
                try {
                    // Sets the local appliance's key; the audit entry records **** instead of the
                    // key.
                    replMgr.setLocalAuthKey(localAuthKey);
                    Log.log(Log.Message.USER_ACTION_UPDATE_REPL_AUTH_KEY, actor.getUsername(), "****");
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            // The value is kept in memory even after a failure, unlike setPort, which returns
            // early.
            super.setPassphrase(localAuthKey);
        }
        
        /**
         * Sets the port number listening for all incoming replication
         * @param serverPortNumber
         *            port number.
         */
        @Override
        public void setPort(int serverPortNumber) {
			// Unlike the other setters, the port goes through PelvemexSystem rather than replMgr. It
			// is therefore applied even when no manager was set.
			Credentials credentialsProvider = new PelvemexSystemCredentialsProvider();
			// A separate system credentials provider is created for PelvemexSystem, while the
			// audit entry below uses the actor.
			PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
			// The configuration sent carries only the port number.
			PelvemexSystem.ReplicationConfiguration config = new PelvemexSystem.ReplicationConfiguration(serverPortNumber);

			try {
				pelvemexSystem.setReplicationConfiguration(config);
				Log.log(Log.Message.USER_ACTION_UPDATE_REPL_LOCAL_LISTENING_PORT, actor.getUsername(), serverPortNumber);
			} catch (PelvemexSystem.ConfigurationException e) {
				// The ConfigurationException is wrapped so the broker's loop can throw it as a
				// PelvemexException.
				lastOperationException = new PelvemexException(e);
				return; // Don't update the memory value.
			}
			super.setPort(serverPortNumber);
		}

        /**
         * Set the replication accept incoming traffic field. Provides the
         * ability to pause or resume incoming replication traffic.
         * 
         * @param acceptReplTraffic
         *            <code>false</code> pauses incoming traffic,
         *            <code>true</code> resumes incoming traffic
         */
        @Override
        public void setAcceptIncomingTraffic(boolean acceptReplTraffic) {
            if (replMgr != null) {
                try {
                	// Inverted flag: acceptReplTraffic false asks ReplManager to pause incoming
                	// traffic, true to resume it.
                	replMgr.pauseIncoming(!acceptReplTraffic);
                    // The same audit message is logged whether incoming traffic was paused or
                    // resumed.
                    Log.log(Log.Message.USER_ACTION_PAUSED_INCOMING_REPLICATION, actor.getUsername());
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setAcceptIncomingTraffic(acceptReplTraffic);
        }

        /**
         * @param allowOutgoingTraffic
         *            if outgoing replication should be allowed
         */
        @Override
        public void setAllowOutgoingTraffic(boolean allowOutgoingTraffic) {
            if (replMgr != null) {
                try {
                	// Same inversion for outgoing traffic: false pauses, true resumes, and the
                	// same audit message is logged either way.
                	replMgr.pauseOutgoing(!allowOutgoingTraffic);
                    Log.log(Log.Message.USER_ACTION_PAUSED_OUTGOING_REPLICATION, actor.getUsername());
                } catch (PelvemexException e) {
                    lastOperationException = e;
                }
            }
            super.setAllowOutgoingTraffic(allowOutgoingTraffic);
        }
    }

	/**
	 * Reads the persisted NFS access rules and converts them to the REST DTO; any exception
	 * becomes a PelvemexException whose message includes the cause's text.
	 */
	@Override
	public DatastoreNfsAccesses getNFSAccessControl() throws PelvemexException {
        try {
			com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses  nfsAccessControl = NFSAccessManager.getInstance().getNFSAccessControl();
			return com.pelvemex.nfsaccess.Adapter.adaptToDto(nfsAccessControl);
		} catch (Exception e) {
			throw new PelvemexException("Problem getting nfs access control:" + e); 
		}
	}

	/**
	 * Converts the DTO to the persistence form and stores it; conversion and storage failures are
	 * reported alike, with the cause's text appended.
	 */
	@Override
	public void setNFSAccessControl(DatastoreNfsAccesses nfsAccessControl) throws PelvemexException {
        try {
			com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses persistAccesses = com.pelvemex.nfsaccess.Adapter.adaptToPersist(nfsAccessControl);
			NFSAccessManager.getInstance().persistNFSAccessControls(persistAccesses);
		} catch (Exception e) {
			throw new PelvemexException("Problem Setting nfs access control:" + e); 
		}
	}
	
	
    /**
     * Resolves a manager by name and returns one DTO per customization spec name, carrying only
     * the name; an unknown manager name is an error rather than an empty list.
     */
    @Override
    public List<VirtualMachineCustomizationSpec> getCloneCustomizationSpecs(String vcenterMgrName) throws PelvemexException {
        VirtualMachineManager vmm = HypervisorMultiplexor.getInstance().getMangerByName(vcenterMgrName);
        if (vmm == null) {
            throw new PelvemexException("Problem retrieving vm customization spec.  VM manager '" + vcenterMgrName
                    + "' is not available.");
        }

        List<VirtualMachineCustomizationSpec> specs = new ArrayList<VirtualMachineCustomizationSpec>();
        // Order follows the manager's name collection, and an empty collection gives an empty
        // list.
        for (String name : vmm.getCustomizationSpecNames()) {
            VirtualMachineCustomizationSpec spec = new VirtualMachineCustomizationSpec();
            spec.setName(name);
            specs.add(spec);
        }

        return specs;
    }
	
	
	/**
	 * Works out one hypervisor kind, from the explicit type, else the snapshot's format, else the
	 * VM's manager, then collects clone destinations from every real manager of that kind. A
	 * destination matching a manager's preferred one is flagged and inserted at the front of the
	 * whole result.
	 */
	@Override
	public List<VirtualMachineHostResource> getCloneDestinations(String storageContainterId, String vmId, String snapshotId, String hypervisorType) throws PelvemexException {

		List<VirtualMachineHostResource> result = new ArrayList<VirtualMachineHostResource>();
		VirtualMachineManager.Type type = null;
	    // Overwritten on the next line by the associated instance uuid; the raw vmId is not used
	    // afterwards.
	    String vmInstanceId = vmId;

		// The mapped instance uuid decides the VM branch below and the preferred destination
		// lookup per manager.
		vmInstanceId = UuidAssociation.getInstance().getAssociatedInstanceUuid(vmId);

		// Hypervisor type given explicitly
		if (!StringUtils.isBlank(hypervisorType)) {
			// The string is parsed through HypervisorType.fromString; VMWARE maps to VCENTER, RHEV
			// and HYPERV to their like-named manager types, and anything else is rejected.
			if (HypervisorType.fromString(hypervisorType) == HypervisorType.VMWARE) {
				type = VirtualMachineManager.Type.VCENTER;
			} else if (HypervisorType.fromString(hypervisorType) == HypervisorType.RHEV) {
				type = VirtualMachineManager.Type.RHEV;
			} else if (HypervisorType.fromString(hypervisorType) == HypervisorType.HYPERV) {
                type = VirtualMachineManager.Type.HYPERV;
            } else {
				throw new PelvemexException("Unknown hypervisor manager type.");
			}
		} 
		// Clone from snapshot case
		else if (!StringUtils.isBlank(snapshotId)) {

			List<SnapshotAttributes> snapshotAttributesList = null;

			try {
				List<SnapshotGlobalIdWrapper> snapshotIds = new ArrayList<SnapshotGlobalIdWrapper>();
				// The snapshot uuid is mapped to its global id, which the attribute lookup needs.
				SnapshotGlobalIdWrapper snapshotGlobalId = SnapshotInventoryImpl.getInstance().getSnapshotGlobalIdToSnapshotId(new SnapshotPelvemexUuid(snapshotId));
				if (snapshotGlobalId == null) {
				    throw new PelvemexException("Invalid snapshot ID " + snapshotId);
				}
				snapshotIds.add(snapshotGlobalId);

				// The returned list must hold at least one entry, since the first element's format
				// picks the manager type below.
				snapshotAttributesList = SnapshotInventoryImpl.getInstance().getSnapshotAttributes(snapshotIds);
			}  catch (Exception e) {
				// The invalid-snapshot PelvemexException thrown inside this block is also caught
				// here and re-wrapped with this message.
				throw new PelvemexException("Error getting snapshot attributes. " + e.toString());
			}

			// The snapshot format picks the manager type: VMware format means VCENTER, and the
			// RHEV and Hyper-V formats map to their own types.
			if (snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.VMWARE_SNAPSHOT) {
				type = VirtualMachineManager.Type.VCENTER;
			} else if (snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.RHEV_SNAPSHOT) {
				type = VirtualMachineManager.Type.RHEV;
			} else if (snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat() == SnapshotFormat.HYPERV_SNAPSHOT) {
                type = VirtualMachineManager.Type.HYPERV;
            } else {
				throw new PelvemexException("Invalid snapshot format type:  " + snapshotAttributesList.get(0).getSnapshotFormatInfo().getSnapshotFormat());
			}
		} 
		// Clone from current vm, or copy from snapshot vm to current vm 
		else if (!StringUtils.isBlank(vmInstanceId)) {
		    // A VM with no owning manager yields an empty list rather than an error.
		    VirtualMachineManager vmMgr = HypervisorMultiplexor.getInstance().getManagerForVM(vmInstanceId);
		    if (vmMgr == null) {
                return result;
            }
		    // Real hypervisor managers supply their own type directly.
		    if (vmMgr.getType() == VirtualMachineManager.Type.RHEV || vmMgr.getType() == VirtualMachineManager.Type.VCENTER || vmMgr.getType() == VirtualMachineManager.Type.HYPERV) {
				type = vmMgr.getType();
			} 
			// Snapshot vm: use the hypervisor type of the snapshot
			else if (vmMgr.getType() == VirtualMachineManager.Type.SNAPSHOT) {
				// For a VM owned by the snapshot manager, its recorded hypervisor type decides; an
				// unrecognised type, or any other manager type, returns the empty list.
				VirtualMachine snapshotVM = vmMgr.virtualMachineByUuid(vmInstanceId);
				if (snapshotVM.getHypervisorType() == com.pelvemex.vm.HypervisorType.VMWARE) {
					type = VirtualMachineManager.Type.VCENTER;
				} else if (snapshotVM.getHypervisorType() == com.pelvemex.vm.HypervisorType.RHEV) {
					type = VirtualMachineManager.Type.RHEV;
				} else if (snapshotVM.getHypervisorType() == com.pelvemex.vm.HypervisorType.HYPERV) {
                    type = VirtualMachineManager.Type.HYPERV;
                } else {
		            return result;
				}
			} else {
		        return result;
			}
		}

		// If none of the three inputs is given, type is still null here and is passed on
		// unchanged.
		Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(type);
		for (VirtualMachineManager vmm : managers) {
	        List<CloneDest> cloneDestinations = null;
			try {
	            // A manager that throws NotImplementedException is logged at debug and contributes
	            // nothing, since cloneDestinations stays null.
	            cloneDestinations = vmm.getCloneDestinations(vmm.managerName(), storageContainterId);
			} catch (NotImplementedException e) {
			    logger.debug(vmm.displayName() + " does not support getCloneDestinations");
			}

			CloneDest preferredDest = null;
			// A preferred destination is asked for only when a VM instance uuid is known.
			if (!StringUtils.isBlank(vmInstanceId)) {
				try {
					preferredDest = vmm.getPreferredCloneDestination(vmInstanceId, storageContainterId);
				} catch (NotImplementedException e) {
				    logger.debug(vmm.displayName() + " does not support getPreferredCloneDestination");
				}
			}

			// Non-preferred destinations are collected per manager and appended after that
			// manager's list is processed, keeping their original order.
			if (cloneDestinations != null && cloneDestinations.size() > 0) {
				List<VirtualMachineHostResource> adaptedCloneDestinations = new ArrayList<VirtualMachineHostResource>();
				for (CloneDest dest : cloneDestinations) {
					VirtualMachineHostResource adaptedCloneDest = CloneDestApiAdapter.adaptCloneDestination(dest);

					// A match needs both the id and the host name to agree; the preferred
					// destination's folder id is then copied onto the entry.
					if (preferredDest != null && preferredDest.getId().equals(adaptedCloneDest.getId()) &&
						preferredDest.getHostName().equals(adaptedCloneDest.getHostname())) {
						adaptedCloneDest.setIsPreferred(true);
						adaptedCloneDest.setFolderId(preferredDest.getFolderId());

						// Preferred destination should always be first
						result.add(0, adaptedCloneDest);
					} else {
						adaptedCloneDestinations.add(adaptedCloneDest);
					}
				}

				// Index 0 is in the whole result, so with managers A then B each having a
				// preferred entry, the order is B's preferred, A's preferred, A's others, then B's
				// others.
				result.addAll(adaptedCloneDestinations);
			}
		}

		return result;
	}


	/**
	 * Runs the test through ReplManager with false as its last flag and turns any error code into
	 * a PelvemexException.
	 */
	@Override
    public void testReplLink(String destHost, String authKey, String sourceIpAddress, int destPort) throws PelvemexException {

	    CommonReplErrorCode errorCode = getReplManager().testReplDestination(destHost, authKey, sourceIpAddress, destPort, false);

	    if (!errorCode.isNoError()) {
	        logger.debug("testReplDestination errorCode: " + errorCode.toString());
	        // The message text is looked up for the ASYNC replication type; the raw error code is
	        // only logged at debug.
	        throw new PelvemexException("Failed to test replication path: " + ReplManager.getInstance().getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
	    }
	}


    /**
     * @return number of virtual machines in system.
     */
    protected int getVmsCount() {
        // Counts every VM returned by HypervisorMultiplexor.allVirtualMachines.
        return HypervisorMultiplexor.getInstance().allVirtualMachines().size();
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public DatastoreStat getDatastorePerfSlice(String dsUuid) throws PelvemexException {
		try {
		    Date d = new Date();
		    // Start and end are the same instant, so the slice describes one moment.
		    DatastoreStat datastorePerfSlice = new DatastoreStat(d, d, null);

			// The max and min queries start seven days back and pass null as the end.
			Date daysAgo7 = Util.getTime7DaysAgo();
	        PerfStatsNormalizedSystemDataPoint dpCurrent = null;
	        PerfStatsNormalizedSystemDataPoint dp7DayMax = null;
	        PerfStatsNormalizedSystemDataPoint dp7DayMin = null;

	        try {
	            // Three separate queries, for the current point, the seven-day maximum and the
	            // seven-day minimum; any PersistenceException aborts the slice.
	            dpCurrent = new GetPerfStatsSystem().systemPerfStatsCurrent();
	            dp7DayMax = new GetPerfStatsSystem().systemPerfStatsMax(daysAgo7, null);
	            dp7DayMin = new GetPerfStatsSystem().systemPerfStatsMin(daysAgo7, null);
	        } catch (PersistenceException e1) {
				throw new PelvemexException("Failed to get dashboard data from database");
	        }

	        // Fill in the missing fields in the datastorePerfSlice from the DB data from above.
	        if (dpCurrent != null) {
	            // With no current data point, the summary fields keep their constructed values,
	            // while the space and VM counts below are still set.
	            dpCurrent.buildRealstoreSummaryForREST(datastorePerfSlice, ServiceUtils.getInstance().getUsableDiskSizeCached(),
	                    dp7DayMax, dp7DayMin);
	        }

	        // Estimate days till full
	        estimateDaysTillFull(datastorePerfSlice, dpCurrent);


	        // Sizes come from ServiceUtils' cached values converted from bytes to GiB; they are
	        // set after the days estimate, which reads only the remaining physical space.
	        datastorePerfSlice.setSpaceProvisionedGiB(Util.convertBytesToGB(ServiceUtils.getInstance().getProvisionedSizeCached()));
	        datastorePerfSlice.setSpaceTotalGiB(Util.convertBytesToGB(ServiceUtils.getInstance().getUsableDiskSizeCached()));
	        // The provisioned percent is taken as-is from the cache, not recomputed from the two
	        // sizes above.
	        datastorePerfSlice.setSpaceProvisionedPercent(ServiceUtils.getInstance().getProvisionedPercentCached());
	        datastorePerfSlice.setVmsCount(getVmsCount());

			return datastorePerfSlice;
		} catch (Exception e) {
			// Every failure, including the PelvemexException thrown above for database errors, is
			// wrapped again with this message.
			throw new PelvemexException("Problem getting datastore performance slice:" + e);
		}
	}

    /**
     * Key for the throttled slow-slope message; the static block registers it with LogInterval.DAY
     * when the class loads, before any instance logs through it.
     */
    private static final String THROTTLED_SLOW_SLOPE_LOGGER_KEY = "throttledSlowSlopeLogger";
    static {
        LogThrottler.register(THROTTLED_SLOW_SLOPE_LOGGER_KEY, LogInterval.DAY);
    }

    /**
     * Sets spaceRemainingDays on the slice by fitting a line to stored usage samples, so it must
     * run after the summary step that fills the remaining physical space.
     */
    protected void estimateDaysTillFull(DatastoreStat datastorePerfSlice, PerfStatsNormalizedSystemDataPoint current) {
        // -1 is the result for every early return below: a persistence error, fewer than four
        // samples, a slope under one million bytes per day, or more than 365 days.
        datastorePerfSlice.setSpaceRemainingDays(-1);

        // Compute days till full via linear regression.
        LinearRegression regression = new LinearRegression();
        try {
            ArrayList<SystemTrendDataPoint> samples = new GetUsageTrend().execute();
            for (SystemTrendDataPoint p : samples) {
                // Timestamps are divided by 86,400,000 ms per day, so the fitted slope is in bytes
                // per day; e.g. a sample at 172,800,000 ms becomes x = 2.0.
                double millisecondsPerDay = 24.0 * 60.0 * 60.0 * 1000.0;
                regression.dataPoint(p.getTime() / millisecondsPerDay, p.bytesInUse);
            }
        } catch (PersistenceException e) {
            logger.debug("Persistence exception getting usage trend: " + e.toString());
            return;
        }

        // At least four samples are needed; three or fewer leave the result at -1.
        if (regression.numPoints() < 4) {
            logger.debug("Not enough data points for usage trend.");
            return;
        }

        double slope = regression.slope();
        // Growth under one million bytes per day, including flat or falling usage, counts as no
        // usable trend.
        if (slope < 1e6) {
            LogThrottler.logDebug(logger, THROTTLED_SLOW_SLOPE_LOGGER_KEY, "Slope of usage trend: " + slope + " bytes/day");
            return;
        }



        // Remaining physical GiB is unboxed through Util.toPrimitive and multiplied by
        // Util.GIGA_BYTE, so it is in bytes like the slope.
        double freeSpace = Util.toPrimitive(datastorePerfSlice.getSpaceRemainingPhysicalGiB()) * Util.GIGA_BYTE;
        // Example: 4e11 free bytes at a slope of 2e9 bytes per day gives 200 days.
        double days = freeSpace / slope;
        logger.debug("Slope of usage trend: " + slope + ", " + days + " days to full.");

        // Estimates beyond a year are dropped and -1 stays; otherwise days is rounded as a float,
        // e.g. 200.4 becomes 200 and 200.5 becomes 201.
        if (days <= 365.0) {
            datastorePerfSlice.setSpaceRemainingDays(Math.round((float) days));
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page getTrendData(String dsUuid, PageFilterSpec params) {

        // The page is built from the request params before any query, so the early return on a
        // database error gives a page with no items or completion time set here.
        Page page = new Page(params);
        long startFindTime =  System.currentTimeMillis();
        com.pelvemex.api.rest.util.Util.Metric metric = null;

        // An optional metric query field narrows each converted point; blank leaves it null, which
        // also triggers latency filtering below.
        String metricName = params.getFieldValueFromQueryMap("metric");
        if (!StringUtils.isBlank(metricName)) {
            // translate this name into the metric type
            metric = com.pelvemex.api.rest.util.Util.toMetric(metricName);
        }

        List<DatastoreStat> dataPoints = null;
        try {
            // Fetches the points between since and until in ascending order, so the series handed
            // to setSortedStats is in time order.
            List<PerfStatsNormalizedSystemDataPoint> systemPerfStats = new GetPerfStatsSystem().systemPerfStats(params.getSince(), params.getUntil(), DatabaseOperation.Ordering.ASCENDING, 0);
            dataPoints = convertToSystemPerfSlice(systemPerfStats, metric);
        } catch (PersistenceException e) {
            logger.error("Persistence exception getting trend data: " + e.toString());
            return page;
        }

        // Abnormal latencies are filtered out when no metric was chosen or LATENCY was asked for;
        // any other single metric skips the filter.
        if (metric == null || metric.equals(com.pelvemex.api.rest.util.Util.Metric.LATENCY)) {
            dataPoints = (List<DatastoreStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(dataPoints);
        }

        Stats<DatastoreStat> slicePack = new Stats<DatastoreStat>();
        slicePack.setSortedStats(dataPoints);
        // Items hold a single Stats wrapper containing the whole series.
        page.setItems(Collections.singletonList(slicePack));

        // Completion time in milliseconds covers the query, conversion and filtering.
        page.setCompletedIn(System.currentTimeMillis() - startFindTime);
        return page;
    }

    /**
     * convert PerfStatsNormalizedSystemDataPoint to DatastoreStat
     */
    private List<DatastoreStat> convertToSystemPerfSlice(List<PerfStatsNormalizedSystemDataPoint> dps, com.pelvemex.api.rest.util.Util.Metric metric) {
        // Converts each point in input order by calling createSystemPerfSlice on the point itself
        // with the metric and a null third argument; an empty input gives an empty list.
        List<DatastoreStat> s = new ArrayList<DatastoreStat>();
        Iterator<PerfStatsNormalizedSystemDataPoint> itr = dps.iterator();
        while (itr.hasNext()) {
            PerfStatsNormalizedSystemDataPoint dp = itr.next();
            s.add(dp.createSystemPerfSlice(dp, metric, null));
        }
        return s;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Page getLatestTrendData(String dsUuid, PageFilterSpec params) {

        // Returns at most one point, the current system point, in the same page shape as
        // getTrendData.
        Page page = new Page(params);
        List<DatastoreStat> dataPoints = new ArrayList<DatastoreStat>();
        Stats<DatastoreStat> slicePack = new Stats<DatastoreStat>();

        long startFindTime = System.currentTimeMillis();
        com.pelvemex.api.rest.util.Util.Metric metric = null;

        String metricName = params.getFieldValueFromQueryMap("metric");
        if (!StringUtils.isBlank(metricName)) {
            // translate this name into the metric type
            metric = com.pelvemex.api.rest.util.Util.toMetric(metricName);
        }

        // Nothing is queried while the store is not accepting files; the page then has no items
        // set here.
        if (!Util.isRealstoreAcceptingFiles()) {
            return page;
        }

        PerfStatsNormalizedSystemDataPoint dp = null;
        // Any exception from the current-point query, not only PersistenceException, leads to the
        // same itemless page.
        try {
            dp = new GetPerfStatsSystem().systemPerfStatsCurrent();
        } catch (Exception e) {
            return page;
        }

        if (dp == null) {
            return page;
        }

        DatastoreStat perfSlice = dp.createSystemPerfSlice(dp, metric, null);
        // Mirrors getTrendData: a non-latency metric keeps the point as-is, while null or LATENCY
        // passes it through the abnormal-latency filter, whose returned list becomes the series.
        if (metric != null && !metric.equals(com.pelvemex.api.rest.util.Util.Metric.LATENCY)) {
            dataPoints.add(perfSlice);
        } else {
            dataPoints = (List<DatastoreStat>) AbnormalLatencyFilter.filterOutAbnormalLatencies(Collections.singletonList(perfSlice));
        }

        slicePack.setSortedStats(dataPoints);
        page.setItems(Collections.singletonList(slicePack));

        page.setCompletedIn(System.currentTimeMillis() - startFindTime);

        return page;
    }

    @Override
    public List<VirtualMachineSnapshotSchedule> getDistinctSchedules() {
        // Lists user schedules without duplicates, preceded by the system default schedule of each
        // of five types.
        List<VirtualMachineSnapshotSchedule> distinctSchedules = new ArrayList<VirtualMachineSnapshotSchedule>();

        // Holds one system default per schedule type; a later job of the same type replaces an
        // earlier one.
        Map<VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule> defaultScheduleMap = new HashMap<VirtualMachineSnapshotScheduleType, VirtualMachineSnapshotSchedule>();

        try {
            List<SnapshotJob> snapshotJobs = SnapshotManager.getInstance().getAllJobs();
            for (SnapshotJob job : snapshotJobs) {
                VirtualMachineSnapshotSchedule schedule = com.pelvemex.vm.Adapter.toSnapshotSchedule(job);
                if (schedule.getIsSystemDefaultSchedule()) {
                    defaultScheduleMap.put(schedule.getType(), schedule);
                } else if (!distinctSchedules.contains(schedule)) {
                    distinctSchedules.add(schedule);
                }
            }
        } catch (IOException e) {
            // On an I/O error the list returned holds only the user schedules seen so far and no
            // defaults.
            logger.debug("Failed to getAllJobsAsMap(): " + Log.backtrace(e));
            return distinctSchedules;
        }

        // Each of the five types looked up below is first passed to
        // Util.addDefaultScheduleIfNotFoundInMap with the map.
        Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotScheduleType.HOURLY);
        Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotScheduleType.DAILY);
        Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotScheduleType.WEEKLY);
        Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotScheduleType.MONTHLY);
        Util.addDefaultScheduleIfNotFoundInMap(defaultScheduleMap, VirtualMachineSnapshotScheduleType.QUARTERLY);

        // Each insert goes to index 0, so the final order is QUARTERLY, MONTHLY, HOURLY, DAILY,
        // WEEKLY, then the user schedules.
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.WEEKLY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.DAILY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.HOURLY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.MONTHLY));
        distinctSchedules.add(0, defaultScheduleMap.get(VirtualMachineSnapshotScheduleType.QUARTERLY));

        return distinctSchedules;
    }

    @Override
    public void updateSystemSnapshotSchedule(VirtualMachineSnapshotSchedule schedule) throws PelvemexException {
        // Converts the REST schedule to a system snapshot job, which SnapshotManager then adds or
        // updates, refreshes and announces with an event.
        SnapshotJob snapshotJob = com.pelvemex.vm.Adapter.toSystemSnapshotJob(schedule);
        try {
            // The event carries the session user and the lower-cased type name, e.g. "daily" for
            // DAILY.
            SnapshotManager.getInstance().addAndUpdateJobsAndRefreshAndPublishEvent(Collections.singletonList(snapshotJob),
                    ApiSessionContext.getApiSessionContext().getApiSessionUser(), schedule.getType().name().toLowerCase(), true);
        } catch (IOException e) {
            logger.debug("error creating schedule:" + Log.backtrace(e));
            // An I/O failure becomes a PelvemexException with the cause text, and the lag check
            // below is skipped.
            throw new PelvemexException("Set snapshot schedule failed: " + e.toString());
        }

        // The lag check runs only for a job with a real schedule, not the NonSchedule singleton,
        // and only after saving, so a thrown warning leaves the schedule already stored.
        if (snapshotJob.getSchedule() != NonSchedule.INSTANCE) {
            // A retention of -1 source minutes marks the schedule as inactive for the lag check.
            boolean isActiveSchedule = schedule.getRetentionSourceMinutes() != -1;
            String lagWarning = Util.getScheduleLagWarnings(schedule.getType(), schedule.getCronExpressions(), isActiveSchedule);
            if (lagWarning != null) {
                throw new PelvemexException(lagWarning);
            }
        }
    }

    @Override
    public List<HypervisorDatastore> getHypervisorDatastores(HypervisorType hypervisorType, String vmId)
            throws PelvemexException {

        List<HypervisorDatastore> allDataStores = new ArrayList<HypervisorDatastore>();

        if (vmId != null) {
            String pelvemexVmId = vmId;
            // The caller passes a Pelvemex VM id. Lookups below need the hypervisor instance UUID,
            // and an id with no association is rejected.
            vmId = UuidAssociation.getInstance().getInstanceUuid(vmId);
            if (vmId == null) {
                // The return value of Log.log serves as the exception message.
                throw new PelvemexException(Log.log(Log.Message.VCACHE_PELVEMEX_UUID_TO_INSTANCE_UUID_ASSOC, pelvemexVmId));
            }
        }

        VirtualMachineManager.Type type = null;
        // A null type is passed on as null; a non-null value other than the three handled ones is
        // rejected.
        if (hypervisorType != null) {
            if (hypervisorType == HypervisorType.VMWARE) {
                type = VirtualMachineManager.Type.VCENTER;
            } else if (hypervisorType == HypervisorType.RHEV) {
                type = VirtualMachineManager.Type.RHEV;
            } else if (hypervisorType == HypervisorType.HYPERV) {
                type = VirtualMachineManager.Type.HYPERV;
            } else {
                throw new PelvemexException("Unknown hypervisor manager type.");
            }
        }

        Collection<VirtualMachineManager> managers = HypervisorMultiplexor.getInstance().getRealManagers(type);
        for (VirtualMachineManager vmm : managers) {
            List<com.pelvemex.vm.Datastore> datastores = vmm.getAllDatastores();
            // Managers with a null or empty datastore list add nothing.
            if ((datastores == null) || (datastores.isEmpty())) {
                continue;
            }

            Set<com.pelvemex.vm.Datastore> preferredDatastores = null;
            // Preferred datastores are those of the VM as found in this manager; a manager that
            // does not know the VM marks none.
            if (vmId != null) {
                VirtualMachine vm = vmm.virtualMachineByUuid(vmId);
                if (vm != null) {
                    preferredDatastores =  vm.getDatastores();
                }
            }

            for(com.pelvemex.vm.Datastore ds: datastores) {
                // Null entries in the manager's list are skipped.
                if(ds == null) {
                    continue;
                }

                HypervisorDatastore datastore = new HypervisorDatastore(ds.getId());

                // Check and set preferred datastore
                if (preferredDatastores != null) {
                    for(com.pelvemex.vm.Datastore pds: preferredDatastores) {
                        // Datastores match on id only.
                        if (ds.getId().equals(pds.getId())) {
                            datastore.setIsPreferred(true);
                            break;
                        }
                    }
                }

                datastore.setDisplayName(ds.getName());
                datastore.setIpAddress(ds.getIpAddress());
                datastore.setMountDirectory(ds.getMountDirectory());
                // The hostname is set to the manager's name, not anything from the datastore.
                datastore.setHostname(vmm.managerName());

                com.pelvemex.vm.HypervisorType vmmHypervisorType = vmm.getHypervisorType();
                // Stays UNKNOWN for any other manager type, with an error logged; the message
                // names the requested type when one was given, not the manager's type.
                HypervisorType ht = HypervisorType.UNKNOWN;
                if (vmmHypervisorType == com.pelvemex.vm.HypervisorType.VMWARE) {
                    ht = HypervisorType.VMWARE;
                } else if (vmmHypervisorType == com.pelvemex.vm.HypervisorType.RHEV) {
                    ht = HypervisorType.RHEV;
                } else if (vmmHypervisorType == com.pelvemex.vm.HypervisorType.HYPERV) {
                    ht = HypervisorType.HYPERV;
                } else if (hypervisorType != null){
                    logger.error("Unknown hypervisor manager type:" + hypervisorType.name());
                } else {
                    logger.error("Unknown hypervisor manager type");
                }
                datastore.setHypervisorType(ht);

                allDataStores.add(datastore);
            }
        }

        // Preferred entries are counted across all managers to decide whether the mount-directory
        // rule runs.
        int preferredDatastoreSetCount = 0;
        for(HypervisorDatastore ds: allDataStores) {
            if(ds.getIsPreferred()) {
                preferredDatastoreSetCount++;
            }
        }

        // Several VM-based preferences are only warned about; each keeps its flag.
        if (preferredDatastoreSetCount > 1) {
            logger.warn("More than one (" + preferredDatastoreSetCount + ") datastore has been set as preferred");
        } else if (preferredDatastoreSetCount == 0) {
            // The mount-directory rule applies only when no VM-based preference was found. It can
            // mark more than one datastore, since every "/pelvemex" or "/pelvemex/" mount matches.
            for(HypervisorDatastore ds: allDataStores) {
                String dir = ds.getMountDirectory();
                if(StringUtils.isEmpty(dir)) {
                	continue;
                }
                // Exact match only: e.g. a mount at /pelvemex/ds1 is not marked.
                if(dir.equals("/pelvemex") || dir.equals("/pelvemex/")) {
                    ds.setIsPreferred(true);
                }
            }
        }

        return allDataStores;
	}

    @Override
    public VirtualMachineReplicationConfig getDefaultReplConfig() {
        // Reads the system default replication VM configuration and copies it into a new REST
        // config object.
        ReplVmConfiguration replVmConfig = getReplManager().getSystemDefaultReplVmConfiguration();

        VirtualMachineReplicationConfig replConfig = new VirtualMachineReplicationConfig();
        VirtualMachineReplConfigAdapter.adaptReplicationConfig(replVmConfig, replConfig);
        return replConfig;
    }

    @Override
    public void updateReplConfig(VirtualMachineReplicationConfig replConfig) throws PelvemexException {
        // Null input is rejected; an enabled config must name a replication path id, while a
        // disabled one may omit the path.
        if (replConfig == null) {
            throw new PelvemexException("Problem updating system replication configuration.  " +
                    "Update properties and values have not been specified.");
        }
        else if (!replConfig.getIsDisabled() &&
                (replConfig.getPath() == null || StringUtils.isEmpty(replConfig.getPath().getId())) ) {
            throw new PelvemexException("Problem updating system replication configuration.  " +
                    "Replication link information has not been specified.");
        }

        // A config without a path passes null as the path id.
        String pathId = (replConfig.getPath() == null) ? null : replConfig.getPath().getId();
        ReplVmConfiguration changedConfig = getReplManager().setSystemDefaultConfiguration(
                replConfig.getIsDisabled(), pathId, replConfig.getAlertThresholdMinutes());
        if (changedConfig == null) {
            // No changes
            return;
        }

        // The default is applied only after a change was recorded; null is passed as the argument.
        getReplManager().applySystemDefaultConfiguration(null);
    }

	@Override
	public List<Datastore> getDatastores(PageFilterSpec pageFilterSpec) throws PelvemexException {
		// TODO To be implemented
		return null;
	}

	@Override
	public String createStatsDownloadableUrl(String dsUuid, DatastoreStatDownloadableReportFilter filter)
			throws PelvemexException {
		 // Every call fails with this message.
		 throw new PelvemexException("This method is not implemented for VMstore.");
	}
	
	/**
	 * When getDistinctSchedules hits an I/O error it returns no defaults, and then the loop below
	 * builds one default per schedule type.
	 */
	private List<VirtualMachineSnapshotSchedule> getDefaultSnapshotSchedule(){
		List<VirtualMachineSnapshotSchedule> schedules = new ArrayList<VirtualMachineSnapshotSchedule>();
		List<VirtualMachineSnapshotSchedule> distinctSchedules = getDistinctSchedules();
		for(VirtualMachineSnapshotSchedule schedule: distinctSchedules) {
			if(schedule.getIsSystemDefaultSchedule()) {
				schedules.add(schedule);
			}
		}
		// If there is no default schedule, build the default ones here
		if (schedules.size() == 0) {
			// Builds one default for every VirtualMachineSnapshotScheduleType value via the REST
			// util's buildDefaultScheduleByType.
			for(VirtualMachineSnapshotScheduleType type: VirtualMachineSnapshotScheduleType.values()) {
				VirtualMachineSnapshotSchedule schedule = com.pelvemex.api.rest.util.Util.buildDefaultScheduleByType(type);
				schedules.add(schedule);
			}
		}
		
		return schedules;
	}


}
