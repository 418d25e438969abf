/*
 * Declares datastore operations: Uuid lookup, query search, a default datastore, field-restricted
 * updates, replication link create, update, delete and test, replication properties, clone
 * destinations, performance and trend data, snapshot schedules and downloadable stats URLs.
 * Through NFSAccessControlInterface it also requires the NFS access get and set. Trend queries
 * take a PageFilterSpec and return a Page, while searchDatastores returns an unpaged List.
 */
package com.pelvemex.api.rest.v110.broker;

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
import com.pelvemex.api.rest.v110.dto.domain.beans.perf.DatastoreStat;
import com.pelvemex.api.rest.v110.dto.domain.beans.repl.DatastoreReplicationPath;

import java.util.List;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;

public interface DatastoreBroker extends NFSAccessControlInterface {

    public Datastore getDatastore(Uuid uuid) throws PelvemexException;

    public List<Datastore> searchDatastores(MultivaluedMap<String, String> queryParams);

    public Datastore getDefaultDatastore() throws PelvemexException;

    public void updateDatastore(Datastore datastore, Set<String> fields) throws PelvemexException;

    public DatastoreReplicationPath createReplLink(
            Datastore datastore, DatastoreReplicationPath replicationPath) throws PelvemexException;

    public void updateReplLink(
            Datastore datastore, DatastoreReplicationPath replicationPath, Set<String> fields) throws PelvemexException;

    /**
     * Links are deleted by a String linkUuid within a datastore, while create and update take the
     * whole DatastoreReplicationPath.
     */
    public void deleteReplLink(Datastore datastore, String linkUuid) throws PelvemexException;

    /**
     * Takes raw connection values rather than a Datastore, so no datastore object is needed;
     * destPort is a plain int whose range the signature does not limit.
     */
    public void testReplLink(
            String hostname,
            String authKey,
            String sourceIpAddress,
            int destPort) throws PelvemexException;

    public void updateReplicationProperties(
            Datastore datastore, DatastoreReplicationInfo replInfo, Set<String> fields)
            throws PelvemexException;

    /**
     * Both arguments are Strings, so their order matters: dsUuid comes first, then vmId.
     */
    public List<VirtualMachineHostResource> getCloneDestinations(
            String dsUuid,
            String vmId) throws PelvemexException;

    /**
     * The trend methods below declare no checked exception, unlike this slice read, so their
     * failures can only be unchecked.
     */
    public DatastoreStat getDatastorePerfSlice() throws PelvemexException;

    public Page getTrendData(PageFilterSpec pageFilterParams);

    public Page getLatestTrendData(PageFilterSpec pageFilterParams);

    public List<VirtualMachineSnapshotSchedule> getDistinctSchedules();

    /**
     * Keyed by a manager name String rather than by a datastore or Uuid.
     */
    public List<VirtualMachineCustomizationSpec> getCloneCustomizationSpecs(
            String vcenterMgrName) throws PelvemexException;

    public void updateSystemSnapshotSchedule(VirtualMachineSnapshotSchedule schedule) throws PelvemexException;

    public String createStatsDownloadableUrl(DatastoreStatDownloadableReportFilter reportFilter) throws PelvemexException;

}
