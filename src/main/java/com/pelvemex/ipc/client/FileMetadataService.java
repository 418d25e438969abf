/*
 * Client-side FileMetadata.Iface that forwards eighteen of its methods to the remote FileMetadata
 * service. Five others throw UnsupportedOperationException without contacting it. Each forwarding
 * method follows the checkout, single-use Client and finally-checkin pattern described in
 * spaceReserve, so the class holds no connection or other state between calls. Arguments and
 * results pass through unchanged, and no method here validates paths, ranges or ids.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.BitmapResult;
import com.pelvemex.ipc.generated.FileMetadata;
import com.pelvemex.ipc.generated.FileMetadataStats;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.SpaceCheckResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

public class FileMetadataService implements FileMetadata.Iface {
	/**
	 * Name under which each checkout asks ServiceFactory for a protocol; every forwarding method
	 * here uses it.
	 */
	private static final String SERVICE_NAME = "FileMetadata";
    /**
     * 840000 ms is 14 minutes, passed with every checkout, including those for the bitmap calls.
     */
    private static final int SOCKET_TIMEOUT_MS = 840000;

    @Override
	public FileMetadataStats fileStats(String path) throws PelvemexThriftException, TException {
        // Raised before any checkout, so no transport is taken or returned; the same holds for the
        // other unsupported methods in this class.
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public boolean spaceReserve(String path, boolean convertToThick) throws PelvemexThriftException, TException {
        // This is the pattern for every forwarding method. Check out a protocol, build a new
        // FileMetadata.Client for this call only, and check the transport back in inside finally.
        // That way it is returned on success and on PelvemexThriftException or TException. If
        // checkout throws, the try is never entered and nothing is checked in.
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileMetadata.Client(p).spaceReserve(path, convertToThick);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public SpaceCheckResult spaceCheckFiles(List<String> filenames) throws PelvemexThriftException,
			TException {
        // Takes a list but is not forwarded, and neither is spaceCheckVMs below; calling either
        // throws at once.
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public SpaceCheckResult spaceCheckVMs(List<String> vmPelvemexIds) throws PelvemexThriftException,
			TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public List<SpaceCheckResult> pollSpaceChecksDone(List<Long> checkIds)
			throws PelvemexThriftException, TException {
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public boolean isThickProvisioned(String path) throws PelvemexThriftException,
			TException {
        // Not forwarded, though spaceReserve with its convertToThick flag is.
        throw new UnsupportedOperationException("This Thrift API is not supported");
	}

    @Override
	public BitmapResult allocatedBitmapForFile(
	        String filePath, long startByte, long length, long chunkSizeInBytes, long timeOutUs)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // All five arguments go to the server as given. timeOutUs travels as a call argument
            // and is separate from SOCKET_TIMEOUT_MS, which only reaches the checkout.
            return new FileMetadata.Client(p).allocatedBitmapForFile(filePath, startByte, length, chunkSizeInBytes, timeOutUs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public BitmapResult allocatedBitmapForSnapshot(
			SnapshotGlobalId snapshotGlobalId, long startByte, long length, long chunkSizeInBytes, long timeOutUs)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Differs from allocatedBitmapForFile only in naming the source by a SnapshotGlobalId,
            // which is sent as given.
            return new FileMetadata.Client(p).allocatedBitmapForSnapshot(snapshotGlobalId, startByte, length, chunkSizeInBytes, timeOutUs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public long chunkSizeInBytes() throws PelvemexThriftException,
			TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Takes no arguments and caches nothing, so each call costs its own checkout and round
            // trip.
            return new FileMetadata.Client(p).chunkSizeInBytes();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public BitmapResult unsharedBitmapForFiles(
	        String filePath1, String filePath2, long startByte, long length, long chunkSizeInBytes, long timeOutUs)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // filePath1 and filePath2 are sent in the order given, so swapping them changes the
            // request the server receives.
            return new FileMetadata.Client(p).unsharedBitmapForFiles(filePath1, filePath2, startByte, length, chunkSizeInBytes, timeOutUs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public BitmapResult unsharedBitmapForSnapshotAndFile(
	        SnapshotGlobalId snapshotGlobalId, String filePath, long startByte, long length, long chunkSizeInBytes, long timeOutUs)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Takes the snapshot first and the file second; the method below takes them the other
            // way round and is a separate remote call.
            return new FileMetadata.Client(p).unsharedBitmapForSnapshotAndFile(snapshotGlobalId, filePath, startByte, length, chunkSizeInBytes, timeOutUs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public BitmapResult unsharedBitmapForFileAndSnapshot(
	        String filePath, SnapshotGlobalId snapshotGlobalId, long startByte, long length, long chunkSizeInBytes, long timeOutUs)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // File first, snapshot second; otherwise the same shape as the method above, with the
            // same four trailing long arguments.
            return new FileMetadata.Client(p).unsharedBitmapForFileAndSnapshot(filePath, snapshotGlobalId, startByte, length, chunkSizeInBytes, timeOutUs);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public void disableChecksumsForFile(String filePath) throws PelvemexThriftException,
			TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Returns nothing; a normal return means the remote call finished without throwing.
            new FileMetadata.Client(p).disableChecksumsForFile(filePath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public boolean iosDisabled(String filePath) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // iosDisabled, disableIos and enableIos each use their own checkout. Reading the state
            // and then changing it therefore takes two separate round trips, with nothing here
            // holding them together.
            return new FileMetadata.Client(p).iosDisabled(filePath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public void disableIos(String filePath) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new FileMetadata.Client(p).disableIos(filePath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public void enableIos(String filePath) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Mirror of disableIos above, sending the same path to the opposite remote call.
            new FileMetadata.Client(p).enableIos(filePath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public int numLogicalUnitsBeyondEOF(long fileId) throws PelvemexThriftException, TException {
	    TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Keyed by the numeric fileId rather than a path, like the other id-based methods
            // below.
            return new FileMetadata.Client(p).numLogicalUnitsBeyondEOF(fileId);
        } finally {
        	ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public void verifyAndFixDataBeyondEOF(long fileId) throws PelvemexThriftException, TException {
	    TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Gives no result; failure shows only as a thrown exception.
            new FileMetadata.Client(p).verifyAndFixDataBeyondEOF(fileId);
        } finally {
        	ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public boolean earlyFlush() throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The boolean comes straight from the server reply.
            return new FileMetadata.Client(p).earlyFlush();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public boolean resetFileGlobalId(long fileId, boolean removeFileHandleMapping) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Both fileId and removeFileHandleMapping are forwarded unchanged, and the boolean
            // result is the server's.
            return new FileMetadata.Client(p).resetFileGlobalId(fileId, removeFileHandleMapping);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public boolean updateFileGlobalIdRandomUUID(long fileId, long newFileId) throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // fileId and newFileId are sent in that order.
            return new FileMetadata.Client(p).updateFileGlobalIdRandomUUID(fileId, newFileId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
	public boolean remoteClone(String srcIp, String dstIp, String sourcePath, String dstPath)
			throws TException {
        return false;
	}

    @Override
	public void setSyncSnapshotsCollapsed(long fileId, boolean syncCollapsed)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Pairs with getSyncSnapshotsCollapsed below, which reads the flag back in a separate
            // call with its own checkout.
            new FileMetadata.Client(p).setSyncSnapshotsCollapsed(fileId, syncCollapsed);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}

    @Override
	public boolean getSyncSnapshotsCollapsed(long fileId)
			throws PelvemexThriftException, TException {
        TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Returns the flag as the server reports it on this call.
            return new FileMetadata.Client(p).getSyncSnapshotsCollapsed(fileId);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
	}
}
