/*
 * Builds a package-visible static list of Class objects, filled once in a static initializer with
 * one add call per type. The class is final and has only static members, so the list is its only
 * state and its only output. Java runs the initializer on first active use of the class, such as
 * the first read of classes. Class-initialization locking then makes other threads wait until the
 * block has finished, so none of them sees a half-filled list. Entries keep the order of the add
 * calls, and nothing here checks for repeats.
 */
package com.pelvemex.persist;

import com.pelvemex.intg.oms.job.ClonesFromSnapshotListTask;
import com.pelvemex.intg.oms.job.UnbindVvolsFromHostTask;
import com.pelvemex.intg.oms.job.UpdateClonedVvolMetadataTask;
import com.pelvemex.intg.oms.job.UpdateSnapshotVvolMetadataTask;
import com.pelvemex.job.AdHocSchedule;
import com.pelvemex.job.CronSchedule;
import com.pelvemex.job.Job;
import com.pelvemex.job.JobSchedule;
import com.pelvemex.job.JobTarget;
import com.pelvemex.job.NonSchedule;
import com.pelvemex.job.cloud.adoption.AdoptCloudRepositoryWorkflow;
import com.pelvemex.job.generic.GenericCloneWorkflow;
import com.pelvemex.job.generic.GenericCreateArrayClone;
import com.pelvemex.job.generic.GenericCreateArraySnapshotList;
import com.pelvemex.job.generic.GenericGetFileLists;
import com.pelvemex.job.generic.GenericSnapshotListWorkflow;
import com.pelvemex.job.hyperv.HyperVCloneWorkflow;
import com.pelvemex.job.hyperv.HyperVCreateArrayClone;
import com.pelvemex.job.hyperv.HyperVCreateArraySnapshotList;
import com.pelvemex.job.hyperv.HyperVCreateNewVms;
import com.pelvemex.job.hyperv.HyperVGetFileLists;
import com.pelvemex.job.hyperv.HyperVSnapshotListWorkflow;
import com.pelvemex.job.hyperv.HyperVUpdateConfigFile;
import com.pelvemex.job.rbac.RbacChangeWinbindPasswordTask;
import com.pelvemex.job.rbac.RbacChangeWinbindPasswordWorkflow;
import com.pelvemex.job.rbac.RbacCheckWinbindPasswordStatusTask;
import com.pelvemex.job.rbac.RbacCreateTemporaryPasswordTask;
import com.pelvemex.job.rbac.RbacDeleteTemporaryPasswordTask;
import com.pelvemex.job.rbac.RbacUpdateKeytabFilesTask;
import com.pelvemex.job.recovery.FailoverCloneTask;
import com.pelvemex.job.recovery.FailoverSetupTask;
import com.pelvemex.job.recovery.FailoverWorkflow;
import com.pelvemex.job.relocate.RelocateVmCheckStatusTask;
import com.pelvemex.job.relocate.RelocateVmStartTask;
import com.pelvemex.job.relocate.RelocateVmWorkflow;
import com.pelvemex.job.repl.RemoteCopyCleanupTask;
import com.pelvemex.job.repl.RemoteCopyPollingTask;
import com.pelvemex.job.repl.RemoteCopySetupTask;
import com.pelvemex.job.repl.RemoteCopyWorkflow;
import com.pelvemex.job.rhev.RhevCloneWorkflow;
import com.pelvemex.job.rhev.RhevCreateArrayClone;
import com.pelvemex.job.rhev.RhevCreateArraySnapshotList;
import com.pelvemex.job.rhev.RhevCreateConfigFile;
import com.pelvemex.job.rhev.RhevCreateNewVms;
import com.pelvemex.job.rhev.RhevGetConfigFile;
import com.pelvemex.job.rhev.RhevGetFileLists;
import com.pelvemex.job.rhev.RhevSnapshotListWorkflow;
import com.pelvemex.job.snapshot.AddCloneToVCenter;
import com.pelvemex.job.snapshot.CloneWorkflow;
import com.pelvemex.job.snapshot.CreateArraySnapshot;
import com.pelvemex.job.snapshot.CreateArraySnapshotList;
import com.pelvemex.job.snapshot.CreateHyperVisorSnapshot;
import com.pelvemex.job.snapshot.CreateHyperVisorSnapshotList;
import com.pelvemex.job.snapshot.DeleteHypervisorSnapshot;
import com.pelvemex.job.snapshot.DeleteHypervisorSnapshotList;
import com.pelvemex.job.snapshot.GetFileLists;
import com.pelvemex.job.snapshot.GetFiles;
import com.pelvemex.job.snapshot.ReconfigureClone;
import com.pelvemex.job.snapshot.RevertClone;
import com.pelvemex.job.snapshot.SnapshotJob;
import com.pelvemex.job.snapshot.SnapshotListWorkflow;
import com.pelvemex.job.snapshot.SnapshotWorkflow;
import com.pelvemex.job.snapshot.UpdateVmConfigResult;
import com.pelvemex.job.snapshot.UpdateVmConfigResultEnum;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmCleanupTask;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmCloneTask;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmCreateArraySnapshotList;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmGetFileLists;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmPowerOffTask;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmPowerOnTask;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmRenameFilesTask;
import com.pelvemex.job.syncvm.hyperv.HyperVSyncVmWorkflow;
import com.pelvemex.job.syncvm.model.ReplaceDiskInfo;
import com.pelvemex.job.syncvm.model.SyncVmParam;
import com.pelvemex.job.syncvm.vmware.SyncVmAddDisksTask;
import com.pelvemex.job.syncvm.vmware.SyncVmAddToVcenterTask;
import com.pelvemex.job.syncvm.vmware.SyncVmCleanupTask;
import com.pelvemex.job.syncvm.vmware.SyncVmCloneTask;
import com.pelvemex.job.syncvm.vmware.SyncVmDeleteHypervisorSnapshotTask;
import com.pelvemex.job.syncvm.vmware.SyncVmPowerOffTask;
import com.pelvemex.job.syncvm.vmware.SyncVmPowerOnTask;
import com.pelvemex.job.syncvm.vmware.SyncVmRemoveFromVcenterTask;
import com.pelvemex.job.syncvm.vmware.SyncVmRenameFilesTask;
import com.pelvemex.job.syncvm.vmware.SyncVmRestoreSettingTask;
import com.pelvemex.job.syncvm.vmware.SyncVmRevertTask;
import com.pelvemex.job.syncvm.vmware.SyncVmSnapshotTask;
import com.pelvemex.job.syncvm.vmware.SyncVmUpdateVmdkFileTask;
import com.pelvemex.job.syncvm.vmware.SyncVmWorkflow;
import com.pelvemex.job.syncvm.vmware.model.RenameVmInfo;
import com.pelvemex.job.syncvm.vmware.model.SyncVmSavedVmSetting;
import com.pelvemex.nfsaccess.NFSAccessPersist;
import com.pelvemex.nfsaccess.persist.DatastoreNfsAccess;
import com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses;
import com.pelvemex.oms.job.CloneFromSnapshotTask;
import com.pelvemex.oms.job.CreateFileStorageObjectsTask;
import com.pelvemex.oms.job.CreateStorageObjectSnapshotTask;
import com.pelvemex.oms.job.DeleteFileFromFileSystemTask;
import com.pelvemex.oms.job.DeleteFileIfNoChangeTask;
import com.pelvemex.oms.job.DeleteStorageObjectsAndRelationsTask;
import com.pelvemex.oms.job.JobState;
import com.pelvemex.oms.job.JobType;
import com.pelvemex.oms.job.ModifyStorageObjectsAndRelationsTask;
import com.pelvemex.oms.job.MoveFileInFileSystemTask;
import com.pelvemex.oms.job.PersistStorageObjectsAndRelationsTask;
import com.pelvemex.oms.job.PrepareToCloneStorageObjectTask;
import com.pelvemex.oms.job.PrepareToCreateStorageObjectTask;
import com.pelvemex.oms.job.PrepareToUpdateStorageObjectTask;
import com.pelvemex.oms.job.ReplaceFilesInFileSystemTask;
import com.pelvemex.platform.SyslogForwardingConfiguration;
import com.pelvemex.platform.config.persist.PersistedApplianceConfig;
import com.pelvemex.platform.config.persist.PersistedMaintenanceConfig;
import com.pelvemex.platform.config.persist.PersistedUserAgreementConfig;
import com.pelvemex.platform.dataTransfer.CloneKind;
import com.pelvemex.platform.dataTransfer.JobProgress;
import com.pelvemex.platform.dataTransfer.RemoteCopyJobReplStats;
import com.pelvemex.platform.dataTransfer.ReplicationState;
import com.pelvemex.platform.dataTransfer.SnapshotConsistency;
import com.pelvemex.platform.dataTransfer.PelvemexAppServerState;
import com.pelvemex.platform.dataTransfer.Tuple;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.platform.shelf.persist.PersistedActiveEnclosure;
import com.pelvemex.platform.shelf.persist.PersistedShelfConfigInfo;
import com.pelvemex.qos.persist.PersistedVirtualMachineQoSConfig;
import com.pelvemex.rbac.model.AdsConfig;
import com.pelvemex.rbac.model.LdapConfig;
import com.pelvemex.rbac.persist.PersistedAdsConfig;
import com.pelvemex.rbac.persist.PersistedLdapConfig;
import com.pelvemex.rbac.persist.PersistedRbacConfig;
import com.pelvemex.rbac.persist.PersistedUserAccount;
import com.pelvemex.rbac.persist.PersistedUserRole;
import com.pelvemex.repl.ReplLink;
import com.pelvemex.repl.ReplThrottle;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.rposnapshot.persist.PersistedRPOSnapshot;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartition;
import com.pelvemex.snapshot.model.SnapshotRepositoryPartitionSyncState;
import com.pelvemex.snmp.SnmpConfiguration;
import com.pelvemex.snmp.SnmpV3User;
import com.pelvemex.snmp.TrapTarget;
import com.pelvemex.svg.persist.PersistedFailoverGroup;
import com.pelvemex.svg.persist.PersistedGenericServiceGroup;
import com.pelvemex.svg.persist.PersistedQuotaAlertThreshold;
import com.pelvemex.svg.persist.PersistedQuotaError;
import com.pelvemex.svg.persist.PersistedServiceGroup;
import com.pelvemex.svg.persist.PersistedServiceGroupMember;
import com.pelvemex.svg.persist.PersistedSyncReplConfigState;
import com.pelvemex.svg.persist.PersistedSyncReplError;
import com.pelvemex.svg.persist.ReplGroupStats;
import com.pelvemex.svg.persist.config.PersistedCapability;
import com.pelvemex.svg.persist.config.PersistedQuotaConfig;
import com.pelvemex.svg.persist.config.PersistedReplConfig;
import com.pelvemex.svg.persist.config.PersistedSnapshotSchedule;
import com.pelvemex.svg.persist.config.PersistedSnapshotScheduleConfig;
import com.pelvemex.svg.persist.config.PersistedSrmConfig;
import com.pelvemex.svg.persist.config.PersistedSyncReplConfig;
import com.pelvemex.svg.persist.rules.PersistedSubmountBasedRule;

