/*
 * Carries one snapshot's fields as an XStream-mapped object, with a copy constructor and a factory
 * of per-field comparators for sorting lists of these objects. getComparator picks a comparator by
 * matching the requested field name against a set of constants. Each comparator keeps the sort
 * order it was created with: the ASC name gives natural order and any other value gives reversed
 * order. getErrorString turns a SnapshotErrorCode into a user-facing message and falls back to the
 * constant's name.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;
import com.pelvemex.ipc.generated.SnapshotErrorCode;
import com.pelvemex.util.Util;

import java.util.Comparator;
import java.util.Date;

@XStreamAlias("SsSo")
public class SsSo extends Deserializable implements ComparatorFactory {
    public String id;
    public String c;
    public String vm;
    public String vi;
    public String cn;
    public Date ct;
    public float size;
    public float physical_size;
    public SnapshotConsistency consistency;
    public Date expirationTime;
    public int numCloneReferences;
    public SnapshotDeletionPolicy deletionPolicy;
    public SnapshotKind kind;
    public boolean orphaned;
    public boolean vmIsTemplate;
    public long replicaRetentionMinutes;
    public boolean replica;
    public boolean collapsed;
    public boolean replConfigDependent = false;
    public long replId;

    public SsSo() {
    }

    /**
     * Copies every field from a source that must not be null, or a NullPointerException follows.
     * expirationTime gets a fresh Date, so changing the copy's expiry leaves the source untouched;
     * ct and the enum fields point to the same objects as the source. A null expirationTime stays
     * null in the copy.
     */
    public SsSo(SsSo from) {
        this.id = from.id;
        this.c = from.c;
        this.vm = from.vm;
        this.vi = from.vi;
        this.cn = from.cn;
        this.ct = from.ct;
        this.size = from.size;
        this.physical_size = from.physical_size;
        this.consistency = from.consistency;
        if (from.expirationTime != null) {
            this.expirationTime = new Date(from.expirationTime.getTime());
        }
        this.numCloneReferences = from.numCloneReferences;
        this.deletionPolicy = from.deletionPolicy;
        this.kind = from.kind;
        this.orphaned = from.orphaned;
        this.vmIsTemplate = from.vmIsTemplate;
        this.replicaRetentionMinutes = from.replicaRetentionMinutes;
        this.replica = from.replica;
        this.collapsed = from.collapsed;
        this.replConfigDependent = from.replConfigDependent;
        this.replId = from.replId;
    }

    @Override
    public String toString() {
        // Prints only the six identifying fields; a null value appears as the text null.
        return "SNAPSHOT[id='" + id + '\'' + ",c='" + c + '\'' + ",vm='" + vm + '\'' + ",vi='" + vi + '\'' + ",cn='" +
                cn + '\'' + ",ct='" + ct + '\'' + ']';
    }

    @Override
    public synchronized Comparator getComparator(String sortFieldName, final String sortOrder) {
        if (sortFieldName == null)
            return null;

        if (sortFieldName.equals(Util.NAME_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    final SsSo item1 = (SsSo) o1;
                    final SsSo item2 = (SsSo) o2;
                    // If either item or either name is null, the pair counts as a tie (0) instead
                    // of throwing.
                    if (item1 != null && item2 != null && item1.c != null && item2.c != null) {
                        // Compares without regard to case; for example "alpha" sorts before "Beta"
                        // in ASC order.
                        int compValue = item1.c.compareToIgnoreCase(item2.c);
                        // Only an exact match with the ASC constant's name gives ascending order;
                        // any other string gives descending order, and this includes a lowercase
                        // "asc".
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.SS_SOURCE_VM_NAME_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    final SsSo item1 = (SsSo) o1;
                    final SsSo item2 = (SsSo) o2;
                    // Same null handling and case-insensitive rule as the name comparator, applied
                    // to the vm field.
                    if (item1 != null && item2 != null && item1.vm != null && item2.vm != null) {
                        int compValue = item1.vm.compareToIgnoreCase(item2.vm);
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.CREATOR_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    final SsSo item1 = (SsSo) o1;
                    final SsSo item2 = (SsSo) o2;
                    // Same pattern applied to the cn field.
                    if (item1 != null && item2 != null && item1.cn != null && item2.cn != null) {
                        int compValue = item1.cn.compareToIgnoreCase(item2.cn);
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.SS_CREATION_TIME_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    final SsSo item1 = (SsSo) o1;
                    final SsSo item2 = (SsSo) o2;
                    if (item1 != null && item2 != null && item1.ct != null && item2.ct != null) {
                        // Long.compare on epoch milliseconds gives the sign without subtracting
                        // two longs; for example 1000 against 2000 gives -1 in ASC order and 1
                        // otherwise.
                        int compValue = Long.compare(item1.ct.getTime(), item2.ct.getTime());
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.SS_EXPIRATION_TIME_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    final SsSo item1 = (SsSo) o1;
                    final SsSo item2 = (SsSo) o2;
                    // Entries with no expirationTime count as ties with every other entry rather
                    // than being placed first or last.
                    if (item1 != null && item2 != null && item1.expirationTime != null &&
                            item2.expirationTime != null) {
                        int compValue = Long.compare(item1.expirationTime.getTime(), item2.expirationTime.getTime());
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.SIZE_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    SsSo item1 = (SsSo) o1;
                    SsSo item2 = (SsSo) o2;

                    // size is a primitive, so only the items themselves are checked for null.
                    if ((item1 != null) && (item2 != null)) {
                        float sortable = (item1.size - item2.size);
                        // Reduces the float difference to -1, 0 or 1; for example sizes 2.5 and
                        // 1.0 give 1.5, which becomes 1 in ASC order and -1 otherwise.
                        int compValue = (sortable > 0 ? 1 : (sortable < 0 ? -1 : 0));
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.SS_CLONE_COUNT_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    SsSo item1 = (SsSo) o1;
                    SsSo item2 = (SsSo) o2;

                    if ((item1 != null) && (item2 != null)) {
                        // The int difference is widened to float and then reduced to its sign; for
                        // example 3 and 5 references give -2, which becomes -1 in ASC order.
                        float sortable = (item1.numCloneReferences - item2.numCloneReferences);
                        int compValue = (sortable > 0 ? 1 : (sortable < 0 ? -1 : 0));
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else if (sortFieldName.equals(Util.ID_FIELD)) {
            return new BaseComparator(sortFieldName, sortOrder) {
                public int compare(Object o1, Object o2) {
                    final SsSo item1 = (SsSo) o1;
                    final SsSo item2 = (SsSo) o2;
                    // The id is compared as text, ignoring case, not as a number.
                    if (item1 != null && item2 != null && item1.id != null && item2.id != null) {
                        int compValue = item1.id.compareToIgnoreCase(item2.id);
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    } else {
                        return 0;
                    }
                }
            };
        } else {
            return null;
        }
    }

    /**
     * Maps each listed SnapshotErrorCode to a readable message. Any constant not listed falls
     * through to its name. A null error throws NullPointerException when the switch evaluates it.
     */
    public static String getErrorString(SnapshotErrorCode error) {
        switch (error) {
            case NO_ERROR:
                return "No error";
            case FILE_NOT_FOUND:
                return "File is not found";
            case SNAPSHOT_NOT_FOUND:
                return "Snapshot is not found";
            case DELETION_IN_PROGRESS:
                return "Snapshot is being deleted";
            case COPYOUT_IN_PROGRESS:
                return "Copyout in progress";
            case WRITEBACK_IN_PROGRESS:
                return "Writeback in progress";
            case MAX_SNAPSHOTS:
                return "Maximum number of snapshots has been reached";
            case MAX_SNAPSHOTS_PER_FILE:
                return "Maximum number of snapshots per virtual machine has been reached";
            case OUT_OF_SPACE:
                return "Out of space";
            case CANNOT_DELETE_SHARED_SNAPSHOT:
                return "Snapshot is referenced by two or more clones";
            case CLONE_SNAPSHOT_RETRY_NEEDED:
                return "Snapshot retry needed";
            case CLONE_SNAPSHOT_INPUT_DIR_DUPLICATE:
                return "Snapshot input directory duplicate";
            case CLONE_SNAPSHOT_INPUT_DIR_EXISTS:
                return "Snapshot input directory already exists";
            case CLONE_SNAPSHOT_INPUT_DIR_INVALID:
                return "Snapshot input directory is invalid";
            case CREATE_SNAPSHOT_TIMEOUT:
                return "Create snapshot has timed out";
            case CANNOT_DELETE_SNAPSHOT_RESERVED_FOR_CLONING:
                return "Snapshot is referenced by one or more clones";
            case CANNOT_CLONE_DELETED_SNAPSHOT:
                return "Cannot clone a deleted snapshot";
            case CREATE_SNAPSHOT_DISABLED:
                return "Create snapshot is currently disabled";
            case CANNOT_DELETE_SNAPSHOT_NEEDED_FOR_REPLICATION:
                return "Snapshot is needed for replication/migration";
            case CREATE_SNAPSHOT_VMID_IN_USE:
                return "Snapshot VM ID is in use";
            case MAX_FILELEVEL_SNAPSHOTS:
                return "System maximum number of files has been reached";
            case CANNOT_DELETE_SHARED_SNAPSHOT_WITH_LIVE_FILE:
                return "Cannot delete the shared snapshot because its live VM is still present";
            case CANNOT_DELETE_SHARED_SNAPSHOT_WITH_NEIGHBORING_SNAPSHOTS:
                return "Cannot delete the shared snapshot because it has younger or older siblings";
            case CANNOT_DELETE_SHARED_SNAPSHOT_WITH_SNAPSHOTS_PENDING_DELETION:
                return "Cannot delete the shared snapshot because some dependent snapshots are pending deletion. Please try after sometime";
            case CANNOT_DELETE_SHARED_SNAPSHOT_CLONE_UNAVAILABLE:
                return "Cannot delete the shared snapshot because its dependent clone VM is temporarily unavailable. Please try after sometime";
            case CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_DELETED:
                return "Cannot delete the shared snapshot because some dependent snapshots are pending deletion. Please try after sometime";
            case CANNOT_DELETE_SHARED_SNAPSHOT_TARGET_THICK:
                return "Cannot delete the shared snapshot because it is thin-provisioned and dependent clone VM is thick-provisioned";
        }
        // Fallback for codes with no message, so a newly added constant still yields readable
        // text.
        return error.name();
    }
}
