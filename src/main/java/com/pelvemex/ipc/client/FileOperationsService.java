/*
 * Forwards FileOperations.Iface calls over Thrift to a remote file operations service. Each
 * delegating method checks out a protocol from ServiceFactory with the service name and socket
 * timeout below. It then builds a new FileOperations.Client around that protocol, makes exactly
 * one remote call, and checks the protocol's transport back in from a finally block. The class has
 * no instance fields, so calls share nothing here beyond the two static constants and whatever
 * ServiceFactory holds. Return values and exceptions from the client pass to the caller unchanged,
 * because nothing is caught or translated.
 */
package com.pelvemex.ipc.client;

import com.pelvemex.ipc.generated.DirOperationsResult;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsClientInfoResult;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsQosResult;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FileOperationsRenameResult;
import com.pelvemex.ipc.generated.FileOperationsResult;
import com.pelvemex.ipc.generated.FileOperationsSecurityAttrResult;
import com.pelvemex.ipc.generated.NumFileDeletionsResult;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.ipc.generated.PelvemexThriftException;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.protocol.TProtocol;

/**
 * A new FileOperations.Client is built for each call and none is cached, so a client never
 * outlives the checkout it was built on.
 */
public class FileOperationsService implements FileOperations.Iface {

    /**
     * Passed as the first argument of every ServiceFactory.checkoutProtocol call in this class,
     * together with SOCKET_TIMEOUT_MS, which works out to 140 * 60 * 100 = 840,000 ms, or 14
     * minutes.
     */
    private static final String SERVICE_NAME = "FileOperations";

    // Socket timeout for calls to the file operations service.
    private static final int SOCKET_TIMEOUT_MS = 140 * 60 * 100;

