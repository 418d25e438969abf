package com.pelvemex.repl;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.collector.ReplicationInventory;
import com.pelvemex.db.GlobalVar;
import com.pelvemex.event.Event;
import com.pelvemex.event.EventService;
import com.pelvemex.event.EventSubscriber;
import com.pelvemex.event.EventType;
import com.pelvemex.ipc.generated.CloudReplDestinationParams;
import com.pelvemex.ipc.generated.ReplErrorCode;
import com.pelvemex.ipc.generated.ReplSrcAuthenticationInfo;
import com.pelvemex.log.LogInterval;
import com.pelvemex.log.LogThrottler;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.repl.common.CommonReplErrorCode;
import com.pelvemex.sm.common.management.ManagementService;
import com.pelvemex.util.Log;
import com.pelvemex.util.Log.Message;
import com.pelvemex.util.PelvemexDebugLogger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.conn.util.InetAddressUtils;
import org.quartz.SchedulerException;

/**
 * Keeps replication, migration and cloud link caches keyed by id and drives the file system
 * replication service for them.
 */
public class ReplManager implements ManagementService, EventSubscriber, ReplicationInventory {

    protected static PelvemexDebugLogger tLogger;
    protected ReplThrottleManager replThrottleMgr = ReplThrottleManager.getInstance();
    /**
     * Guards repLinks, migrationLinks and cloudReplLinks. The synchronized methods lock the
     * instance, which is a different lock.
     */
    protected final Object cacheLock = new Object();
    protected Map<String, ReplLink> repLinks = new HashMap<>();
    protected Map<String, ReplLink> migrationLinks = new HashMap<>();
    protected Map<String, ReplLink> cloudReplLinks = new HashMap<>();

