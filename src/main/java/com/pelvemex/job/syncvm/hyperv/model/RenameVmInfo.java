package com.pelvemex.job.syncvm.hyperv.model;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.CloneSnapshotFileName;
import com.pelvemex.ipc.generated.CloneSnapshotInfo;
import com.pelvemex.ipc.generated.CloneSnapshotRequestInfo;
import com.pelvemex.ipc.generated.FileOperationsCreateResult;
import com.pelvemex.ipc.generated.FileOperationsErrorCode;
import com.pelvemex.ipc.generated.FileOperationsReaddirResult;
import com.pelvemex.ipc.generated.PelvemexThriftException;
import com.pelvemex.job.WorkflowHelper;
import com.pelvemex.job.hyperv.HyperVUtil;
import com.pelvemex.job.syncvm.SyncVmException;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmWorkflow;
import com.pelvemex.vm.VirtualMachine;
import com.pelvemex.vm.VirtualMachineFile;
import com.pelvemex.vm.hyperv.HyperVVirtualMachine;
import com.pelvemex.vm.hyperv.HyperVVirtualMachineFile;
import com.pelvemex.vm.hyperv.wmiwrapper.WMIWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.thrift.TException;

// For storing file details when renameVM is called
@XStreamAlias("RenameVmInfo")
public class RenameVmInfo {

	/**
	 * Full paths of the VM's files other than .VSV, config and .VMRS files. Entries are only ever
	 * appended, so duplicates are possible.
	 */
	private ArrayList<String> originalVmFiles = new ArrayList<String>();

	/**
	 * Maps the clone's destination path plus the original relative name to the path the file is
	 * renamed to on the target VM.
	 */
	private Map<String, String> cloneFileNames = new HashMap<String, String>();

 	private String instanceUuid;

 	private static org.apache.log4j.Logger logger = org.apache.log4j.Logger
			.getLogger("workflow");
 	
	/**
	 * Appends to the existing list and never clears it, so calling this twice adds the same paths
	 * twice.
	 */
	public void setOriginalFiles(Collection<VirtualMachineFile> vmFiles) {
		for (VirtualMachineFile file : vmFiles) {
			// Keep only files which are NOT *.VSV, *.XML or *.VMRS files
			if (!HyperVVirtualMachineFile.isBinVsvFile(file.path())
					&& !HyperVVirtualMachineFile.isConfigFile(file.path())
					&& !HyperVVirtualMachineFile.isVmrsFile(file.path())) {
				originalVmFiles.add(file.path());
			}
		}
	}

	// Returns the map in the form original filename --> new filename
	public Map<String, String> getOriginalVmFilesMapforRename() {
		HashMap<String, String> renameMap = new HashMap<String, String>();
		// .XML and .VMRS files named after the Instance UUID get a backup UUID:
		// we take the Instance UUID, subtract 1 from the LSB and
		// rename those files to this new UUID (with the same extension).
		UUID backupConfigFileUuid = new UUID(UUID.fromString(instanceUuid).getMostSignificantBits(), 
				UUID.fromString(instanceUuid).getLeastSignificantBits() - 1);


		// Config and .VMRS files named after the Instance UUID are renamed
		// by changing the old UUID to the new UUID.
		// All other files we just add a .bak extension to rename
		for (Iterator<String> iterator = originalVmFiles.iterator(); iterator.hasNext();) {
			String f = iterator.next();
			if((HyperVVirtualMachineFile.isConfigFile(f) || HyperVVirtualMachineFile.isVmrsFile(f)) && HyperVUtil.compareBaseFileNametoVmUuid(instanceUuid, f))

			{
				String backupConfigFileName = FilenameUtils.getName(f);
				// ToDo - Even if the base-file does not adhere to uuid the .VMRS and File names in savedstate must begin with the instance Uuid.
				// Update config file etc. as well to have this uuid and not just the base file.
				String backupConfigFilePath =  FilenameUtils.getFullPath(f) + backupConfigFileUuid + "." + FilenameUtils.getExtension(f);
				renameMap.put(f, backupConfigFilePath);
			} else {
				// For example, disk.vhdx becomes disk.vhdx.bak.
				renameMap.put(f, f + ".bak");
			}
		}
		// Duplicate paths in originalVmFiles collapse into a single map entry.
		return renameMap;
	}

	public void setCloneFileNamesMap(CloneSnapshotRequestInfo result,
			VirtualMachine vm, HyperVSyncVmWorkflow wf) throws PelvemexThriftException, TException, SyncVmException {
		List<CloneSnapshotInfo> clist = result.getCloneInfo();
		// An empty clone info list throws IndexOutOfBoundsException before anything is mapped.
		CloneSnapshotInfo c = clist.get(0); // We always get only one element in clist
		List<CloneSnapshotFileName> flist = result.getCloneFileNames();

		// CloneSnapshotFileName - original name fetched by calling actual /clone on DataStore
		// is ||ROOT||STORAGE_FOLDER/VM_GUID/FOLDER/VM/LUN_UUID/original_file_path||
		// CloneInfo - dest_path is ROOT||STORAGE_FOLDER/VM_GUID/FOLDER/VM||
		// InstanceUUID is used as VM GUID when we get a VM from the datastore
		// Config, .VSV and .VMRS files are skipped; every other cloned file
		// is mapped to its destination path on the target VM.
		for (Iterator<CloneSnapshotFileName> iterator = flist.iterator(); iterator.hasNext();) {
			CloneSnapshotFileName f = iterator.next();
			String relativeName = f.getOriginalName();
			if (HyperVVirtualMachineFile.isConfigFile(relativeName)
					|| HyperVVirtualMachineFile.isBinVsvFile(relativeName)
					|| HyperVVirtualMachineFile.isVmrsFile(relativeName)) {
				continue;
			}

			// This call can create a directory and adds to the workflow's add-disks list, even for
			// an entry that later fails.
			String destinationPath = getDestinationPathForClonedFile(f.getOriginalName(), vm, wf);
			if (StringUtils.isBlank(destinationPath)) {
				// Entries put into cloneFileNames before this throw stay in the map.
				throw new SyncVmException("Destination path for renaming file is null or blank");
			}
			// The destination path and relative name are joined as they are, with no separator
			// added.
			cloneFileNames.put(c.getDestPath() + relativeName, destinationPath);
		}
	}