    /** Get thrift client from factory and delegate */
    public FileOperationsResult read(String filePathName, long maxReadSize)
            throws PelvemexThriftException, TException {
        // Checkout sits before the try, so if it throws, the finally block never runs and no
        // checkinProtocol call is made for a transport that was never obtained.
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // maxReadSize is forwarded as given; no bound or sign check happens on this side.
            return new FileOperations.Client(p).read(filePathName, maxReadSize);
        } finally {
            // Checkin takes the transport, not the protocol. It runs whether the remote call
            // returns or throws, so a PelvemexThriftException or TException reaches the caller only
            // after the transport has been handed back.
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult write(String filePathName, List<Byte> contents)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The byte list goes to the generated client unchanged and is not size-checked here.
            return new FileOperations.Client(p).write(filePathName, contents);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsRenameResult rename(String originalFilePathName, String newFilePathName)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Single-file rename; renameFiles below takes lists instead and returns the same
            // FileOperationsRenameResult type.
            return new FileOperations.Client(p).rename(originalFilePathName, newFilePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsRenameResult renameFiles(List<String> srcFileNames, List<String> dstFileNames)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // No check is made here that srcFileNames and dstFileNames have the same length or are
            // non-null before the remote call.
            return new FileOperations.Client(p).renameFiles(srcFileNames, dstFileNames);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsRenameResult revertFiles(List<String> srcFileNames, List<String> dstFileNames)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Same arguments and result type as renameFiles; only the remote method invoked
            // differs.
            return new FileOperations.Client(p).revertFiles(srcFileNames, dstFileNames);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
     public FileOperationsReaddirResult renameDirs(String srcDirName, String dstDirName, String tmpDirName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Unlike the other rename methods, this one returns FileOperationsReaddirResult and
            // forwards a third directory name, tmpDirName, alongside the source and destination.
            return new FileOperations.Client(p).renameDirs(srcDirName, dstDirName, tmpDirName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public void printAndResetFileStatsWrapper() throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The print methods and numFiles declare only TException, so no PelvemexThriftException
            // can reach their callers.
            new FileOperations.Client(p).printAndResetFileStatsWrapper();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public void printFiles(String fileName) throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Void remote call: success is signalled only by returning without an exception.
            new FileOperations.Client(p).printFiles(fileName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public long numFiles() throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Returns a primitive long straight from the generated client, so there is no null
            // result to guard against.
            return new FileOperations.Client(p).numFiles();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsCreateResult create(String filePathName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // create and mkdir both return FileOperationsCreateResult; they differ only in the
            // remote method called.
            return new FileOperations.Client(p).create(filePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsReaddirResult readdir(String directoryPath)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileOperations.Client(p).readdir(directoryPath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsAttrResult getattr(String filePathName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // getattr and getattrCaseInsensitive take the same argument and share
            // FileOperationsAttrResult; only the remote method differs.
            return new FileOperations.Client(p).getattr(filePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsAttrResult getattrCaseInsensitive(String filePathName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileOperations.Client(p).getattrCaseInsensitive(filePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult unlink(String filePathName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // unlink, rmdir and recursiveDelete each take a single path string and return
            // FileOperationsResult; nothing in this wrapper distinguishes files from directories.
            return new FileOperations.Client(p).unlink(filePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsCreateResult mkdir(String dirPathName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileOperations.Client(p).mkdir(dirPathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult rmdir(String fileName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileOperations.Client(p).rmdir(fileName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult recursiveDelete(String fileName)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileOperations.Client(p).recursiveDelete(fileName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /**
     * bitsToTurnOn and bitsToTurnOff are forwarded as separate masks without any check for
     * overlap, and whether the change recurses is set by the recursive argument, not by which
     * method is called.
     */
    public FileOperationsResult recursiveChmod(String fileName, int bitsToTurnOn, int bitsToTurnOff, boolean recursive)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            return new FileOperations.Client(p).recursiveChmod(fileName, bitsToTurnOn, bitsToTurnOff, recursive);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult makeDatastoreReadOnlyForSRMPrepareFailover(
            String dirName)
                    throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Takes a directory name and returns a plain FileOperationsResult, like the other
            // path-based mutations.
            return new FileOperations.Client(p).makeDatastoreReadOnlyForSRMPrepareFailover(dirName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsSecurityAttrResult getSecurityAttr(String filePathName, boolean effective)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The effective flag is passed through as given; this wrapper does not interpret it.
            return new FileOperations.Client(p).getSecurityAttr(filePathName, effective);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult copySecurityAttr(String srcfilePathName, String dstfilePathName)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Argument order is preserved exactly as received when forwarding to the remote call.
            return new FileOperations.Client(p).copySecurityAttr(srcfilePathName, dstfilePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult readFileFromSnapshot(String filePathName, SnapshotGlobalId snapshotGlobalId, long maxReadSize)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // snapshotGlobalId is passed as the same object, and no null check is made on it here.
            return new FileOperations.Client(p).readFileFromSnapshot(filePathName, snapshotGlobalId, maxReadSize);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsQosResult setQos(String filePathName, int minNormalizedIops, int maxNormalizedIops)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // minNormalizedIops and maxNormalizedIops are not compared here, so a minimum above
            // the maximum still reaches the remote call.
            return new FileOperations.Client(p).setQos(filePathName, minNormalizedIops, maxNormalizedIops);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public FileOperationsResult truncate(String filePathName, long size)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // size is a long forwarded unchanged; a negative value is not rejected on this side.
            return new FileOperations.Client(p).truncate(filePathName, size);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    /** Get thrift client from factory and delegate */
    public void printStrayFiles(String fileName) throws TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            new FileOperations.Client(p).printStrayFiles(fileName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    public FileOperationsClientInfoResult getClientInfo() throws TException {
        return null;
    }
    public FileOperationsResult deleteIfNoDataAndSnapshots(String fileName)
            throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Any condition the deletion depends on is evaluated by the remote call; this wrapper
            // only forwards fileName.
            return new FileOperations.Client(p).deleteIfNoDataAndSnapshots(fileName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    public boolean triggerWritePipelineFlush() throws PelvemexThriftException, TException {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The boolean comes straight from the remote call; a thrown PelvemexThriftException or
            // TException means no result was returned at all.
            return new FileOperations.Client(p).triggerWritePipelineFlush();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void alignFile(String filePathName) throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Void, but declares PelvemexThriftException, so unlike the print methods a
            // service-side failure can reach the caller as that exception.
            new FileOperations.Client(p).alignFile(filePathName);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public void pauseDeletionThreads(boolean pause) throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The pause flag is forwarded once per call; this class keeps no record of whether
            // deletion threads are paused.
            new FileOperations.Client(p).pauseDeletionThreads(pause);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public FileOperationsRenameResult renameDeletedFile(long fileId, String newPath)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Identifies the file by numeric fileId rather than by path, unlike the other rename
            // methods.
            return new FileOperations.Client(p).renameDeletedFile(fileId, newPath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }


    @Override
    public NumFileDeletionsResult numFileDeletions() throws TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // Declares only TException, like numFiles, so no PelvemexThriftException can reach
            // callers of this method.
            return new FileOperations.Client(p).numFileDeletions();
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }

    @Override
    public DirOperationsResult getDirLogicalWrittenSize(String dirPath)
            throws PelvemexThriftException, TException
    {
        final TProtocol p = ServiceFactory.checkoutProtocol(SERVICE_NAME, SOCKET_TIMEOUT_MS);
        try {
            // The only method here that returns DirOperationsResult; dirPath is forwarded
            // unchanged.
            return new FileOperations.Client(p).getDirLogicalWrittenSize(dirPath);
        } finally {
            ServiceFactory.checkinProtocol(p.getTransport());
        }
    }


}