import java.util.ArrayList;
import java.util.List;

/**
 * List of classes persisted through XStream.
 */
final class XStreamClasses {
	/**
	 * Raw List of Class, so the compiler accepts any Class value without generic checks. The field
	 * is neither final nor wrapped, so code in the package can add to it, remove from it or
	 * reassign it after initialization. There is one shared static instance, so such changes show
	 * to every later reader.
	 */
	static List<Class> classes = new ArrayList<Class>();
	static {
		// Updatable needs no import because it sits in this same package; as the first add call,
		// it ends up at index 0.
		classes.add(Updatable.class);
		classes.add(Tuple.class);
		// Each type enters by its own Class literal, so a parent's entry does not bring in its
		// subclasses. A newly persisted type, such as another schedule kind, needs its own add
		// call and a matching import above.
		classes.add(Job.class);
		classes.add(AdHocSchedule.class);
		classes.add(CronSchedule.class);
		classes.add(NonSchedule.class);
		classes.add(JobSchedule.class);
		classes.add(JobTarget.class);

		// From here on, task, workflow and value types share one flat list; the block comments
		// between lines are only labels, and the list keeps no section boundaries.
		classes.add(CreateArraySnapshot.class);
		classes.add(CreateArraySnapshotList.class);
		classes.add(CreateHyperVisorSnapshot.class);
		classes.add(DeleteHypervisorSnapshot.class);
		classes.add(CreateHyperVisorSnapshotList.class);
		classes.add(DeleteHypervisorSnapshotList.class);
		classes.add(GetFileLists.class);
		classes.add(GetFiles.class);
		classes.add(SnapshotJob.class);
		classes.add(SnapshotListWorkflow.class);
		classes.add(SnapshotWorkflow.class);
		classes.add(SnapshotConsistency.class);
		classes.add(CloneWorkflow.class);
		classes.add(AddCloneToVCenter.class);
		classes.add(RevertClone.class);
		classes.add(UpdateVmConfigResult.class);
		// The result type and the enum-named type beside it are separate Class objects, so listing
		// one does nothing for the other; keep both lines when either is moved or removed.
		classes.add(UpdateVmConfigResultEnum.class);
		// Four repl-package types are added in a row, with ReplicationState from the dataTransfer
		// package placed among them; only package imports, not position, tie a name to its type.
		classes.add(ReplLink.class);
		classes.add(ReplicationState.class);
		classes.add(ReplThrottle.class);
		classes.add(ReplVmConfiguration.class);
		// NFSAccessPersist and DatastoreNfsAccess come from different packages under nfsaccess;
		// DatastoreNfsAccess is added again further down, next to DatastoreNfsAccesses.
		classes.add(NFSAccessPersist.class);
		classes.add(DatastoreNfsAccess.class);
		classes.add(PelvemexAppServerState.class);
		// The workflow comes first, then its setup, polling and cleanup tasks; each must be listed
		// on its own, because an entry for the workflow class does not cover the task classes.
		classes.add(RemoteCopyWorkflow.class);
		classes.add(RemoteCopySetupTask.class);
		classes.add(RemoteCopyPollingTask.class);
		classes.add(RemoteCopyCleanupTask.class);
		// JobType and JobState are imported from com.pelvemex.oms.job, not from com.pelvemex.job
		// where Job lives, so the import lines decide which types land in the list.
		classes.add(JobType.class);
		classes.add(JobState.class);
		classes.add(JobProgress.class);
		classes.add(RemoteCopyJobReplStats.class);
		// ReplGroupStats is added here and again in the ServiceGroup block, so the list holds it
		// at two positions.
		classes.add(ReplGroupStats.class);
		// Three SNMP-package types are added together; any further type from that package that is
		// to be persisted needs its own line here.
		classes.add(SnmpConfiguration.class);
		classes.add(SnmpV3User.class);
		classes.add(TrapTarget.class);
		classes.add(SyslogForwardingConfiguration.class);
		classes.add(ReconfigureClone.class);
		// The ADS and LDAP config types are listed from both rbac.persist and rbac.model. These
		// are distinct Class objects with similar names, so removing one entry does not drop the
		// other.
		classes.add(PersistedUserAccount.class);
		classes.add(PersistedUserRole.class);
		classes.add(PersistedRbacConfig.class);
		classes.add(PersistedAdsConfig.class);
		classes.add(PersistedLdapConfig.class);
		classes.add(AdsConfig.class);
		classes.add(LdapConfig.class);
		// This is the second add of DatastoreNfsAccess. ArrayList accepts repeats, so size()
		// counts it twice and any reader that iterates the list meets it twice.
		classes.add(DatastoreNfsAccess.class);
		classes.add(DatastoreNfsAccesses.class);
		/* RHEV Tasks */
		classes.add(RhevSnapshotListWorkflow.class);
		// The RHEV and Hyper-V blocks are not one-to-one: RHEV lists both RhevGetConfigFile and
		// RhevCreateConfigFile, while Hyper-V lists only HyperVUpdateConfigFile.
		classes.add(RhevCreateArraySnapshotList.class);
		classes.add(RhevGetConfigFile.class);
		classes.add(RhevGetFileLists.class);
		classes.add(RhevCloneWorkflow.class);
		classes.add(RhevCreateArrayClone.class);
		classes.add(RhevCreateConfigFile.class);
		classes.add(RhevCreateNewVms.class);
		/* HyperV Tasks */
		classes.add(HyperVSnapshotListWorkflow.class);
		// Seven Hyper-V types follow, imported from com.pelvemex.job.hyperv; the sync-VM Hyper-V
		// types come later from a separate package and are not covered by these lines.
		classes.add(HyperVCreateArraySnapshotList.class);
		classes.add(HyperVUpdateConfigFile.class);
		classes.add(HyperVGetFileLists.class);
		classes.add(HyperVCloneWorkflow.class);
		classes.add(HyperVCreateArrayClone.class);
		classes.add(HyperVCreateNewVms.class);
		// SnapshotGlobalIdWrapper and the two platform config types sit under the Hyper-V label
		// although they come from platform packages; their position affects only list order.
		classes.add(SnapshotGlobalIdWrapper.class);
		classes.add(PersistedApplianceConfig.class);
		classes.add(PersistedMaintenanceConfig.class);
		// Failover/Recovery
		classes.add(FailoverWorkflow.class);
		// The workflow is followed by its setup and clone tasks; as elsewhere, only these exact
		// classes are listed.
		classes.add(FailoverSetupTask.class);
		classes.add(FailoverCloneTask.class);
		// ServiceGroup
		classes.add(PersistedServiceGroup.class);
		classes.add(PersistedFailoverGroup.class);
		classes.add(PersistedServiceGroupMember.class);
		classes.add(ReplGroupStats.class);
		classes.add(PersistedRPOSnapshot.class);
		// QOS
		classes.add(PersistedVirtualMachineQoSConfig.class);

		// Only the nested SyncVmOperationType is added. The enclosing SyncVmParam has no entry of
		// its own, because a nested type has a Class object separate from that of its outer class.
		classes.add(SyncVmParam.SyncVmOperationType.class);
		classes.add(SyncVmAddToVcenterTask.class);
		classes.add(SyncVmCleanupTask.class);
		classes.add(SyncVmCloneTask.class);
		classes.add(SyncVmPowerOffTask.class);
		classes.add(SyncVmPowerOnTask.class);
		classes.add(SyncVmRemoveFromVcenterTask.class);
		classes.add(SyncVmRestoreSettingTask.class);
		classes.add(SyncVmRenameFilesTask.class);
		classes.add(SyncVmRevertTask.class);
		classes.add(SyncVmSnapshotTask.class);
		classes.add(SyncVmWorkflow.class);
		// Along with the tasks, the VMware sync-VM block adds model types from syncvm.model and
		// syncvm.vmware.model; the ReplaceDiskInfo and RenameVmInfo entries below are two such
		// types.
		classes.add(SyncVmSavedVmSetting.class);
		classes.add(SyncVmDeleteHypervisorSnapshotTask.class);
		classes.add(SyncVmUpdateVmdkFileTask.class);
		classes.add(ReplaceDiskInfo.class);
		classes.add(RenameVmInfo.class);
		classes.add(SyncVmAddDisksTask.class);
		// PersistedUserAgreementConfig sits between the VMware and Hyper-V sync-VM types; its
		// place changes only list order.
		classes.add(PersistedUserAgreementConfig.class);
		// The Hyper-V sync-VM block has eight types against the larger VMware set above. Entries
		// such as the revert, snapshot and restore-setting tasks have no Hyper-V counterpart in
		// this list.
		classes.add(HyperVSyncVmCleanupTask.class);
		classes.add(HyperVSyncVmRenameFilesTask.class);
		classes.add(HyperVSyncVmPowerOnTask.class);
		classes.add(HyperVSyncVmGetFileLists.class);
		classes.add(HyperVSyncVmCloneTask.class);
		classes.add(HyperVSyncVmPowerOffTask.class);
		classes.add(HyperVSyncVmCreateArraySnapshotList.class);
		classes.add(HyperVSyncVmWorkflow.class);
		// CloneKind comes from the dataTransfer package and closes the sync-VM run of entries.
		classes.add(CloneKind.class);
		// relocate VM
		classes.add(RelocateVmWorkflow.class);
		// The relocate workflow is listed along with its start and check-status tasks, each by its
		// own Class literal.
		classes.add(RelocateVmStartTask.class);
		classes.add(RelocateVmCheckStatusTask.class);
		// change winbind password
		classes.add(RbacChangeWinbindPasswordTask.class);
		classes.add(RbacChangeWinbindPasswordWorkflow.class);
		classes.add(RbacCheckWinbindPasswordStatusTask.class);
		classes.add(RbacCreateTemporaryPasswordTask.class);
		classes.add(RbacDeleteTemporaryPasswordTask.class);
		classes.add(RbacUpdateKeytabFilesTask.class);
		// storage objects from OMS Server.
		classes.add(PrepareToCreateStorageObjectTask.class);
		classes.add(PrepareToUpdateStorageObjectTask.class);
		classes.add(PersistStorageObjectsAndRelationsTask.class);
		classes.add(CreateFileStorageObjectsTask.class);
		classes.add(ModifyStorageObjectsAndRelationsTask.class);
		classes.add(DeleteStorageObjectsAndRelationsTask.class);
		classes.add(CreateStorageObjectSnapshotTask.class);
		classes.add(PrepareToCloneStorageObjectTask.class);
		classes.add(CloneFromSnapshotTask.class);
		classes.add(DeleteFileFromFileSystemTask.class);
		classes.add(DeleteFileIfNoChangeTask.class);
		classes.add(MoveFileInFileSystemTask.class);
		classes.add(ReplaceFilesInFileSystemTask.class);
		// classes used by shelf service
		classes.add(PersistedShelfConfigInfo.class);
		classes.add(PersistedActiveEnclosure.class);

		// Tasks used by VVol
		classes.add(ClonesFromSnapshotListTask.class);
		classes.add(UnbindVvolsFromHostTask.class);
		classes.add(UpdateClonedVvolMetadataTask.class);
		classes.add(UpdateSnapshotVvolMetadataTask.class);
		// ServiceGroup config
		classes.add(PersistedGenericServiceGroup.class);
		classes.add(PersistedCapability.class);
		classes.add(PersistedReplConfig.class);
		classes.add(PersistedSnapshotScheduleConfig.class);
		classes.add(PersistedSnapshotSchedule.class);
		classes.add(PersistedSrmConfig.class);
		classes.add(PersistedSyncReplConfig.class);
		classes.add(PersistedSubmountBasedRule.class);
		classes.add(PersistedSyncReplError.class);
		classes.add(PersistedSyncReplConfigState.class);
		// SnapshotRepositoryPartition and its sync-state type come from
		// com.pelvemex.snapshot.model, not from the svg packages around them.
		classes.add(SnapshotRepositoryPartition.class);
		classes.add(SnapshotRepositoryPartitionSyncState.class);
		classes.add(PersistedQuotaConfig.class);
		classes.add(PersistedQuotaAlertThreshold.class);
		classes.add(PersistedQuotaError.class);

		// Cloud repository adoption.
		classes.add(AdoptCloudRepositoryWorkflow.class);

		// Five generic types close the list, after the single cloud-adoption workflow just above.
		// They share name suffixes with the RHEV and Hyper-V sets, and a type appended after them
		// becomes the last entry.
		classes.add(GenericCloneWorkflow.class);
		classes.add(GenericCreateArrayClone.class);
		classes.add(GenericCreateArraySnapshotList.class);
		classes.add(GenericGetFileLists.class);
		classes.add(GenericSnapshotListWorkflow.class);
	}
}
