/*
 * Groups the calls into appliance identity and certificates, network addresses, login, space
 * figures, licence checks, active client lookup and segment bitmaps. Most methods declare the
 * broad Exception. The four bitmap methods instead declare InvalidInputException, TimeoutException
 * and OperationFailedException, and a TimeoutException carries the bitmap computed before the
 * timeout. isPrimary and loadVmInfoForSnapshot declare no checked exceptions.
 */
package com.pelvemex.intg.sm;

import com.pelvemex.intg.sm.dto.Certificate;
import com.pelvemex.intg.sm.dto.StorageContainerStats;
import com.pelvemex.intg.sm.dto.VirtualMachineInfo;
import com.pelvemex.intg.sm.dto.VirtualVolumeStats;
import com.pelvemex.intg.sm.exception.InvalidInputException;
import com.pelvemex.intg.sm.exception.OperationFailedException;
import com.pelvemex.intg.sm.exception.TimeoutException;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;

import java.util.List;

/**
 * What the storage management (VASA) integration asks of the appliance.
 */
public interface SmManagement {

    /**
     * Licensed features, by the names of the licence feature types.
     */
    enum LicenseType {
        REPL,
        VMST,
        CRPT,
        SYNC,
        MSTR,
        CLDC,
        SRPL,
        SWEN
    }

    /**
     * PlatformInfo is named in full here rather than imported. It is the class of that name in the
     * dto package.
     */
    com.pelvemex.intg.sm.dto.PlatformInfo getPlatformInfo() throws Exception;

    List<Certificate> getCertificates() throws Exception;

    void addCACertificates(List<String> certs) throws Exception;

    List<String> getHostname() throws Exception;

    List<String> getDataIps() throws Exception;

    void login(String username, String password) throws Exception;

    StorageContainerStats getStorageContainerStats() throws Exception;

    List<VirtualVolumeStats> getAllVirtualVolumeStats(String directoryPath) throws Exception;

    VirtualVolumeStats getVirtualVolumeStats(String filePath) throws Exception;

    boolean getLicenseStatus(LicenseType type) throws Exception;

    List<String> findActiveClientIps(List<String> hostIpAddresses, long timeInSeconds) throws Exception;

    /**
     * The segment starts at segmentStartOffsetBytes, runs for segmentLengthBytes, and is measured
     * in chunks of chunkSizeBytes. On timeout, the partial result arrives through
     * TimeoutException.getPartialBitmap.
     */
    byte[] allocatedBitmapForFile(String filePath, long segmentStartOffsetBytes, long segmentLengthBytes, long chunkSizeBytes, long operationTimeoutMs) throws InvalidInputException, TimeoutException, OperationFailedException;

    /**
     * The three unshared variants differ only in whether the compared item and its base are given
     * as a snapshot id or as a file path.
     */
    byte[] unsharedBitmapForSnapshotAndFile(StorageObjectSnapshotId snapshotId, String baseFilePath, long segmentStartOffsetBytes, long segmentLengthBytes, long chunkSizeBytes, long timeoutMS) throws InvalidInputException, TimeoutException, OperationFailedException;

    byte[] unsharedBitmapForFileAndSnapshot(String filepath, StorageObjectSnapshotId baseSnapshotId, long segmentStartOffsetBytes, long segmentLengthBytes, long chunkSizeBytes, long timeoutMS) throws InvalidInputException, TimeoutException, OperationFailedException;

    byte[] unsharedBitmapForFiles(String filepath, String baseFilepath, long segmentStartOffsetBytes, long segmentLengthBytes, long chunkSizeBytes, long timeoutMS) throws InvalidInputException, TimeoutException, OperationFailedException;

    long getChunkSizeInBytes() throws Exception;

    boolean isInlineCompressionSupported() throws Exception;

    boolean isPrimary();

    VirtualMachineInfo loadVmInfoForSnapshot(String vmInstanceUuid);
}
