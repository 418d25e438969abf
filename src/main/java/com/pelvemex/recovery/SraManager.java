package com.pelvemex.recovery;

import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraResponse;
import com.pelvemex.recovery.model.sra.PrepareFailoverSyncParams;
import com.pelvemex.recovery.model.sra.ReplicationParams;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

/**
 * Interface to SRA manager ,which processes commands from the SRA daemon and passes to the RecoveryManager.
 *
 * These internal SRA-related APIs required to complete a DR exercise with the Pelvemex VMWare SRA. Failover requests
 * from SRM are sent to a local SRA daemon, which invokes the corresponding SRA methods that eventually translate to Pelvemex SRA requests.
 *
 * Have your arrays' REST API information ready and available to SRM:
 *
 *  For the protected and recovery sites, you provide the IP addresses or hostnames and credentials required to access
 *  the array's REST API. Make sure the correct credentials are provided to each site.
 *
 *  Make sure to submit a hostname/FQDN to ensure that each array's management address is in the ca.cert array identity certificate.
 *
 *  Make sure each array's identity certificate (server certificate) is installed in the trusted store. Failover fails and
 *  a dialog box appears on SRM if the respective array identity certificate is not installed in the trusted store.
 *  Obtain and install the respective Certificate Authority (CA) root certificate from the array.
 */
public interface SraManager {

	/**
	 * @return true if the RecoveryManager can service the request.
	 */
	public boolean isReady();

	/**
	 * Discovers the storage array.
	 * <p>
	 *     The SRM client first discovers an array manager. This may involve an exchange of keys that the SRM user
	 *     authorizes. After the array manager has been successfully discovered, the SRM server requests storage array
	 *     discovery, by using the array manager, and provides a list of known (previously configured) storage arrays.
	 *     If the storage array is not discovered, SRM might not display it and might show Discovery errors.
	 * <p/>
	 *
	 * Discovering the storage array is an easy process. In the vSphere web client, select the site pair and navigate
	 * to <i>Configure> SRA Settings</i>, click <i>Discover Arrays</i> button, and once complete refresh the array pairs.
	 *
	 */
	public SraResponse discoverArrays() throws SraException;

	/**
	 * Discovers the devices for an array
	 * <p>
	 *     Device discovery is the discovery of the minimum set of storage devices to be managed on a particular array.
	 *     A storage device is a container of virtual machines. This generally corresponds to a storage container or
	 *     LUN but might be restricted. For example, a HP EVA might be considered a storage device, or multiple storage
	 *     targets can correspond to a storage device. The SRM catalog continues to show Not Protected errors until
	 *     devices are discovered.
	 * <p/>
	 *
	 * Discovering devices is an equally easy process. In the vSphere web client, select the site pair and navigate
	 * to <i>Configure> SRA Settings</i>, select the array, click <i>Discover Devices</i> button, and once complete
	 * refresh the array pairs.
	 */
	public SraResponse discoverDevices(String arrayId, String peerArrayId) throws SraException;

	/**
	 * Executes a planned or emergency failover operation as part of disaster recovery.
	 */
	public SraResponse failover(List<SraManagerImpl.SrmTargetGroup> groups) throws SraException;

	/**
	 * Starts a test failover operation as part of disaster recovery.
	 */
	public SraResponse testFailoverStart(List<SraManagerImpl.SrmTargetGroup> groups) throws SraException;

	/**
	 * Stops a test failover operations as part of disaster recovery.
	 */
	public SraResponse testFailoverStop(List<SraManagerImpl.SrmTargetGroup> groups) throws SraException;

	/**
	 * The SRA prepares for reverse replication of storage after a failover operation or during a cancellation of a
	 * disaster recovery (DR) test operation on the recovery site. You can prepare the storage devices for reverse
	 * replication after both datacenters are up again and the protection has been reconfigured.
	 *
	 * @param replicationParams the involved replications.
	 * @return the results of the prepare reverse replication operation.
	 */
	public SraResponse prepareReverseReplication(ReplicationParams replicationParams) throws SraException;

	/**
	 * Executes reverse replication if SRM supports the reverseReplication command.
	 *
	 * @param replicationParams the involved replications.
	 * @return the results of the reverse replication operation.
	 */
	public SraResponse reverseReplication(ReplicationParams replicationParams) throws SraException;

	/**
	 * The SRA prepares for restoration of the storage after a failover operation or after a cancellation of a disaster
	 * recovery (DR) test operation on the recovery site. You can prepare the storage devices for restore before restoring
	 * both datacenters to the state that existed before DR.
	 *
	 * @param replicationParams the involved replications.
	 * @return the results of the prepare restore replication operation.
	 */
	public SraResponse prepareRestoreReplication(ReplicationParams replicationParams) throws SraException;

	/**
	 * Restores replication direction to the state that existed before DR if SRM supports the restoreReplication command.
	 *
	 * @param replicationParams the involved replications.
	 * @return the results of the prepare restore replication operation.
	 */
	public SraResponse restoreReplication(ReplicationParams replicationParams) throws SraException;

	/**
	 * Query the replication settings for source and destination for the specified vm id.
	 *
	 * @param replicationParams the involved replications.
	 * @return the results of the replication settings operation.
	 */
	public SraResponse queryReplicationSettings(ReplicationParams replicationParams) throws SraException, IOException;

	/**
	 * By default only manual sync is supported on Pelvemex Storage.
	 * <p>
	 *     If a replicationId and prepare failover group is provided, perform a sync once on the corresponding replication.
	 *     If no replicationId is provided start a sync once for all enabled failover groups configured on this array.
	 * <p/>
	 *
	 * @param params the object containing details of the VMs involved in the failover.
	 */
	public SraResponse syncOnce(PrepareFailoverSyncParams params) throws SraException;

	/**
	 * By default only manual sync is supported on Pelvemex Storage.
	 * <p>
	 *     Check if the sync once has finished for the failover group PIT.
	 * <p/>
	 *
	 * @param params the object containing details of the VMs involved in the failover.
	 */
	public SraResponse querySyncStatus(PrepareFailoverSyncParams params) throws SraException;

	/**
	 * @param params the object containing details of the VMs involved in the failover.
	 */
	public SraResponse prepareFailover(PrepareFailoverSyncParams params) throws SraException;

	/**
	 * Defines how the SRA handles the supportRequest command sent from VMware SRM. When SRM performs a discovery of the
	 * array manager, SRM exchanges keys with the array manager. This key exchange can occur only if the SRM user accepts
	 * the exchange.
	 * <p>
	 *     Depending on your configuration, a support request sent from the Site Recovery Manager server might require
	 *     confirmation from the storage vendor’s support personnel.
	 * <p/>
	 *
	 * @param supportRequest Data blob sent from VMware SRM.
	 */
	public SraResponse processSupportRequest(String supportRequest) throws SraException;

	/**
	 * Gets the audit events of SRM operations (discovery, failover, test failover, etc) by a client
	 *
	 * @param operationId the operation id of the client's session
	 * @return the audit events in the form of a JSON array
	 */
   public String getAuditEvents(UUID operationId);
}
