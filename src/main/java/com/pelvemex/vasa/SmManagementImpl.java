/*
 * Answers storage-management queries by calling the appliance's internal services and converting
 * their answers into the intg.sm DTOs: platform identity, CA certificates, admin and data
 * addresses, license checks, space usage, per-file sizes, active clients, chunk bitmaps,
 * compression mode, HA role and VM lookup. Platform info and the filesystem UUID are fetched
 * lazily on first use, cached in static fields and then reused, with up to three attempts spaced
 * three seconds apart. The four bitmap methods follow one pattern: call the file metadata service,
 * wrap transport failures in OperationFailedException, map BitmapResult error codes to typed
 * exceptions, and turn the List<Short> into bytes through getBytes.
 */
package com.pelvemex.vasa;

import com.google.common.collect.Lists;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.cert.CertManagerImpl;
import com.pelvemex.cert.CertificateManagementException;
import com.pelvemex.ha.HaManager;
import com.pelvemex.intg.sm.SmManagement;
import com.pelvemex.intg.sm.dto.Certificate;
import com.pelvemex.intg.sm.dto.StorageContainerStats;
import com.pelvemex.intg.sm.dto.VirtualMachineInfo;
import com.pelvemex.intg.sm.dto.VirtualVolumeStats;
import com.pelvemex.intg.sm.exception.InvalidInputException;
import com.pelvemex.intg.sm.exception.OperationFailedException;
import com.pelvemex.intg.sm.exception.TimeoutException;
import com.pelvemex.ipc.client.PlatformServiceFactory;
import com.pelvemex.ipc.client.ServiceFactory;
import com.pelvemex.ipc.client.ServiceUtils;
import com.pelvemex.ipc.generated.BitmapResult;
import com.pelvemex.ipc.generated.FileAttr;
import com.pelvemex.ipc.generated.FileMetadata;
import com.pelvemex.ipc.generated.FileOperations;
import com.pelvemex.ipc.generated.FileOperationsAttrResult;
import com.pelvemex.ipc.generated.FileOperationsClientInfoResult;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.FilesystemSpaceAccountingMode;
import com.pelvemex.ipc.generated.FilesystemSpaceConfiguration;
import com.pelvemex.ipc.generated.Performance;
import com.pelvemex.ipc.generated.PlatformInfo;
import com.pelvemex.ipc.generated.ProtocolClientInfo;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.management.DefaultPelvemexSystemCredentialsProvider;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.oms.job.snapshot.StorageObjectSnapshotId;
import com.pelvemex.platform.Platform;
import com.pelvemex.rbac.impl.RbacManagerImpl;
import com.pelvemex.rbac.model.Credentials;
import com.pelvemex.svg.persist.ServiceGroupPersistenceImpl;
import com.pelvemex.util.Log;
import com.pelvemex.util.Util;
import com.pelvemex.vm.HypervisorMultiplexor;
import com.pelvemex.vm.VirtualMachine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SmManagementImpl implements SmManagement {

  /**
   * Filled by initPlatformInfo on the first successful fetch and returned as is afterwards;
   * nothing in this class clears it.
   */
  private static PlatformInfo platformInfo = null;
  private static long lastPlatformInfoRefresh = 0;

  /**
   * Filesystem UUID cached by getFilesystemId; while it is null, each call asks the superblock
   * service again.
   */
  private static String localFilesystemId = null;

  // max number of retries for getting platform and filesystem information
  private static final int MAX_RETRIES = 3;
  /**
   * With MAX_RETRIES at 3, a failing lookup is tried at retryCount 0, 1 and 2, so the caller waits
   * through at most two sleeps (6 seconds) before the exception.
   */
  private static final long INTERVAL_BETWEEN_RETRIES = 3000; // 3 seconds between retries

  /**
   * These tags and NEWLINE are used only by beautifyCert to wrap a bare certificate body.
   */
  private static final String CERT_BEGIN_TAG = "-----BEGIN CERTIFICATE-----";
  private static final String CERT_END_TAG = "-----END CERTIFICATE-----";
  private static final String NEWLINE = "\n";

  private static Logger logger = Logger.getLogger("webservice.vasa");

  /**
   * Combines the serial number from Platform, the model and all-flash flag from the cached
   * platform info, and the cached filesystem UUID. Any failure is rethrown as a plain Exception
   * holding only the message, so callers see neither the original type nor its cause.
   */
  @Override
  public com.pelvemex.intg.sm.dto.PlatformInfo getPlatformInfo() throws Exception {
    try {

      PlatformInfo platform = initPlatformInfo(0, MAX_RETRIES);

      com.pelvemex.intg.sm.dto.PlatformInfo platDto = new com.pelvemex.intg.sm.dto.PlatformInfo(Platform.get().getSystemSerialNumber(), platform.getModelName(), platform.isAllFlash);

      platDto.setFileSystemId(getFilesystemId(0, MAX_RETRIES));
      return platDto;
    } catch (Exception e) {
      throw new Exception(e.getMessage());
    }
  }

  @Override
  public List<Certificate> getCertificates() throws Exception {
    // Null entries in the CA collection are skipped; each remaining certificate is converted by
    // Adapter, and any exception is logged at debug level with its backtrace and rethrown
    // unchanged.
    List<Certificate> result = new ArrayList<>();
    try {
      Collection<com.pelvemex.cert.model.Certificate> cacerts = CertManagerImpl.getInstance().getCaCerts();
      for (com.pelvemex.cert.model.Certificate cert : cacerts) {
        if (cert != null) {
          result.add(Adapter.adaptToVasaDTO(cert));
        }
      }
      return result;
    } catch (Exception ex) {
      logger.debug(Log.backtrace(ex));
      throw ex;
    }
  }

  /**
   * Wraps a body that lacks the BEGIN tag, e.g. "ABC" becomes BEGIN tag, "\n", "ABC", END tag,
   * "\n", with no line break before the END tag unless the body ends with one. It then deletes
   * lines that are empty or whitespace only, with the line breaks after them, and turns "\r\n" and
   * "\n\r" into "\n". A null input throws NullPointerException at startsWith.
   */
  private String beautifyCert(String cert) {
    String certMod = cert;
    if (!cert.startsWith(CERT_BEGIN_TAG)) {
      certMod = CERT_BEGIN_TAG + NEWLINE + cert + CERT_END_TAG + NEWLINE;
    }
    certMod = certMod.replaceAll("(?m)^\\s*$[\n\r]{1,}", "");
    certMod = certMod.replaceAll("\r\n", NEWLINE);
    certMod = certMod.replaceAll("\n\r", NEWLINE);
    return certMod;
  }

  /**
   * Each certificate is normalised by beautifyCert before all of them go to the certificate
   * manager in one call. An empty list makes no call at all. Only CertificateManagementException
   * is logged here; other exceptions pass up without logging.
   */
  @Override
  public void addCACertificates(List<String> certs) throws Exception {
    try {
      List<String> modifiedCerts = new ArrayList<>();
      for (String cert : certs) {
        modifiedCerts.add(beautifyCert(cert));
      }
      if (CollectionUtils.isNotEmpty(modifiedCerts)) {
        CertManagerImpl.getInstance().createCaCerts(modifiedCerts, true);
      }
    } catch (CertificateManagementException e) {
      logger.error("Unable to add certificate to trust store", e);
      throw e;
    }
  }

  /**
   * Being static synchronized, only one thread fetches at a time, and the lock is held through the
   * sleeps and the recursive retries, so concurrent callers wait for the whole attempt chain. A
   * null answer from the platform service is treated as a failure and retried. If the sleep is
   * interrupted, retrying stops and the wrapped exception is thrown at once.
   */
  private static synchronized PlatformInfo initPlatformInfo(int retryCount, int maxRetryCount) throws PelvemexException {
    try {
      if (platformInfo == null) {
        platformInfo = PlatformServiceFactory.getPlatformService().getPlatformInfo();
        if (platformInfo == null) {
          throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED,
              new Object[]{"No platform information found."}));
        }
        lastPlatformInfoRefresh = System.currentTimeMillis();
      }
      return platformInfo;
    } catch (Exception e) {
      // The counter is bumped before the comparison: with max 3, the third failure makes it 3, the
      // check fails, and the method throws.
      retryCount++;
      if (retryCount < maxRetryCount) {
        try {
          logger.debug("Retry to get platform information. Retry count = " + retryCount);
          Thread.sleep(INTERVAL_BETWEEN_RETRIES);
          return initPlatformInfo(retryCount, maxRetryCount);
        } catch (InterruptedException ex) {
          logger.error("Failed to sleep thread for 3 second", ex);
        }
      }
      logger.error("Unable to get platform information");
      logger.debug("Unable to get platform information", e);
      throw new PelvemexException(Log.log(Log.Message.UI_GET_VMSTORE_HARDWARE_INFO_FAILED,
          new Object[]{e.getMessage()}));
    }
  }

  @Override
  public List<String> getHostname() throws Exception {
    Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
    PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
    List<ArrayList<ApplianceIp>> ips = pelvemexSystem.getAllIps();
    assert CollectionUtils.isNotEmpty(ips) : "IP list is empty";
    List<String> adminIPs = new ArrayList<String>();
    ArrayList<ApplianceIp> adminIps = ips.get(0);
    for (ApplianceIp ip : adminIps) {
      adminIPs.add(ip.getHostname());
    }
    return adminIPs;
  }

  @Override
  public List<String> getDataIps() throws Exception {
    Credentials credentialsProvider = new DefaultPelvemexSystemCredentialsProvider();
    PelvemexSystem pelvemexSystem = new PelvemexSystem(credentialsProvider);
    List<ArrayList<ApplianceIp>> ips = pelvemexSystem.getAllIps();
    List<String> pes = new ArrayList<String>();
    assert CollectionUtils.isNotEmpty(ips) : "IP list is empty";
    ArrayList<ApplianceIp> dataIps = ips.get(1);
    for (ApplianceIp ip : dataIps) {
      pes.add(ip.getIp());
    }
    return pes;
  }

  @Override
  public void login(String username, String password) throws Exception {
    RbacManagerImpl.getInstance().authenticate(username, password, false);
  }

  /**
   * Same retry scheme as initPlatformInfo, but not synchronized, so two threads arriving together
   * may each query the superblock service. A null UUID is not treated as a failure: it is returned
   * and fetched again on the next call.
   */
  private static String getFilesystemId(int retryCount, int maxRetryCount) throws Exception {

    try {
      if (localFilesystemId == null) {
        localFilesystemId = ServiceGroupPersistenceImpl.getSuperblockService().getFilesystemUUID();
      }
      return localFilesystemId;
    } catch (Exception e) {
      retryCount++;
      if (retryCount < maxRetryCount) {
        try {
          logger.debug("Retry to get filesystem information. Retry count = " + retryCount);
          Thread.sleep(INTERVAL_BETWEEN_RETRIES);
          return getFilesystemId(retryCount, maxRetryCount);
        } catch (InterruptedException ex) {
          logger.error("Failed to sleep thread for 3 second", ex);
        }
      }
      logger.error("Unable to get filesystem information");
      logger.debug("Unable to get filesystem information", e);
      throw new Exception("Failed to get filesystem UUID: " + e.getMessage());
    }
  }

  /**
   * Every figure is converted to GiB and cast to long on its own, and getSystemPerfStats is called
   * four separate times, so the values may come from different samples. Used physical space counts
   * live plus snapshot data. Logical free is total physical minus live logical used, so it goes
   * negative when logical use exceeds physical size: 100 GiB total with 150 GiB logical used gives
   * -50.
   */
  @Override
  public StorageContainerStats getStorageContainerStats() throws Exception {
    Performance.Iface perfService = ServiceFactory.getPerformanceService();
    Long spaceTotalPhysical = (long) Util.convertBytesToGiB(
        ServiceUtils.getInstance().getUsableDiskSizeCached());
    Long spaceUsedPhysical = (long) Util.convertBytesToGiB(
        perfService.getSystemPerfStats().totalLivePhysicalSpaceUsed + perfService.getSystemPerfStats().totalSnapshotPhysicalSpaceUsed);
    Long logicalUsed = (long) Util.convertBytesToGiB(
        perfService.getSystemPerfStats().totalLiveLogicalSpaceUsed);
    Long logicalFree = spaceTotalPhysical - (long) Util.convertBytesToGiB(
        perfService.getSystemPerfStats().totalLiveLogicalSpaceUsed);
    Long spacePhysicalFree = spaceTotalPhysical - spaceUsedPhysical;

    // all values are in GiB
    StorageContainerStats ds = new StorageContainerStats(
        spaceTotalPhysical,
        spaceUsedPhysical,
        spacePhysicalFree,
        logicalUsed,
        logicalFree);

    return ds;
  }

  @Override
  public List<VirtualVolumeStats> getAllVirtualVolumeStats(String directoryPath) throws Exception {
    FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
    FileOperationsReaddirResult result = fileService.readdir(directoryPath);
    List<FileAttr> dirEntries = result.getDirEntries();
    List<VirtualVolumeStats> stats = new ArrayList<>();
    if (CollectionUtils.isNotEmpty(dirEntries)) {
      for (FileAttr entry : dirEntries) {
        VirtualVolumeStats vvolStats = new VirtualVolumeStats(
            entry.getFileSize(),
            entry.getPhysicalSpaceUsedLive());
        stats.add(vvolStats);
      }
    }
    return stats;
  }

  @Override
  public VirtualVolumeStats getVirtualVolumeStats(String filePath) throws Exception {
    FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
    FileOperationsAttrResult fileAttr = fileService.getattr(filePath);
    return new VirtualVolumeStats(
        fileAttr.fileAttr.getFileSize(),
        fileAttr.fileAttr.getPhysicalSpaceUsedLive());
  }

  @Override
  public boolean getLicenseStatus(LicenseType type) throws Exception {
    License.LicenseFeatureType featureType = License.LicenseFeatureType.getType(type.name());
    return LicenseManager.getInstance().checkHasValidLicenseForFeature(featureType);
  }

  /**
   * If client info is missing or the file service has run for less than the window, activity can't
   * be judged, so the input list itself is returned. Otherwise a host counts as active when a
   * client with its IP has open connections or disconnected less than timeInSeconds ago. With a
   * 300 s window and 1000 s uptime, a client with no connections that disconnected 120 s ago is
   * kept, but one at 400 s is dropped. A host is added once per matching client record, and null
   * input yields an empty list.
   */
  @Override
  public List<String> findActiveClientIps(List<String> hostIpAddresses,
      long timeInSeconds) throws java.lang.Exception {
    FileOperations.Iface fileService = ServiceFactory.getFileOperationsService();
    FileOperationsClientInfoResult clientInfo = fileService.getClientInfo();
    if (clientInfo == null || clientInfo.getUptimeSeconds() < timeInSeconds) {
      return hostIpAddresses;
    }
    List<String> activeClientIps = Lists.newArrayList();
    List<ProtocolClientInfo> clients = clientInfo.getClients();
    if (CollectionUtils.isNotEmpty(hostIpAddresses)) {
      for (String hostIpAddress : hostIpAddresses) {
        for (ProtocolClientInfo client : clients) {
          if (client.getIpAddress().equals(hostIpAddress)
              && (client.getCurrentConnections() != 0 || client.getLastDisconnectTimeDeltaSec() < timeInSeconds)) {
            activeClientIps.add(hostIpAddress);
          }
        }
      }
    }
    return activeClientIps;
  }

  /**
   * The error field is checked only when set; an unset error means the bitmap is returned
   * directly. Each error code maps to a typed exception, and a null result counts as a failure.
   */
  @Override
  public byte[] allocatedBitmapForFile(String filePath, long segmentStartOffsetBytes, long segmentLengthBytes, long chunkSizeBytes, long operationTimeoutMs) throws InvalidInputException, TimeoutException, OperationFailedException {
    FileMetadata.Iface fileMetadata = ServiceFactory.getFileMetadataService();
    BitmapResult result;
    try {
      result = fileMetadata.allocatedBitmapForFile(filePath, segmentStartOffsetBytes, segmentLengthBytes, chunkSizeBytes, operationTimeoutMs);
    } catch (Exception ex) {
      throw new OperationFailedException("Failed to get chunk size for file: " + filePath, ex);
    }
    if (result == null) {
      throw new OperationFailedException("Failed to get allocated bitmap. Encountered null result", null);
    }
    if (result.isSetError()) {
      switch (result.error) {
        case NO_ERROR:
          break;
        case INVALID_INPUT:
          throw new InvalidInputException("Tried to access vvol segment beyond vvol size", null);
        case FILE_NOT_FOUND:
          throw new OperationFailedException("Could not find file " + filePath, null);
        case OPERATION_TIMEDOUT:
          // The timeout exception carries whatever bitmap came back with the result, converted the
          // same way as a successful one.
          throw new TimeoutException("Operation timed out", null, getBytes(result.bitmap));
        case SNAPSHOT_NOT_FOUND:
          throw new OperationFailedException("Snapshot not found", null);
        default:
          throw new OperationFailedException("Failed to get allocated bitmap. Encountered unknown error", null);
      }
    }
    return getBytes(result.bitmap);
  }

  /**
   * Builds the global snapshot id from the creator filesystem UUID and creator snapshot id inside
   * the try, so a failure there, such as a null snapshotId, also becomes OperationFailedException.
   * Errors map the same way as in allocatedBitmapForFile, with the snapshot id in the not-found
   * message.
   */
  @Override
  public byte[] unsharedBitmapForSnapshotAndFile(StorageObjectSnapshotId snapshotId,
      String baseFilePath, long segmentStartOffsetBytes,
      long segmentLengthBytes, long chunkSizeBytes, long timeoutMS)
      throws InvalidInputException, TimeoutException, OperationFailedException {
    BitmapResult result;
    try {
      SnapshotGlobalId snapshotGlobalId = new SnapshotGlobalId(snapshotId.getCreatorFilesystemUUID(), snapshotId.getCreatorSnapshotId());
      FileMetadata.Iface fileMetadata = ServiceFactory.getFileMetadataService();
      result = fileMetadata.unsharedBitmapForSnapshotAndFile(snapshotGlobalId, baseFilePath, segmentStartOffsetBytes, segmentLengthBytes, chunkSizeBytes, timeoutMS);
    } catch (Exception ex) {
      throw new OperationFailedException("Failed to get unshared bitmap for snapshot and file", ex);
    }
    if (result == null) {
      throw new OperationFailedException("Failed to get unshared bitmap between snapshot and file. Encountered null result", null);
    }
    if (result.isSetError()) {
      switch (result.error) {
        case NO_ERROR:
          break;
        case INVALID_INPUT:
          throw new InvalidInputException("Tried to access vvol segment beyond vvol size", null);
        case FILE_NOT_FOUND:
          throw new OperationFailedException("Could not find file " + baseFilePath, null);
        case OPERATION_TIMEDOUT:
          throw new TimeoutException("Operation timed out", null, getBytes(result.bitmap));
        case SNAPSHOT_NOT_FOUND:
          throw new OperationFailedException("Snapshot " + snapshotId + " not found", null);
        default:
          throw new OperationFailedException("Failed to get unshared bitmap between snapshot and file. Encountered unknown error", null);
      }
    }
    return getBytes(result.bitmap);
  }

  /**
   * Same flow as unsharedBitmapForSnapshotAndFile with the roles reversed: the live file is
   * compared against a base snapshot, which is turned into a global id inside the try.
   */
  @Override
  public byte[] unsharedBitmapForFileAndSnapshot(String filepath,
      StorageObjectSnapshotId baseSnapshotId,
      long segmentStartOffsetBytes, long segmentLengthBytes,
      long chunkSizeBytes, long timeoutMS)
      throws InvalidInputException, TimeoutException, OperationFailedException {
    BitmapResult result;
    try {
      SnapshotGlobalId baseSnapshotGlobalId = new SnapshotGlobalId(
          baseSnapshotId.getCreatorFilesystemUUID(),
          baseSnapshotId.getCreatorSnapshotId());
      FileMetadata.Iface fileMetadata = ServiceFactory.getFileMetadataService();
      result = fileMetadata.unsharedBitmapForFileAndSnapshot(filepath, baseSnapshotGlobalId,
          segmentStartOffsetBytes, segmentLengthBytes, chunkSizeBytes, timeoutMS);
    } catch (Exception ex) {
      throw new OperationFailedException("Failed to get unshared bitmap for file and snapshot", ex);
    }
    if (result == null) {
      throw new OperationFailedException("Failed to get unshared bitmap between file and snapshot. Encountered null result", null);
    }
    if (result.isSetError()) {
      switch (result.error) {
        case NO_ERROR:
          break;
        case INVALID_INPUT:
          throw new InvalidInputException("Tried to access vvol segment beyond vvol size", null);
        case FILE_NOT_FOUND:
          throw new OperationFailedException("Could not find file " + filepath, null);
        case OPERATION_TIMEDOUT:
          throw new TimeoutException("Operation timed out", null, getBytes(result.bitmap));
        case SNAPSHOT_NOT_FOUND:
          throw new OperationFailedException("Snapshot " + baseSnapshotId + " not found", null);
        default:
          throw new OperationFailedException("Failed to get unshared bitmap between file and snapshot. Encountered unknown error", null);
      }
    }
    return getBytes(result.bitmap);
  }

  /**
   * Compares two files directly; it is the only bitmap method here that also maps INVALID_SNAPSHOT
   * to its own message.
   */
  @Override
  public byte[] unsharedBitmapForFiles(String filepath, String baseFilepath,
      long segmentStartOffsetBytes, long segmentLengthBytes,
      long chunkSizeBytes, long timeoutMS)
      throws InvalidInputException, TimeoutException, OperationFailedException {
    FileMetadata.Iface fileMetadata = ServiceFactory.getFileMetadataService();
    BitmapResult result;
    try {
      result = fileMetadata.unsharedBitmapForFiles(filepath, baseFilepath, segmentStartOffsetBytes, segmentLengthBytes, chunkSizeBytes, timeoutMS);
    } catch (Exception ex) {
      throw new OperationFailedException("Failed to get unshared bitmap for files", ex);
    }
    if (result == null) {
      throw new OperationFailedException("Failed to get unshared bitmap between files. Encountered null result", null);
    }
    if (result.isSetError()) {
      switch (result.error) {
        case NO_ERROR:
          break;
        case INVALID_INPUT:
          throw new InvalidInputException("Tried to access vvol segment beyond vvol size", null);
        case FILE_NOT_FOUND:
          throw new OperationFailedException("Could not find file " + filepath + " or " + baseFilepath, null);
        case OPERATION_TIMEDOUT:
          throw new TimeoutException("Operation timed out", null, getBytes(result.bitmap));
        case SNAPSHOT_NOT_FOUND:
          throw new OperationFailedException("Snapshot not found", null);
        case INVALID_SNAPSHOT:
          throw new OperationFailedException("Snapshot is invalid", null);
        default:
          throw new OperationFailedException("Failed to get unshared bitmap between files. Encountered unknown error", null);
      }
    }
    return getBytes(result.bitmap);
  }

  /**
   * Each Short is narrowed with byteValue, which keeps only the low 8 bits: 255 becomes -1 (0xFF)
   * and 256 becomes 0. A null or empty list gives a zero-length array, and order is kept.
   */
  private byte[] getBytes(List<Short> bitmap) {
    if (CollectionUtils.isEmpty(bitmap)) {
      return new byte[0];
    }
    byte bytes[] = new byte[bitmap.size()];
    int i = 0;
    for (Short value : bitmap) {
      bytes[i++] = value.byteValue();
    }
    return bytes;
  }

  @Override
  public long getChunkSizeInBytes() throws Exception {
    FileMetadata.Iface fileMetadata = ServiceFactory.getFileMetadataService();
    try {
      return fileMetadata.chunkSizeInBytes();
    } catch (Exception ex) {
      throw new Exception("Failed to get chunk size", ex);
    }
  }

  @Override
  public boolean isInlineCompressionSupported() throws Exception {
    try {
      FilesystemSpaceConfiguration spaceConfig = ServiceFactory.getSystemConfigurationService().getFilesystemSpaceConfiguration();
      if (spaceConfig == null) {
        throw new Exception();
      }
      return spaceConfig.spaceAccountingMode != FilesystemSpaceAccountingMode.SPACE_ACCOUNTING_EXTENT_STORE.getValue();
    } catch (Exception e) {
      logger.error("Can't query FS for compression information");
      throw new Exception("Can't query FS for compression information");
    }
  }

  @Override
  public boolean isPrimary() {
    return HaManager.isPrimary();
  }

  @Override
  public VirtualMachineInfo loadVmInfoForSnapshot(String vmInstanceUuid) {
    VirtualMachineInfo vmInfo = null;
    if (StringUtils.isNotBlank(vmInstanceUuid)) {
      VirtualMachine vm = HypervisorMultiplexor.getInstance().virtualMachineByUuid(vmInstanceUuid);
      if (vm != null) {
        vmInfo = new VirtualMachineInfo(vm.uuid(), vm.getPelvemexUuid(), vm.name(), vm.template());
      } else {
        logger.error("Cannot load virtualMachineInfo, since VM not found by instanceUuid: " + vmInstanceUuid);
      }
    }
    return vmInfo;
  }
}
