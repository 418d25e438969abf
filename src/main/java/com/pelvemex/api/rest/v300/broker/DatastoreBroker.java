package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.broker.NFSAccessControlInterface;
import com.pelvemex.api.rest.v110.dto.Page;
import com.pelvemex.api.rest.v110.dto.PageFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreReplicationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.DatastoreStatDownloadableReportFilter;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineCustomizationSpec;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineHostResource;
import com.pelvemex.api.rest.v110.dto.domain.beans.VirtualMachineSnapshotSchedule;
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v300.dto.domain.Datastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorDatastore;
import com.pelvemex.api.rest.v300.dto.domain.beans.HypervisorType;
import com.pelvemex.api.rest.v300.dto.domain.beans.repl.VirtualMachineReplicationConfig;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Implementations must also supply every method of NFSAccessControlInterface.
 */
public interface DatastoreBroker extends NFSAccessControlInterface {

    /**
     * The public abstract modifiers are implicit in an interface, and removing them changes
     * nothing.
     */
    public abstract Datastore getDatastore(Uuid uuid) throws PelvemexException;

    /**
     * Returns a plain List rather than a Page, although it takes a PageFilterSpec.
     */
    public abstract java.util.List<Datastore> getDatastores(PageFilterSpec pageFilterSpec) throws PelvemexException;

    /**
     * The query parameters are a multimap, so one key may carry several values. This method
     * declares no checked exception.
     */
    public abstract java.util.List<Datastore> searchDatastores(MultivaluedMap<String, String> queryParams);

    /**
     * Takes no arguments, unlike the other lookups.
     */
    public abstract Datastore getDefaultDatastore() throws PelvemexException;

    public abstract java.util.List<HypervisorDatastore> getHypervisorDatastores(HypervisorType hypervisorType, String vmId) throws PelvemexException;

    /**
     * updateColumnsList is a Set despite its name, so a repeated column name counts once.
     */
    public abstract void updateDatastore(Datastore datastore, java.util.Set<String> updateColumnsList) throws PelvemexException;

    /**
     * Replication link operations all take the owning Datastore along with the link.
     */
    public abstract DatastoreReplicationPath createReplLink(Datastore datastore, DatastoreReplicationPath replLinkSpec) throws PelvemexException;

    public abstract void updateReplLink(Datastore datastore, DatastoreReplicationPath replLink, java.util.Set<String> updateColumnsList) throws PelvemexException;

    /**
     * Deletes by link id string, whereas update takes the whole DatastoreReplicationPath.
     */
    public abstract void deleteReplLink(Datastore datastore, String replLinkId) throws PelvemexException;

    /**
     * port is a plain int, so the type alone allows values outside 0 to 65535.
     */
    public abstract void testReplLink(String remoteAddress, String authKey, String sourceIpAddress, int port) throws PelvemexException;
    /**
     * updatedColumnsList is a Set, so a repeated column name counts once.
     */
    public abstract void updateReplicationProperties(Datastore datastore, DatastoreReplicationInfo replicationProperties, java.util.Set<String> updatedColumnsList) throws PelvemexException;

    /**
     * Get eligible replication target datastores and hypervisor managers(where
     * the source replicated datastores are also mapped)
     *
     * @param storageContainerId storage container id
     * @param vmId               vmid to find applicable replication target datastores and hypervisor managers
     * @param snapshotId         snapshot id
     * @param hypervisorType     hypervisor type
     * @return list of eligible replication target datastores and hypervisor
     * managers
     * @throws PelvemexException exception thrown
     */
    public abstract java.util.List<VirtualMachineHostResource> getCloneDestinations(String storageContainerId, String vmId, String snapshotId, String hypervisorType)
            throws PelvemexException;

    /**
     * To get info from perf slice (latest) for a datastore
     *
     * @param datastoreUuid datastore uuid
     * @return latest stat slice for the datastore
     * @throws PelvemexException exception thrown else returns datastore stat slice
     */
    public abstract DatastoreStat getDatastorePerfSlice(String datastoreUuid) throws PelvemexException;

    /**
     * To collect and return trend data stats for a datastore
     *
     * @param datastoreUuid The UUID of the datastore to collect the trend data stats
     * @param pageFilterSpec Default range will be used if date is not provided
     * @return The collected TrendData stats for a datastore
     */
    public abstract com.pelvemex.api.rest.v110.dto.Page getTrendData(String datastoreUuid, PageFilterSpec pageFilterSpec);
    
    /**
     * To collect the trend data stats from the latest perf slice date
     *
     * @param datastoreUuid The UUID of the datastore
     * @param pageFilterSpec The filter specification used to construct pagination
     * @return Page
     */
    public abstract Page getLatestTrendData(String datastoreUuid, PageFilterSpec pageFilterSpec);

    /**
     * To get the schedules of the datastore
     *
     * @return list of {@link VirtualMachineSnapshotSchedule} of all snapshot
     * schedules
     */
    public abstract java.util.List<VirtualMachineSnapshotSchedule> getDistinctSchedules();

    /**
     * Get All Customization Specs
     *
     * @return all customization specs
     */
    public abstract java.util.List<VirtualMachineCustomizationSpec> getCloneCustomizationSpecs(String vcenterMgrName) throws PelvemexException;

    /**
     * Update system-wide snapshot schedule
     *
     * @param systemSnapshotSchedule The system snapshot schedule
     * @throws PelvemexException
     */
    public abstract void updateSystemSnapshotSchedule(VirtualMachineSnapshotSchedule systemSnapshotSchedule) throws PelvemexException;

    /**
     * Get the default replication configuration.
     */
    public abstract VirtualMachineReplicationConfig getDefaultReplConfig();

    /**
     * Takes only the config, while the VirtualMachineBroker method of the same name also takes the
     * VM and a column set.
     */
    public abstract void updateReplConfig(VirtualMachineReplicationConfig vmReplConfig) throws PelvemexException;

	/**
	 * The download URL is returned as a String.
	 */
	public abstract String createStatsDownloadableUrl(String id, DatastoreStatDownloadableReportFilter filter) throws PelvemexException;
}
