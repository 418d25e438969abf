/*
 * Validates a VM clone request and classifies it as one of four operations.
 * validateVirtualMachineCloneSpec first checks rules across fields: exactly one source id, not
 * both remote-copy and restore info, and at most one hypervisor block. It then picks the type in a
 * fixed precedence and runs that type's check. Most checks collect the names of bad fields in a
 * set and throw one ValidationException that lists them all, with formatValidationError putting
 * the count range first. checkAllowSnapshotIncompleteVm is a separate rule deciding whether a
 * partial snapshot is acceptable for a given type. The class keeps no instance state.
 * MISSING_VARIABLES_MSG is a shared, non-final static prefix.
 */
package com.pelvemex.api.rest.v310.resource;

import com.google.common.annotations.VisibleForTesting;
import com.pelvemex.api.rest.v310.dto.ValidationException;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineCloneSpec;
import com.pelvemex.api.rest.v310.dto.domain.beans.vm.VirtualMachineSnapshotSchedule;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class VirtualMachineCloneUtil {
    public enum CLONE_TYPE {
        CLONE_FROM_VM, CLONE_FROM_SNAPSHOT, RESTORE, REMOTE_COPY
    };

    /**
     * Prefix for every "missing fields" message, including the trailing space. It is used by
     * formatValidationError and by the remote-copy and restore checks. Because it is public and
     * not final, changing it changes all of those messages.
     */
    public static String MISSING_VARIABLES_MSG = "Missing variables ";

    /**
     * @param spec
     * @return CLONE_TYPE The type of clone operation if its a valid case
     * @throws ValidationException
     */
    public CLONE_TYPE validateVirtualMachineCloneSpec(VirtualMachineCloneSpec spec) throws ValidationException,
            com.pelvemex.api.rest.v310.dto.UnsupportedOperationException {
        // If spec of null
        CLONE_TYPE type = null;
        if (spec == null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, "VirtualMachineSpec is null");
        }
        // vmId and snapshotId
        boolean emptyVmId = StringUtils.isBlank(spec.getVmId());
        boolean emptySnapshotId = StringUtils.isBlank(spec.getSnapshotId());
        // Flag to preserve Pelvemex Uuid for Clone from replicated snapshot
        boolean retainPelvemexUuid = spec.getRestoreInfo() != null ? spec.getRestoreInfo().isRetainPelvemexUuid() : false;
        // Only one of vmId and snapshotId must be populated
        if ((!emptyVmId && !emptySnapshotId) || (emptyVmId && emptySnapshotId)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "Exactly one of vmId or snapshotId must be populated");
        }
        // Only one of RemoteCopyInfo or RestoreInfo must be populated
        if (spec.getRemoteCopyInfo() != null && spec.getRestoreInfo() != null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "Either RemoteCopyInfo or RestoreInfo should be populated");
        }
        // Only one from : VMware, HyperV, RhevInfo and Generic can be populated
        int specCount = 0;
        if (spec.getVmware() != null) {
            specCount++;
        }
        if (spec.getRhev() != null) {
            specCount++;
        }
        if (spec.getHyperv() != null) {
            specCount++;
        }
        if (spec.getGeneric() != null) {
            specCount++;
        }
        if (specCount > 1) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "Only one from VMwareInfo, RhevInfo, HyperVInfo or Generic should be populated");
        }
        // Validate remote copy Clone. No need to validate other things as we are not cloning
        // a VM.
        if (spec.getRemoteCopyInfo() != null) {
            validateRemoteCopyCase(spec);
            type = CLONE_TYPE.REMOTE_COPY;
        } else if (spec.getRestoreInfo() != null) {
            // This is restore case
            validateRestoreCase(spec);
            type = CLONE_TYPE.RESTORE;
        } else if (!emptyVmId) {
            // Clone from VM
            validateCloneFromVm(spec);
            type = CLONE_TYPE.CLONE_FROM_VM;
        } else if (!emptySnapshotId) {
            // Clone from Snapshot
            validateCloneFromSnapshot(spec);
            type = CLONE_TYPE.CLONE_FROM_SNAPSHOT;
        }
        // Verify cloning against replicated snapshot if preserving Pelvemex Uuid
        if (retainPelvemexUuid && (type != CLONE_TYPE.RESTORE || spec.getCount() > 1)) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "Can only clone against a replicated snapshot and a clone count of 1 to preserve a Pelvemex Uuid");
        }
        // If spec is generic ....then some properties are mandatory
        if (spec.getGeneric() != null) {
           validateGenericCloneSpec(spec);
        }
        return type;
    }
    
    /**
     * @param spec
     * @throws ValidationException
     */
    public void validateGenericCloneSpec(VirtualMachineCloneSpec spec) throws ValidationException  {
      // Requires getGeneric() to be non-null. Only null names fail; an empty string passes.
      if (spec.getGeneric().getCloneVmName() == null) {
          final ValidationException ex = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                  "Clone VM Name can not be NULL");
          throw ex;
      }
      if (spec.getGeneric().getFileShare() == null) {
          final ValidationException ex = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                  "Fileshare for the destination can not be NULL");
          throw ex;
      }
      // A null consistency also fails here, because it is not CRASH_CONSISTENT. This applies to
      // snapshot clones too, which otherwise skip the consistency check.
      if (spec.getConsistency() != VirtualMachineSnapshotSchedule.SnapshotConsistency.CRASH_CONSISTENT) {
          final ValidationException ex = new ValidationException(ValidationException.ValidationExceptionType.INVALID_PROPERTIES,
                  "Snapshot Consistency can only be CRASH_CONSISTENT for generic objects");
          throw ex;
      }
    }
    
    /**
     * @param type
     * @param isPartial
     * @return true/false
     */
    public static boolean checkAllowSnapshotIncompleteVm(CLONE_TYPE type, boolean isPartial) {
        // A restore is always allowed. Any other type is allowed only when the snapshot is not
        // partial, so (CLONE_FROM_VM, true) returns false and (RESTORE, true) returns true.
        if (CLONE_TYPE.RESTORE == type) {
            return true;
        }
        if (isPartial) {
            return false;
        }
        return true;
    }

    /**
     * @param spec
     * @throws ValidationException
     */
    private static void validateCloneFromSnapshot(VirtualMachineCloneSpec spec) throws ValidationException {
        final Set<String> variables = new HashSet<String>();

        // Gathering names in a set lets one exception report every problem at once, instead of
        // only the first.
        variables.addAll(validateCommonProperties(spec));

        // Snapshot consistency is not applicable to snapshots
        if (variables.size() > 0) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, formatValidationError(variables));
        }
    }

    /**
     * @param spec
     * @throws ValidationException
     */
    private static void validateCloneFromVm(VirtualMachineCloneSpec spec) throws ValidationException {
        final Set<String> variables = new HashSet<String>();

        variables.addAll(validateCommonProperties(spec));

        // Consistency is required only when cloning from a live VM.
        if (spec.getConsistency() == null) {
            variables.add("consistency");
        }

        if (variables.size() > 0) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, formatValidationError(variables));
        }
    }

    /**
     * @param spec
     * @return the names of invalid or missing properties
     * @throws ValidationException
     */
    private static Set<String> validateCommonProperties(VirtualMachineCloneSpec spec) throws ValidationException {
        final Set<String> variables = new HashSet<String>();
        // All cases. Either vmId or snapshotId are populated.
        if (spec.getCount() < 1 || spec.getCount() > 500) {
            variables.add("count");
        }

        // Only the first non-null block in this order is checked. The caller has already ensured
        // there is at most one.
        if (spec.getVmware() != null) {
            variables.addAll(validateVmwareInfo(spec.getVmware()));
        } else if (spec.getRhev() != null) {
            variables.addAll(validateRhevInfo(spec.getRhev()));
        } else if (spec.getHyperv() != null) {
            variables.addAll(validateHyperVInfo(spec.getHyperv()));
        } else if (spec.getGeneric() != null) {
            variables.addAll(validateGenericInfo(spec.getGeneric()));
        }
        return variables;
    }

    /**
     * @param variables
     * @return the validation error message
     */
    @VisibleForTesting
    public static String formatValidationError(Set<String> variables) {
        StringBuffer message = new StringBuffer();
        if (CollectionUtils.isNotEmpty(variables)) {
            // The remove call changes the caller's set. Example: {"count","cloneVmName"} gives
            // "'Count' should be >= 1 and <= 500, Missing variables cloneVmName". A null or empty
            // set gives "".
            boolean containsCount = variables.remove("count");
            if (containsCount) {
                message.append("'Count' should be >= 1 and <= 500");
            }
            if (CollectionUtils.isNotEmpty(variables)) {
                if (containsCount) {
                    message.append(", ");
                }
                // With several names, their order follows the HashSet's iteration order, which is
                // not fixed.
                message.append(MISSING_VARIABLES_MSG).append(StringUtils.join(variables, ", "));
            }
        }

        return message.toString();
    }

    /**
     * @param info
     * @return the names of missing properties
     */
    public static Set<String> validateVmwareInfo(VirtualMachineCloneSpec.VMwareCloneInfo info) {
        final Set<String> variables = new HashSet<String>();
        // This checks for null only, so an empty clone name is not reported as missing.
        if (info.getCloneVmName() == null) {
            variables.add("cloneVmName");
        }

        return variables;
    }

    /**
     * @param info
     * @return the names of missing properties
     */
    public static Set<String> validateHyperVInfo(VirtualMachineCloneSpec.HyperVCloneInfo info) {
        final Set<String> variables = new HashSet<String>();
        if (info.getCloneVmName() == null) {
            variables.add("cloneVmName");
        }

        return variables;
    }

    /**
     * @param info
     * @return the names of missing properties
     */
    public static Set<String> validateRhevInfo(VirtualMachineCloneSpec.RhevCloneInfo info) {
        final Set<String> variables = new HashSet<String>();
        if (info.getCloneVmName() == null) {
            variables.add("cloneVmName");
        }

        return variables;
    }

    /**
     * @param info
     * @return the names of missing properties
     */
    public static Set<String> validateGenericInfo(VirtualMachineCloneSpec.GenericCloneInfo info) {
        final Set<String> variables = new HashSet<String>();
        if (info.getCloneVmName() == null) {
            variables.add("cloneVmName");
        }

        return variables;
    }

    /**
     * @param spec
     * @throws ValidationException
     */
    private static void validateRemoteCopyCase(VirtualMachineCloneSpec spec) throws ValidationException {
        // Any hypervisor block fails a remote copy outright, before the required fields are
        // checked.
        if (spec.getVmware() != null || spec.getRhev() != null || spec.getHyperv() != null || spec.getGeneric() != null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "Hypervisor specific information should be null case of restore");
        }

        final Set<String> variables = new HashSet<String>();

        if (spec.getSnapshotId() == null) {
            variables.add("snapshotId");
        }
    
        // The caller reaches this only when remote-copy info is non-null, so dereferencing it is
        // safe. The reported names here are "replicationId" and "DirectoryName".
        if (spec.getRemoteCopyInfo().getReplicationPathId() == null) {
            variables.add("replicationId");
        }
        if (spec.getRemoteCopyInfo().getDirectoryName() == null) {
            variables.add("DirectoryName");
        }
        if (variables.size() > 0) {
            // Count is not checked here, so the message is built directly instead of through
            // formatValidationError.
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, MISSING_VARIABLES_MSG
                    + StringUtils.join(variables, ", "));
        }
    }

    /**
     * @param spec
     * @throws ValidationException
     */
    static void validateRestoreCase(VirtualMachineCloneSpec spec) throws ValidationException {
        if (spec.getVmware() != null || spec.getRhev() != null || spec.getHyperv() != null || spec.getGeneric() != null) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA,
                    "Hypervisor specific information should be null case of restore");
        }

        final Set<String> variables = new HashSet<String>();

        // Unlike the blank test in the main validator, this is a null check, so an empty
        // snapshotId is not reported.
        if (spec.getSnapshotId() == null) {
            variables.add("snapshotId");
        }
        // Restore info is non-null here because the caller picks this path only when it is set.
        if (spec.getRestoreInfo().getDirectoryName() == null) {
            variables.add("directoryName");
        }

        if (variables.size() > 0) {
            throw new ValidationException(ValidationException.ValidationExceptionType.INVALID_DATA, MISSING_VARIABLES_MSG
                    + StringUtils.join(variables, ", "));
        }
    }
}
