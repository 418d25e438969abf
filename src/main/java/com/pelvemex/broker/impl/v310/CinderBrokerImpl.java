/*
 * Turns Cinder requests into snapshot-manager calls. One path clones an existing snapshot to
 * destination paths. The other creates file snapshots and can reuse one whose deletion policy is
 * DELETE_ON_ZERO_CLONE_REFERENCES. Snapshot UUIDs are resolved to global IDs through the snapshot
 * inventory before SnapshotManager is used. The class keeps no instance state: both collaborators
 * are singletons. Snapshot creation reaches them through the two public getters, so a subclass can
 * substitute them there.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.broker.CinderBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.ValidationException.ValidationExceptionType;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.cinder.CinderSnapshotSpec;
import com.pelvemex.collector.SnapshotInventory;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.collector.SnapshotInventoryNotReadyException;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.snapshot.SnapshotManager;
import com.pelvemex.platform.dataTransfer.CloneKind;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Log;
import com.pelvemex.vm.vcenter.SnapshotPelvemexUuid;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.thrift.TException;

/**
 * Broker for Cinder clone and snapshot calls. Each public method validates its spec first, then
 * wraps every lower-level failure in a PelvemexException after logging it.
 */
public class CinderBrokerImpl implements CinderBroker {

    /**
     * Prefix of every missing-field message; the field names follow, joined with ", ".
     */
    public static final String MISSING_VARIABLES_MSG = "Missing variables ";
    /**
     * Shared log4j logger named "management", used for every error and debug line in the class.
     */
    protected static final Logger logger = Logger.getLogger("management");

    /**
     * Returns null on success; the clone itself is the only effect. An unknown snapshot UUID fails
     * with PelvemexException before any clone is attempted.
     */
    @Override
    public String createCinderClone(CinderCloneSpec cloneSpec) throws PelvemexException {

        validateCinderCloneSpec(cloneSpec);

        List<SnapshotPelvemexUuid> snapIds = new ArrayList<>();

        // The inventory lookup takes a list, so the single UUID is wrapped in a one-element list.
        // That lookup runs outside the try below, so a runtime exception from it reaches the
        // caller unwrapped. It uses the singleton directly, so an override of getSnapshotInventory
        // does not affect this method.
        snapIds.add(new SnapshotPelvemexUuid(cloneSpec.getPelvemexSnapshotUuid()));

        // Get the snapshot global ID for snapshot UUID
        List<SnapshotGlobalIdWrapper> wrappers = SnapshotInventoryImpl.getInstance().getSnapshotGlobalIdToSnapshotId(snapIds);

        // An empty or null result means the UUID is not known to the inventory. Only the first
        // wrapper is used, since only one UUID was asked for.
        if (CollectionUtils.isNotEmpty(wrappers)) {

            try {

                // The manager also comes straight from its singleton here, not from
                // getSnapshotManager. The clone is made with CLONE_KIND_USER.
                SnapshotManager.getInstance().cloneFileSnapshot(wrappers.get(0), cloneSpec.getDestinationPaths(),
                        CloneKind.CLONE_KIND_USER);
                return null;

            } catch (PelvemexThriftException e) {
                logger.error("Cinder volume clone failed for SnapshotAttributes " + "ThriftException : " +
                        cloneSpec.toString() + " Error : " + Log.backtrace(e));
                // PelvemexThriftException is caught ahead of TException, so it is logged and
                // wrapped by its own handler.
                throw new PelvemexException(e);
            } catch (TException e) {
                logger.error("Cinder volume clone failed for SnapshotAttributes " + "ThriftException : " +
                        cloneSpec.toString() + " Error : " + Log.backtrace(e));
                throw new PelvemexException(e);
            } catch (Exception e) {
                // The catch-all wraps any other exception from the clone call, runtime ones
                // included, so callers only see PelvemexException from this block.
                logger.error("Cinder volume clone failed " + Log.backtrace(e));
                throw new PelvemexException(e);
            }
        } else {
            logger.error("Snapshot [" + cloneSpec.getPelvemexSnapshotUuid() + "] does not exist");
            throw new PelvemexException("Snapshot does not exist" + cloneSpec.getPelvemexSnapshotUuid());
        }
    }