	// Returns map in the form ds_path/+ RelativeCloneFileName --> NewName
	public Map<String, String> getCloneFilesMapforRename() {
		// Returns the live map, so changes made by the caller affect this object.
		return cloneFileNames;
	}

	@Override
	public String toString() {
		// Gson skips static fields, so the logger is not serialized.
		return new Gson().toJson(this);
	}

	public String getInstanceUuid() {
		return instanceUuid;
	}

	public void setInstanceUuid(String instanceUuid) {
		this.instanceUuid = instanceUuid;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().append(instanceUuid).append(new HashSet<String>(originalVmFiles))
				.append(cloneFileNames).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RenameVmInfo other = (RenameVmInfo) obj;
		// The order of files need not be the same, we can sort and compare,
		// but converting to a HashSet should be all we need for now.
		Set<String> originalVmFilesSet = new HashSet<String>(originalVmFiles);
		Set<String> otherOriginalVmFilesSet = new HashSet<String>(other.originalVmFiles);
		if (!originalVmFilesSet.equals(otherOriginalVmFilesSet)) {
			return false;
		}

		if (!cloneFileNames.equals(other.cloneFileNames)) {
			return false;
		}


		if (instanceUuid == null) {
			if (other.instanceUuid != null) {
				return false;
			}
		} else if (!instanceUuid.equals(other.instanceUuid)) {
			return false;
		}

		return true;
	}

	/**
	 * Returns null for a VM that is not Hyper-V, or when the folder's local path is blank. Returns
	 * an empty string when the workflow path has no folder part. Callers must treat both as
	 * failure.
	 */
	public String getDestinationPathForClonedFile(String file, VirtualMachine vm, HyperVSyncVmWorkflow wf)
			throws SyncVmException, PelvemexThriftException, TException {
		String filename = FilenameUtils.getName(file);

		if (vm instanceof HyperVVirtualMachine) {
			HyperVVirtualMachine hvm = (HyperVVirtualMachine) vm;
			hvm.getConfigFileHostPath();

			String destPath = new String();

			// From wf obtain full target path to config file + VHD
			Map<String, String> pathsToAddDiskTemp = wf.getPathToAddDisks();
			String path = pathsToAddDiskTemp.get(vm.uuid());

			boolean isConfigFile = HyperVVirtualMachineFile.isConfigFile(path);

			// For example, \\host\share\vm\vm.xml gives \\host\share\vm.
			String uncFolderPath = FilenameUtils.getFullPathNoEndSeparator(path);

			if (!StringUtils.isBlank(uncFolderPath)) {
				// From here on, the UNC path is built with backslashes and the local path with
				// forward slashes. They must stay in step because each is used by a different
				// consumer.
				String destPathFolder = WMIWrapper.getLocalPath(uncFolderPath);
				if (StringUtils.isBlank(destPathFolder)) {
					return null;
				}

				if (isConfigFile) {
					// Create Virtual Hard Disk directory to hold this vhd file
					uncFolderPath = uncFolderPath + "\\" + "Virtual Hard Disks";
					destPathFolder = destPathFolder + "/" + "Virtual Hard Disks";

					// readdir is used as an existence test. Only ERROR_NOENT leads to mkdir, and
					// any other error aborts the sync.
					FileOperationsReaddirResult readResult =
							WorkflowHelper.getFileOperationService().readdir(destPathFolder);
					if (readResult.errorCode == FileOperationsErrorCode.ERROR_NOENT) {
						FileOperationsCreateResult createResult = wf.getFileOperationService().mkdir(destPathFolder);
						if (createResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
							String msg = "Failed to create directory at path : " + destPathFolder + " with error code : " + createResult.errorCode;
							logger.error(msg);
							throw new SyncVmException(msg);
						}
					} else if (readResult.errorCode != FileOperationsErrorCode.NO_ERROR) {
						String msg = "Failed to read directory at path : " + destPathFolder + " with error code : " + readResult.errorCode;
						logger.error(msg);
						throw new SyncVmException(msg);
					}
				}

				// For example, disk.vhdx under a config-file path gives <unc>\Virtual Hard
				// Disks\disk.vhdx and <local>/Virtual Hard Disks/disk.vhdx.
				String newFileName = uncFolderPath + "\\" + filename;
				destPath = destPathFolder + "/" + filename;

				// Update the workflow's add-disks list for this VM
				Map<String, List<String>> tempAddDisksList = wf.getAddDisksList();
				List<String> list = tempAddDisksList.get(vm.uuid());
				if (list == null) {
					list = new ArrayList<String>();
				} 
				// Mapping the same file twice must not list the disk twice.
				if (!list.contains(newFileName)) {
					list.add(newFileName);
				}
				// Writing the map back stores a newly created list. setAddDisksList publishes the
				// change to the workflow.
				tempAddDisksList.put(vm.uuid(), list);
				wf.setAddDisksList(tempAddDisksList);

			}

			return destPath;
		}
		return null; // Destination path cannot be determined
	}
}