    public synchronized void setVaaiOffloadReplInfo(VAAIOffloadReplInfo replInfo) throws PelvemexException {
        if (replInfo == null) {
            throw new PelvemexException("VAAIOffloadReplInfo argument is null.");
        }
        ReplErrorCode errorCode = null;
        try {
            List<ReplSrcAuthenticationInfo> replSrcAuthInfoList = new ArrayList<ReplSrcAuthenticationInfo>();
            // One authentication entry is wrapped in a list, and the port is narrowed to int for
            // the IPC structure.
            ReplSrcAuthenticationInfo replSrcAuthInfo = new ReplSrcAuthenticationInfo(replInfo.getIps(), replInfo.getAuthKey(),
                    (int) (replInfo.getPort()), replInfo.getPreferredIp());
            replSrcAuthInfoList.add(replSrcAuthInfo);
            errorCode = getReplicationService().beginRemoteOffloadAndSetAuthInfo(replSrcAuthInfoList);
        } catch (Throwable t) {
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to set remote offload authentication information: " + Log.backtrace(t) });
            throw new PelvemexException("Failed to set remote offload authentication information.");
        }

        // Any code other than ReplErrNoError is a failure. The logged text and the exception text
        // are built with different flag values.
        if (!ReplErrorCode.ReplErrNoError.equals(errorCode)) {
            tLogger.debug("beginRemoteOffloadAndSetAuthInfo errorCode: " + errorCode.toString());
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to set remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), false, ReplicationType.ASYNC) });
            throw new PelvemexException("Failed to set remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), true, ReplicationType.ASYNC));
        }
    }

    public synchronized void deleteVaaiOffloadReplInfo(List<String> ipAddresses) throws PelvemexException {
        // Both null and an empty list are rejected before the service is called.
        if (CollectionUtils.isEmpty(ipAddresses)) {
            throw new PelvemexException("IP addresses argument is null or empty.");
        }
        ReplErrorCode errorCode = null;
        try {
            errorCode = getReplicationService().endRemoteOffload(ipAddresses);
        } catch (Throwable t) {
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to clear remote offload authentication information: " + Log.backtrace(t) });
            throw new PelvemexException("Failed to set remote offload authentication information.");
        }

        if (!ReplErrorCode.ReplErrNoError.equals(errorCode)) {
            tLogger.debug("endRemoteOffload errorCode: " + errorCode.toString());
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to clear remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), false, ReplicationType.ASYNC) });
            throw new PelvemexException("Failed to clear remote offload replication authentication information: "
                    + getErrorCodeMessage(new CommonReplErrorCode(errorCode), true, ReplicationType.ASYNC));
        }
    }

    public synchronized void setServerPortNumber(int serverPortNumber) throws PelvemexException {
        try {
            tLogger.debug("setServerPortNumber");
            CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().setAsyncServerPortNumber(serverPortNumber);
            if (errorCode.isNoError()) {
                // The last-updated time is recorded only when the port change succeeded.
                GlobalVar.setReplPassphrasePortLastupdatedTimeInMs(System.currentTimeMillis());
            } else {
                tLogger.debug("setServerPortNumber errorCode: " + errorCode.toString());
                Log.log(Message.REPL_FILESYSTEM_ERROR,
                        new Object[] { "Failed to set local listening server port: " + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC) });
                throw new PelvemexException("Failed to set listening port: " + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
            }

        } catch (Throwable t) {
            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { "Failed to set local listening server port: " + Log.backtrace(t) });
            throw new PelvemexException("Failed to set local listening server port.");
        }
    }

    public ReplLink createReplLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith) throws PelvemexException {
        // Plain replication links carry smFlags 0.
        return createReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith, 0);
    }

    /**
     * Create a new migration ReplLink object with the above params.
     *
     * @param String
     *            label
     * @param String
     *            sourceIp
     * @param String
     *            destinationIp
     * @param int
     *            destinationPort
     * @param String
     *            destinationAuthKey
     * @param Boolean
     *            enableThrottle
     * @param String
     *            startTime
     * @param String
     *            endTime
     * @param long
     *            peakBandwidth
     * @param long
     *            nonPeakBandwith
     * @return ReplLink
     * @throws PelvemexException
     */
    public ReplLink createMigrationLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith) throws PelvemexException {
        return createReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith,
                ReplSmFlagsHelper.MIGRATION_FLAGS);
    }

    public ReplLink createRemoteOdxLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith) throws PelvemexException {
        return createReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith,
                ReplSmFlagsHelper.REMOTE_ODX_FLAGS);
    }

    /**
     * Shared path for plain, migration and remote ODX links, which differ only in smFlags. The
     * order is: file system running check, null check, destination check outside cacheLock, then
     * count, throttle and label checks and the push, all under cacheLock. Any hostname lookup
     * therefore runs without holding cacheLock.
     */
    private ReplLink createReplLink(String label, String sourceIp, String destinationIp, int destinationPort, String destinationAuthKey, Boolean enableThrottle,
            String startTime, String endTime, long peakBandwidth, long nonPeakBandwith, long smFlags) throws PelvemexException {

        if (isFileSystemRunning() == false) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }
        // Every null argument is listed, for example "label, destinationAuthKey", so one error
        // names all of them.
        if ((label == null) || (sourceIp == null) || (destinationIp == null) || (destinationAuthKey == null)) {
            List<String> nullParams = new ArrayList<String>();
            if (label == null) {
                nullParams.add("label");
            }
            if (sourceIp == null) {
                nullParams.add("sourceIp");
            }
            if (destinationIp == null) {
                nullParams.add("destinationIp");
            }
            if (destinationAuthKey == null) {
                nullParams.add("destinationAuthKey");
            }
            throw new PelvemexException("Failed to create replication link.  The following parameters are null: " + StringUtils.join(nullParams, ", "));
        }

        // Create always has a non-null destination at this point, so the null early return in
        // validateDestinationAddress is not reached from here.
        validateDestinationAddress(destinationIp);

        synchronized (cacheLock) {
            // The count check, the label check and pushReplLink run under the same cacheLock hold,
            // so two concurrent creates cannot both pass the limit or both claim one label.
            validateReplicationCount();
            /**
             * Populate fields common to all ReplLink objects.
             */
            ReplThrottle throttle = null;
            // A caller throttle is kept only when both times are set and both bandwidths are above
            // zero. Otherwise the throttle is disabled with default times and zero bandwidth, and
            // enableThrottle is ignored. For example, peak 100 with non-peak 0 gives a disabled
            // throttle.
            if (startTime != null && endTime != null && peakBandwidth > 0 && nonPeakBandwith > 0) {
                throttle = new ReplThrottle(enableThrottle, startTime, endTime, peakBandwidth, nonPeakBandwith);
            } else {
                throttle = new ReplThrottle(false, ReplThrottleManager.DEFAULT_START_TIME, ReplThrottleManager.DEFAULT_END_TIME, 0L, 0L);
            }

            ReplLink replLink = new ReplLink(label, sourceIp, destinationIp, destinationPort, destinationAuthKey, throttle, smFlags);

            tLogger.debug("Creating ReplLink: " + replLink.toString());

            // The default throttle is validated as well, so invalid default times also block
            // creation.
            if (!replThrottleMgr.validateStartEndTime(replLink.getThrottle())) {
                throw new PelvemexException("Replication throttle contains invalid settings.");
            }

            // The label must be unique before the link is pushed.
            if (!isLabelUnique(replLink.getLabel())) {
                throw new PelvemexException("Replication path with label " + replLink.getLabel() + " already exists.");
            }

            ReplLink toRet = pushReplLink(replLink);
            tLogger.info("Created replLink: " + toRet.toString());
            return toRet;
        }
    }

    /**
     * Validates that the destination address passed in is not local: rejects loopback and this appliance's own IPs.
     * Resolves the name first if it is a hostname rather than an IPv4 address.
     *
     * @param destinationAddress
     * @throws PelvemexException
     */
    protected void validateDestinationAddress(String destinationAddress) throws PelvemexException {
        // A null address returns without validation.
        if (destinationAddress == null) {
            return;
        }
        destinationAddress = destinationAddress.trim();
        // The literal loopback address and localhost are rejected before any lookup.
        if ("127.0.0.1".equalsIgnoreCase(destinationAddress) || "localhost".equalsIgnoreCase(destinationAddress)) {
            throw new PelvemexException("Replication destination is invalid. System can not replicate to itself.");
        }
        List<ArrayList<ApplianceIp>> allIpsList = getAllIpsList();
        // A null list from getAllIpsList skips the appliance IP comparison, so the destination is
        // accepted.
        if (allIpsList == null) {
            tLogger.debug("Cannot validate replication destination as no applicance IPs are returned.");
            return;
        }
        // Any text that is not an IPv4 literal, including an IPv6 literal, goes through
        // resolveHostname. A name that cannot be resolved is accepted without further checks.
        if (!InetAddressUtils.isIPv4Address(destinationAddress)) {
            try {
                destinationAddress = resolveHostname(destinationAddress);
            } catch (UnknownHostException e) {
                tLogger.debug("Cannot validate the replication destination(destinationAddress) as the destinationAddress cannot be resolved.");
                return;
            }
        }
        for (ArrayList<ApplianceIp> ipConfigs : allIpsList) {
            for (ApplianceIp ipConfig : ipConfigs) {
                // The comparison is a case-insensitive string match of the resolved address
                // against each appliance IP in every group.
                if (destinationAddress.equalsIgnoreCase(ipConfig.getIp())) {
                    throw new PelvemexException("Replication destination is invalid. System can not replicate to itself.");
                }
            }
        }
    }

    /**
     * Get all IPs for this appliance
     *
     * @throws PelvemexException
     */
    protected List<ArrayList<ApplianceIp>> getAllIpsList() throws PelvemexException {
        PelvemexSystem pelvemexSystem = new PelvemexSystem();
        List<ArrayList<ApplianceIp>> allIpsList = pelvemexSystem.getAllIps();
        // The assertion runs only when assertions are enabled. Callers iterate every group, so a
        // different group count does not change their logic.
        assert (allIpsList.size() == 3) : "Programmer error: expected 3 list of IPs but received: " + allIpsList.size();
        return allIpsList;
    }

    /**
     * Resolves the hostname based on the name server.
     *
     * @param hostname
     * @return
     * @throws UnknownHostException
     */
    protected String resolveHostname(String hostname) throws UnknownHostException {

        // Only the single address returned by getByName is compared against the appliance IPs.
        InetAddress addr = InetAddress.getByName(hostname);
        if (addr == null || addr.getHostAddress() == null) {
            throw new UnknownHostException("Hostname resolution returned empty values.");
        }
        return addr.getHostAddress();
    }

    private boolean validateReplicationCount() throws PelvemexException {
        int replLinkCount = getReplLinkCount() + getMigrationLinkCount();
        // The limit is re-read from the system property on every call and defaults to 64. A
        // non-numeric value throws NumberFormatException. Replication and migration links share
        // the limit, so 40 + 24 existing links block the next create. The method only ever returns
        // true; failure is signalled by the exception.
        int MAX_REPLICATION_PATH_LIMIT = Integer.parseInt(System.getProperty("api.replication.path.limit.max", "64"));
        if (replLinkCount >= MAX_REPLICATION_PATH_LIMIT) {
            Log.log(Message.REPL_PATH_LIMIT_REACHED_ALERT, new Object[] { replLinkCount, MAX_REPLICATION_PATH_LIMIT });
            throw new PelvemexException(String.format(Message.REPL_PATH_LIMIT_REACHED_ALERT.getMessage(), replLinkCount, MAX_REPLICATION_PATH_LIMIT));
        }
        return true;
    }

    public ReplLink removeReplLink(String id) throws PelvemexException {
        // Public removal always deletes the destination from the file system as well.
        return removeReplLinkInternal(id, true);
    }

    private ReplLink removeReplLinkInternal(String id, boolean removeFromFS) throws PelvemexException {

        if (isFileSystemRunning() == false) {
            throw new PelvemexException("File System is not running. Modification operation is not allowed.");
        }
        if (id == null) {
            throw new PelvemexException("Invalid parameter: id is null.");
        }

        synchronized (cacheLock) {
            // Replication links are searched first, then migration links.
            ReplLink replLink = findReplLink(id);
            /* Fall back to the migration links if the above call returned null */
            if (replLink == null) {
                replLink = findMigrationLink(id);
            }
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: No object found for the id.");
            }
            tLogger.debug("Removing ReplLink: " + replLink.toString());
            // A link already marked deleted is returned unchanged, so repeated removal is a no-op.
            if (replLink.getDeleted() == 1) {
                return replLink;
            }
            // All changes go to a clone, so the cached link keeps deleted == 0 until the file
            // system delete, the schedule removal and persistence have all succeeded.
            ReplLink clone = (ReplLink) replLink.clone();
            clone.setDeleted((byte) 1);

            ReplVmConfiguration config = getSystemDefaultReplVmConfiguration();
            // A link named by an enabled system default replication configuration cannot be
            // removed.
            if (config != null && StringUtils.isNotBlank(config.getReplLink()) && !config.isDisabled() && id.equals(config.getReplLink())) {
                ReplErrorCode errorCode = ReplErrorCode.ReplErrInUse;
                tLogger.debug("Remove ReplLink, errorCode: " + errorCode.toString());
                String message = "Failed to remove replication destination: ReplDestination is in use by SYSTEM DEFAULT Replication.";
                Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message });
                throw new PelvemexException(message);
            }

            // The type selects the wording of the error message for cloud or async destinations.
            ReplicationType type = (clone.isCloudDestination()) ? ReplicationType.CLOUD : ReplicationType.ASYNC;

            if (removeFromFS) {
                try {

                    CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().deleteReplDestination(clone);
                    if (!errorCode.isNoError()) {
                        tLogger.debug("Remove ReplLink from FS, errorCode: " + errorCode.toString());
                        // A destination the file system no longer knows counts as removed, so
                        // removal can be retried after an earlier partial failure.
                        if (errorCode.isErrDestinationNotFound()) {
                            // From the perspective of removal, this is fine
                        } else {
                            String message = "Failed to remove replication destination: ";
                            Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + getErrorCodeMessage(errorCode, false, type) });
                            throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, type));
                        }
                    }
                } catch (Throwable t) {
                    String message = "Failed to delete repl destination in the file system.";
                    Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + " Exception: " + t.toString() });
                    throw new PelvemexException(message);
                }

                // The deletion event is published only after the file system delete succeeded, and
                // only when a repository id is present. The assertion above it runs only when
                // assertions are enabled.
                if (type == ReplicationType.CLOUD) {
                    assert StringUtils.isNotBlank(clone.getCloudReplLinkDestination().getRepoId()) : "CLOUD_REPL_LINK_DELETED event must be posted with a cloud repositoryId";
                    if (StringUtils.isNotBlank(clone.getCloudReplLinkDestination().getRepoId())) {
                        tLogger.debug("Posting CLOUD_REPL_LINK_DELETED event");
                        Event event = new Event(EventType.CLOUD_REPL_LINK_DELETED, replLink.getCloudReplLinkDestination().getRepoId());
                        EventService.getInstance().publish(event);
                    }
                }
            }

            // Update this in persistence - we do this only after timer is removed, so that persistence store is not left with
            // this object when we have failed to clear up the
            // timer
            try {
                replThrottleMgr.removeThrottleSchedule(clone);
                clone = persistReplLink(clone);
            } catch (SchedulerException ex) {
                Log.log(Message.REPL_UPDATE_THROTTLE_ERROR, new Object[] { clone.toString() + ". Failed to remove timer. Exception: " + ex.toString() });
                throw new PelvemexException("Failed to remove the object due to throttle schedule" + ex.toString());
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Message.REPL_PERSIST_ERROR, LogInterval.HOUR, clone.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to delete the object due to internal error." + ex.toString());
            } catch (Exception e) {
                throw new PelvemexException("Failed to delete the object due to internal error." + e.toString());
            }

            // Update the caches
            if (replLink.isCloudDestination()) {
                return cloudReplLinks.remove(id);
            }
            ReplLink deleted = repLinks.remove(id);
            if (deleted == null) {
                deleted = migrationLinks.remove(id);
            }
            tLogger.info("Deleted replLink: " + id);
            return clone;
        }
    }

    /**
     * Update the label of an existing ReplLink object.
     * Can modify only the label.
     * @param String id
     * @param String newLabel
     * @return ReplLink
     * @throws PelvemexException
     */
    public ReplLink updateReplLinkLabel(String id, String newLabel) throws PelvemexException {
        if (id == null) {
            throw new PelvemexException("Invalid parameter: id is null.");
        }

        synchronized (cacheLock) {
            // Only findReplLink is consulted here, unlike removal, which also falls back to
            // migration links.
            ReplLink replLink = findReplLink(id);
            if (replLink == null) {
                throw new PelvemexException("Invalid parameter: No object found for the id.");
            }
            tLogger.debug("Updating ReplLink label: " + replLink.toString());


            // The label uniqueness check covers only newLabel; the id is not compared.
            if (!isLabelUnique(newLabel)) {
                throw new PelvemexException("Replication path with label " + newLabel + " already exists.");
            }
            replLink.setLabel(newLabel);
            try {
                replLink = persistReplLink(replLink);
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLink.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes due to persistence error.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes due to persistence error." + e.toString());
            }

            return replLink;
        }
    }    
    
    public ReplLink updateReplLinkKeys(String id, String sourceIp, String destinationIp, int destinationPort, String authKey) throws PelvemexException {
        synchronized (cacheLock) {
            ReplLink replLinkPassed = findReplLink(id);
            if (replLinkPassed == null) {
                throw new PelvemexException("No object found.");
            }

            StringBuilder buf = new StringBuilder();

            buf.append("updateReplLinkKeys: ");
            // The file system destination id stays the same; only its parameters are modified.
            long destId = replLinkPassed.getReplDestId();
            // For cloud destinations only the source IP changes; the destinationIp,
            // destinationPort and authKey arguments are ignored.
            if (replLinkPassed.isCloudDestination()) {
                buf.append(", sourceIp: ");
                buf.append(sourceIp);
                tLogger.debug(buf);

                try {
                    // Preserve the original destination parameters, but set the new sourceIp
                    final ReplLink cloneLink = (ReplLink) replLinkPassed.clone();
                    cloneLink.setSourceIp(sourceIp);

                    // The parameters are built from the clone, so the cached link is unchanged if
                    // the file system call throws.
                    CloudReplDestinationParams destParams = this.createCloudDestinationParams(cloneLink);
                    CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().modifyCloudReplDestination(destId, destParams);
                    if (!errorCode.isNoError()) {
                        tLogger.debug("modifyCloudReplDestination errorCode: " + errorCode.toString());
                        String message = "Failed to modify cloud replication destination";
                        message += ": ";
                        Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + getErrorCodeMessage(errorCode, false, ReplicationType.CLOUD) });
                        throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.CLOUD));
                    }
                } catch (Throwable t) {
                    String message = "Failed to change source IP for cloud replication destination in the file system. ";
                    Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + Util.getMessage(t) });
                    throw new PelvemexException(message);
                }
                // The cached link takes the new source IP only after the file system accepted the
                // change. Persisting comes after this.
                replLinkPassed.setSourceIp(sourceIp);

            } else {
                // A new destination gets the same self-replication check as create.
                validateDestinationAddress(destinationIp);

                buf.append(" id: ");
                buf.append(id);
                buf.append(", sourceIp: ");
                buf.append(sourceIp);
                buf.append(", destIp: ");
                buf.append(destinationIp);
                buf.append(", destPort: ");
                buf.append(destinationPort);
                // The auth key is masked so it never reaches the debug log.
                buf.append(", authKey: ***");
                tLogger.debug(buf);
                try {
                    CommonReplErrorCode errorCode = getReplicationServiceMultiplexor().modifyAsyncReplDestination(destId, destinationIp, authKey, sourceIp,
                            destinationPort);
                    if (!errorCode.isNoError()) {
                        tLogger.debug("updateReplLinkKeys errorCode: " + errorCode.toString());
                        String message = "Failed to update replication destination";
                        message += ": ";
                        Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + getErrorCodeMessage(errorCode, false, ReplicationType.ASYNC) });
                        throw new PelvemexException(message + getErrorCodeMessage(errorCode, true, ReplicationType.ASYNC));
                    }
                } catch (Throwable t) {
                    String message = "Failed to update replication on filesystem.";
                    message = Log.log(Message.REPL_FILESYSTEM_ERROR, new Object[] { message + Util.getMessage(t) });
                    throw new PelvemexException(message);
                }
                // The cached fields change only after modifyAsyncReplDestination reports no error.
                replLinkPassed.setSourceIp(sourceIp);
                replLinkPassed.setDestinationIp(destinationIp);
                replLinkPassed.setDestinationAuthKey(authKey);
                replLinkPassed.setDestinationPort(destinationPort);
            }
            try {
                replLinkPassed = persistReplLink(replLinkPassed);
            } catch (IOException ex) {
                LogThrottler.logMessage("replLink", Message.REPL_PERSIST_ERROR, LogInterval.HOUR, replLinkPassed.toString() + ". Exception: " + ex.toString());
                throw new PelvemexException("Failed to save the changes to JSON-DB.");
            } catch (Exception e) {
                throw new PelvemexException("Failed to save the changes to JSON-DB. " + e.toString());
            }
            return replLinkPassed;
        }
    }

}