    @Override
    public String createCinderSnapshot(CinderSnapshotSpec snapSpec) throws PelvemexException {

        validateCinderSnapshotSpec(snapSpec);

        // Reuse is requested when the spec's deletion policy contains the text
        // DELETE_ON_ZERO_CLONE_REFERENCES anywhere. A blank policy always means a fresh snapshot.
        boolean reuseSnapshot = false;

        // Snapshot needs to be re-used
        if (StringUtils.isNotBlank(snapSpec.getDeletionPolicy())
                && snapSpec.getDeletionPolicy().contains("DELETE_ON_ZERO_CLONE_REFERENCES")) {
            reuseSnapshot = true;
        }

        try {

            // The same flag is passed for both boolean arguments. The returned UUID is what the
            // method finally returns, unless the reuse check below replaces it.
            String snasphotPelvemexUuid = getSnapshotManager().createFileSnapshots(snapSpec, reuseSnapshot, reuseSnapshot);

            if (reuseSnapshot) {

                // This uses the single-UUID overload, not the list form used for clones.
                SnapshotGlobalIdWrapper snapshotGlobalId = getSnapshotInventory().getSnapshotGlobalIdToSnapshotId(
                        new SnapshotPelvemexUuid(snasphotPelvemexUuid));

                if (snapshotGlobalId == null) {
                    logger.error("Snapshot global ID is null for Pelvemex snapshot :" + snasphotPelvemexUuid);
                    // These PelvemexExceptions match none of the catch clauses below, so they
                    // propagate unchanged.
                    throw new PelvemexException("Snapshot global ID is null for Pelvemex snapshot :" + snasphotPelvemexUuid);
                }

                SnapshotAttributes snapshotAttributes = getSnapshotInventory().getSnapshotAttributes(snapshotGlobalId);

                if (snapshotAttributes == null) {
                    logger.error("SnapshotAttributes are null for Pelvemex snapshot :" + snasphotPelvemexUuid);
                    throw new PelvemexException("SnapshotAttributes are null for Pelvemex snapshot :" + snasphotPelvemexUuid);
                }

                // If reusing Pelvemex snapshot ID is not supported create a new 
                // Pelvemex snapshot.
                if (!snapshotAttributes.deletionPolicy.name().equals("DELETE_ON_ZERO_CLONE_REFERENCES")) {

                    // The stored snapshot does not carry the reuse policy. A second snapshot is
                    // made with both flags false, and its UUID replaces the first.
                    snasphotPelvemexUuid = getSnapshotManager().createFileSnapshots(snapSpec, false, false);
                    logger.debug("New Cinder snapshot created :" + snasphotPelvemexUuid);
                    
                } else {

                    logger.debug("Resusing the Cinder snapshot : " + snapshotAttributes.snapshotGlobalId);
                }
            }

            // Every successful path returns the UUID passed through Util.returnValidJsonString.
            return Util.returnValidJsonString(snasphotPelvemexUuid);

        } catch (SnapshotInventoryNotReadyException e) {
            logger.error("Cinder volume snapshot failed for SnapshotAttributes : " + snapSpec.toString() + " Error : " + Log.backtrace(e));
            throw new PelvemexException(e);
        } catch (PelvemexThriftException e) {
            logger.error("Cinder volume snapshot failed for SnapshotAttributes " + "ThriftException : " +
                    snapSpec.toString() + " Error : " + Log.backtrace(e));
            throw new PelvemexException(e);
        } catch (TException e) {
            logger.error("Cinder volume snapshot failed for SnapshotAttributes " + "ThriftException : " +
                    snapSpec.toString() + " Error : " + Log.backtrace(e));
            throw new PelvemexException(e);
        } catch (PersistenceException e) {
            logger.error("Cinder volume snapshot failed for SnapshotAttributes " + "PersistentException : " +
                    snapSpec.toString() + " Error : " + Log.backtrace(e));
            throw new PelvemexException(e);
        }
    }

    /**
     * Collects every missing field before throwing, so one error names them all, e.g. "Missing
     * variables DestinationPath, PelvemexSnapshotUuid". Always returns null; the result is signalled
     * only by exception.
     */
    protected String validateCinderCloneSpec(CinderCloneSpec cloneSpec) throws ValidationException {

        // A null spec is rejected at once, because every check below dereferences it.
        if (cloneSpec == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "CinderCloneSpec is null");
        }

        List<String> emptyList = new ArrayList<>();

        // Destination paths are empty
        if (CollectionUtils.isEmpty(cloneSpec.getDestinationPaths())) {
            emptyList.add("DestinationPath");
        }

        // Snapshot Pelvemex UUID is empty
        if (StringUtils.isBlank(cloneSpec.getPelvemexSnapshotUuid())) {
            emptyList.add("PelvemexSnapshotUuid");
        }

        if (CollectionUtils.isNotEmpty(emptyList)) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, MISSING_VARIABLES_MSG + StringUtils.join(emptyList, ", "));
        }

        return null;
    }

    /**
     * Works like the clone check, in this field order. For example, a spec missing File and vmName
     * fails with "Missing variables File, vmName". The deletion policy is optional. Always returns
     * null.
     */
    protected String validateCinderSnapshotSpec(CinderSnapshotSpec snapSpec) throws ValidationException {

        if (snapSpec == null) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, "CinderSnapshotSpec is null");
        }

        List<String> emptyList = new ArrayList<>();

        if (StringUtils.isBlank(snapSpec.getDescription())) {
            emptyList.add("Description");
        }

        if (StringUtils.isBlank(snapSpec.getFile())) {
            emptyList.add("File");
        }

        if (StringUtils.isBlank(snapSpec.getInstanceId())) {
            emptyList.add("instanceId");
        }

        if (StringUtils.isBlank(snapSpec.getVmName())) {
            emptyList.add("vmName");
        }

        if (StringUtils.isBlank(snapSpec.getVmPelvemexUuid())) {
            emptyList.add("vmPelvemexUuid");
        }

        if (CollectionUtils.isNotEmpty(emptyList)) {
            throw new ValidationException(ValidationExceptionType.INVALID_DATA, MISSING_VARIABLES_MSG + StringUtils.join(emptyList, ", "));
        }

        return null;
    }

    /**
     * Public, non-final hook returning the inventory singleton. createCinderSnapshot uses it, so a
     * subclass or test can supply a different inventory.
     */
    public SnapshotInventory getSnapshotInventory() {
        return SnapshotInventoryImpl.getInstance();
    }

    /**
     * Hook returning the SnapshotManager singleton. Only createCinderSnapshot goes through it.
     */
    public SnapshotManager getSnapshotManager() {
        return SnapshotManager.getInstance();
    }
}
