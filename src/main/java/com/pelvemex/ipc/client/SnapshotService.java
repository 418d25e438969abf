/*
 * Implements the Snapshot Thrift interface on the client side by forwarding calls to the
 * "Snapshot" service. Each forwarding method checks out a protocol from ServiceFactory and builds
 * a new Snapshot.Client on it. It makes one call and checks the transport back in from a finally
 * block, so the transport is returned after success and after any exception. Several calls pass a
 * socket timeout read through Constants with a built-in default, and the rest use the one-argument
 * checkout. createSnapshots and snapshotAttributesForVmIds convert ids before sending. The logger
 * and two PerformanceTimer fields are the only state kept across calls, and a group of interface
 * methods throw UnsupportedOperationException without contacting the service.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.collector.SnapshotInventoryHelper;
import com.pelvemex.ipc.generated.BytesConsumed;
import com.pelvemex.ipc.generated.CloneKind;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.EventNotificationEventsInfo;
import com.pelvemex.ipc.generated.PerVmSnapshotAttributes;
import com.pelvemex.ipc.generated.Snapshot;
import com.pelvemex.ipc.generated.SnapshotAttrInfo;
import com.pelvemex.ipc.generated.SnapshotAttributes;
import com.pelvemex.ipc.generated.SnapshotCloneFile;
import com.pelvemex.ipc.generated.SnapshotCreationInfo;
import com.pelvemex.ipc.generated.SnapshotCreationInfoWithSnapshotId;
import com.pelvemex.ipc.generated.SnapshotCreationTimeParameters;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.ipc.generated.SnapshotFileGlobalId;
import com.pelvemex.ipc.generated.SnapshotFilter;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SnapshotGlobalIdAndUpdateTime;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.util.Constants;
import com.pelvemex.util.PerformanceTimer;
import com.pelvemex.vm.vcenter.UuidAssociation;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

class SnapshotService implements Snapshot.Iface {
    /**
     * Used only to log the timings of slow listing and attribute calls, at debug level.
     */
    private static Logger logger = Logger.getLogger("ipc");

    private static final String SERVICE_NAME = "Snapshot";

    /**
     * 14 * 60 * 1000 = 840,000 ms, which is fourteen minutes. createSnapshots uses it as the
     * default, which a property can override. enableHighFrequencySnapshotCreation and
     * disableHighFrequencySnapshotCreation use it as a fixed timeout.
     */
    private static final int SOCKET_TIMEOUT_MS = 14 * 60 * 1000;

    /**
     * createSnapshots compares this with equals. A message that differs in any character,
     * including case or spacing, is rethrown as a plain PelvemexThriftException.
     */
    private static final String MAX_SNAP_REQ_LIMIT = "Maximum number of concurrent createSnapshots requests limit reached.";

    /**
     * listSnapshotGlobalIds and listSnapshotGlobalIdsWithUpdateTime both use this timer. Its last
     * reading belongs to whichever of the two stopped it most recently.
     */
    private PerformanceTimer getSnapshotIdsTimer = new PerformanceTimer("snapshot-service-get-snapshot-ids");
    /**
     * Times only snapshotAttributes.
     */
    private PerformanceTimer getSnapshotAttributesTimer = new PerformanceTimer("snapshot-service-get-snapshot-attrs");

    @Override
    public List<SnapshotCreationInfo> createSnapshots(List<List<String>> filenames, List<SnapshotAttributes> attrs,
            boolean reuseSnapshots)
            throws PelvemexThriftException, TException {
        // Runs before a protocol is checked out, so a failure here does not hold a connection. Any
        // return value is ignored, so whatever it changes must be changed inside attrs itself.
        SnapshotInventoryHelper.replaceInstanceUuidByPelvemexUuid(attrs);
        // The timeout comes from this property key, with SOCKET_TIMEOUT_MS as the default. The
        // other methods that read a timeout through Constants follow the same pattern with their
        // own keys.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("pelvemex.snapshot.service.create.snapshots.socket.timeout.ms", SOCKET_TIMEOUT_MS));
        try {
            return new Snapshot.Client(p).createSnapshots(filenames, attrs, reuseSnapshots);
        } catch (final PelvemexThriftException te) {
            // The concurrency limit is recognised only by its message text. It becomes
            // MaxConcurrentRequestLimitException so callers can tell it apart, and any other
            // PelvemexThriftException is rethrown unchanged.
            if (MAX_SNAP_REQ_LIMIT.equals(te.getMessage())) {
                throw new MaxConcurrentRequestLimitException();
            }
            throw te;
        } finally {
            // Runs whether the call returned, threw the converted limit exception, or threw
            // anything else, so the transport is always checked in.
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void enableHighFrequencySnapshotCreation(List<String> vmIds, List<List<String>> filenames,
            List<SnapshotAttributes> attrs, List<SnapshotCreationTimeParameters> timeParams)
            throws PelvemexThriftException, TException {
        // No property lookup here. Enabling and disabling always use the fourteen-minute
        // SOCKET_TIMEOUT_MS.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new Snapshot.Client(p).enableHighFrequencySnapshotCreation(vmIds, filenames, attrs, timeParams);
        } catch (final PelvemexThriftException te) {
            throw te;
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void disableHighFrequencySnapshotCreation(List<String> vmIds) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new Snapshot.Client(p).disableHighFrequencySnapshotCreation(vmIds);
        } catch (final PelvemexThriftException te) {
            throw te;
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public BytesConsumed bytesConsumed() throws TException {
        // Uses the one-argument checkout, so this method gives no timeout, unlike the methods that
        // read one through Constants.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).bytesConsumed();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long cloneSnapshotBatchSize() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).cloneSnapshotBatchSize();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * Deprecated, but it is still forwarded to the service, unlike the deprecated methods further
     * down that throw.
     */
    @Override
    @Deprecated
    public List<Long> listSnapshotIds(SnapshotFilter filter) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).listSnapshotIds(filter);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SnapshotFileGlobalId> snapshotIdToSnapshotFileGlobalIds(long snapshotId)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).snapshotIdToSnapshotFileGlobalIds(snapshotId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long snapshotFileGlobalIdToSnapshotId(long uuidLow, long uuidHigh, long fileId, long snapshotId)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).snapshotFileGlobalIdToSnapshotId(uuidLow, uuidHigh, fileId, snapshotId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void printSnapshots(String filename) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            new Snapshot.Client(p).printSnapshots(filename);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long numSnapshots() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).numSnapshots();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long numFileLevelSnapshots() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).numFileLevelSnapshots();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<Long> snapshotGlobalIdToSnapshotId(List<SnapshotGlobalId> snapshotGlobalIds)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).snapshotGlobalIdToSnapshotId(snapshotGlobalIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public boolean isVMSnapshotDeleted(long snapshotId) throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).isVMSnapshotDeleted(snapshotId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SnapshotErrorCode> deleteSnapshots(List<SnapshotGlobalId> snapshotGlobalIds)
            throws PelvemexThriftException, TException {
        // The default 60 * 1000 is 60,000 ms, one minute. It applies unless the delete-specific
        // property is set.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("pelvemex.snapshot.service.delete.snapshots.socket.timeout.ms", 60 * 1000));
        try {
            return new Snapshot.Client(p).deleteSnapshots(snapshotGlobalIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public CloneSnapshotRequestInfo cloneSnapshot(SnapshotGlobalId snapshotGlobalId, List<String> destPaths,
            CloneKind cloneKind)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).cloneSnapshot(snapshotGlobalId, destPaths, cloneKind);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SnapshotGlobalId> listSnapshotGlobalIds(SnapshotFilter filter)
            throws PelvemexThriftException, TException {
        // The default 5 * 60 * 1000 is 300,000 ms, five minutes.
        // listSnapshotGlobalIdsWithUpdateTime reads the same key, so one setting governs both
        // listing calls.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("pelvemex.snapshot.service.list.snapshot.global.ids.socket.timeout.ms",
                        5 * 60 * 1000));

        try {
            // The timer starts only after the checkout succeeded. A failed checkout never enters
            // the try, so start and stop stay paired.
            getSnapshotIdsTimer.start();
            return new Snapshot.Client(p).listSnapshotGlobalIds(filter);
        } finally {
            // The transport is checked in before the timer stops, so the reading also covers the
            // check-in. A call that throws is still timed.
            ServiceFactory.checkinProtocol(p.getTransport());
            getSnapshotIdsTimer.stop();
            // Only readings above 1000 are logged. For example, a reading of 1500 is written at
            // debug and one of 800 is not.
            if (getSnapshotIdsTimer.getLast() > 1000) {
                logger.debug(getSnapshotIdsTimer.toString());
            }
        }
    }

    @Override
    public List<SnapshotAttributes> snapshotAttributes(List<SnapshotGlobalId> snapshotGlobalIds)
            throws PelvemexThriftException, TException {
        // The null start value is never returned. If the remote call throws, the finally block
        // runs and the exception propagates instead.
        List<SnapshotAttributes> result = null;
        // The default is 60,000 ms, one minute, from the snapshotattributes property key.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("pelvemex.snapshot.service.snapshotattributes.socket.timeout.ms", 60 * 1000));
        try {
            getSnapshotAttributesTimer.start();
            result = new Snapshot.Client(p).snapshotAttributes(snapshotGlobalIds);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
            getSnapshotAttributesTimer.stop();
            if (getSnapshotAttributesTimer.getLast() > 1000) {
                logger.debug(getSnapshotAttributesTimer.toString());
            }
        }
        // Returned after the finally block, so by this point the transport is checked in and the
        // timer has stopped.
        return result;
    }

    @Override
    public List<SnapshotAttrInfo> updateExpirationTime(List<SnapshotGlobalId> snapshotGlobalIds, long expirationTime)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).updateExpirationTime(snapshotGlobalIds, expirationTime);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SnapshotAttrInfo> updateVmId(List<SnapshotGlobalId> snapshotGlobalIds, String vmId)
            throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).updateVmId(snapshotGlobalIds, vmId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SnapshotCreationInfoWithSnapshotId> createSnapshotIds(List<List<String>> filenames,
            List<SnapshotAttributes> attrs, boolean reuseSnapshots)
                    throws PelvemexThriftException, TException {
        // Unlike createSnapshots, attrs is sent as given. There is no SnapshotInventoryHelper
        // pass, no property-based timeout and no conversion of the concurrency-limit message.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).createSnapshotIds(filenames, attrs, reuseSnapshots);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    @Deprecated
    public List<SnapshotErrorCode> deleteSnapshotIds(List<Long> snapshotIds) throws PelvemexThriftException, TException {
        // The deprecated id-based operations are not served by this client. They throw the
        // unchecked UnsupportedOperationException, not a PelvemexThriftException.
        throw new UnsupportedOperationException();
    }

    /**
     * Like deleteSnapshotIds, this method fails locally with the unchecked exception.
     */
    @Override
    @Deprecated
    public CloneSnapshotRequestInfo cloneSnapshotId(long snapshotId, List<String> destPaths, CloneKind cloneKind)
            throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public List<SnapshotAttributes> snapshotIdAttributes(List<Long> snapshotIds)
            throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    public List<Long> listSnapshots(SnapshotFilter filter) throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException();
    }

    /**
     * Not deprecated, but it also throws UnsupportedOperationException without checking out a
     * protocol.
     */
    @Override
    public List<SnapshotCloneFile> listSnapshotClones(long snapshotId) throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException();
    }

    @Override
    public List<PerVmSnapshotAttributes> snapshotAttributesForVmIds(List<String> vmIds)
            throws PelvemexThriftException, TException {
        // A null or empty vmIds returns this new empty list before any id mapping or connection.
        List<PerVmSnapshotAttributes> result = new ArrayList<>();
        if (vmIds == null || vmIds.isEmpty()) {
            return result;
        }

        // Holds exactly one mapped id per input id, in the same order. So the list sent matches
        // vmIds in length and position.
        final List<String> pelvemexUuids = new ArrayList<>();
        for (final String vmId : vmIds) {
            pelvemexUuids.add(UuidAssociation.getInstance().getPelvemexUuid(vmId));
        }

        // The checkout happens only after all ids are mapped, so a failure while mapping never
        // holds a protocol.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt(
                        "pelvemex.snapshot.service.snapshotattributes.for.vm.ids.socket.timeout.ms",
                        60 * 1000));
        try {
            // The service's list replaces the empty one, and the finally block still checks the
            // transport in before the return completes.
            result = new Snapshot.Client(p).snapshotAttributesForVmIds(pelvemexUuids);
            return result;
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public EventNotificationEventsInfo getFilesystemEvents(int maxEventsToReturn) throws TException {
        // The default is 60,000 ms, one minute, under the filesystem-events property key.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("pelvemex.snapshot.service.get.filesystem.events.socket.timeout.ms", 60 * 1000));
        try {
            return new Snapshot.Client(p).getFilesystemEvents(maxEventsToReturn);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public List<SnapshotGlobalIdAndUpdateTime> listSnapshotGlobalIdsWithUpdateTime(SnapshotFilter filter)
            throws PelvemexThriftException, TException {
        // Reads the same property key and five-minute default as listSnapshotGlobalIds.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME,
                Constants.getAsInt("pelvemex.snapshot.service.list.snapshot.global.ids.socket.timeout.ms",
                        5 * 60 * 1000));
        try {
            // Shares getSnapshotIdsTimer with listSnapshotGlobalIds, including the same
            // check-in-then-stop order and the same threshold of 1000 for logging.
            getSnapshotIdsTimer.start();
            return new Snapshot.Client(p).listSnapshotGlobalIdsWithUpdateTime(filter);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
            getSnapshotIdsTimer.stop();
            if (getSnapshotIdsTimer.getLast() > 1000) {
                logger.debug(getSnapshotIdsTimer.toString());
            }
        }
    }

    @Override
    public long numSnapshotDeletions() throws TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME);
        try {
            return new Snapshot.Client(p).numSnapshotDeletions();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public long numPendingSnapshotDeletions() throws TException {
        return 0;
    }
}
