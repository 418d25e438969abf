/*
 * Identifies a snapshot by the filesystem that created it and its id there, plus the uploader
 * filesystem and repository of its backup, which default to "local". Static helpers turn the forms
 * in which snapshot ids arrive (this wrapper, bare Long ids and SnapshotGlobalId values) into
 * wrappers. Other helpers turn wrappers back into SnapshotGlobalId lists that keep only the
 * creator fields. Equality ignores case in both filesystem ids but not in the repository id, and
 * hashCode lowercases the same two ids to stay consistent with it.
 */
package com.pelvemex.platform.model;

import com.google.gson.Gson;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.ipc.generated.SnapshotGlobalId;
import com.pelvemex.platform.dataTransfer.Tuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * The alias is shared with SnapshotGlobalIdWrapperWithLastUpdatedTs, so XStream names both classes
 * SnapshotGlobalIdWrapper.
 */
@XStreamAlias("SnapshotGlobalIdWrapper")
public class SnapshotGlobalIdWrapper implements Serializable {

    /**
     * These fields are protected so the subclass can set them directly, and Gson reads them under
     * these names.
     */
    protected String creatorFilesystemUUID;
    protected long creatorSnapshotId;
    protected String uploaderFilesystemUUID;
    protected String repositoryId;

    public SnapshotGlobalIdWrapper(String creatorFilesystemUUID, long creatorSnapshotId) {
        this.creatorFilesystemUUID = creatorFilesystemUUID;
        this.creatorSnapshotId = creatorSnapshotId;
        this.uploaderFilesystemUUID = "local"; // default
        this.repositoryId = "local"; // default
    }

    /**
     * A null global id gives an empty creator id and -1 instead of throwing.
     */
    public SnapshotGlobalIdWrapper(SnapshotGlobalId fsSnapshotGlobalId) {
        if (fsSnapshotGlobalId != null) {
            this.creatorFilesystemUUID = fsSnapshotGlobalId.creatorFilesystemUUID;
            this.creatorSnapshotId = fsSnapshotGlobalId.creatorSnapshotId;
            this.uploaderFilesystemUUID = "local"; // default
            this.repositoryId = "local"; // default
        } else {
            this.creatorFilesystemUUID = "";
            this.creatorSnapshotId = -1;
            this.uploaderFilesystemUUID = "local"; // default
            this.repositoryId = "local"; // default
        }
    }

    /**
     * Runs the two-argument constructor first, then replaces its "local" defaults with the given
     * values as they are.
     */
    public SnapshotGlobalIdWrapper(String creatorFilesystemUUID, long creatorSnapshotId,
            String uploaderFilesystemUUID, String repositoryId) {
        this(creatorFilesystemUUID, creatorSnapshotId);
        this.uploaderFilesystemUUID = uploaderFilesystemUUID;
        this.repositoryId = repositoryId;
    }

    public String getUploaderFilesystemUUID() {
        return uploaderFilesystemUUID;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public String getCreatorFilesystemUUID() {
        return creatorFilesystemUUID;
    }

    public long getCreatorSnapshotId() {
        return creatorSnapshotId;
    }

    public void setUploaderFilesystemUUID(String id) {
        uploaderFilesystemUUID = id;
    }

    public void setRepositoryId(String repoId) {
        repositoryId = repoId;
    }

    // -1 marks a wrapper built without a global id
    public boolean isValid() {
        return creatorSnapshotId != -1;
    }

    /**
     * Uploader and repository are dropped.
     */
    public SnapshotGlobalId toSnapshotGlobalId() {
        return new SnapshotGlobalId(creatorFilesystemUUID, creatorSnapshotId);
    }

    /**
     * Reads entry 6 of resultMap and tries three element shapes in turn: wrapper, Long, then
     * SnapshotGlobalId, each paired with a String. If the entry is absent, null is returned rather
     * than an empty list. A list of wrappers, or an empty list, is returned as the map's own list
     * rather than a copy. A ClassCastException from the last shape propagates to the caller.
     */
    public static List<Tuple<SnapshotGlobalIdWrapper, String>> toObjectSnapshotIdTupleList(Map<Integer, Object> resultMap) {
        List<Tuple<SnapshotGlobalIdWrapper, String>> ret = new ArrayList<>();
        try {
            List<Tuple<SnapshotGlobalIdWrapper, String>> wrapperList =
                    (List<Tuple<SnapshotGlobalIdWrapper, String>>) resultMap.get(6);
            if (wrapperList != null) {
                // The list cast is unchecked, so each key is cast here: another form throws
                // ClassCastException now, and the forms below are tried.
                for (Tuple<SnapshotGlobalIdWrapper, String> t : wrapperList) {
                    SnapshotGlobalIdWrapper.class.cast(t.getT0());
                }
            }
            ret = wrapperList;
        } catch (ClassCastException e) {
            try {
                // Legacy form: snapshot ids as Long
                List<Tuple<Long, String>> legacySnapshotIdMap =
                        (List<Tuple<Long, String>>) resultMap.get(6);
                // Each Long becomes a wrapper with an empty creator id and local/local backup
                // fields, and keeps its paired String.
                for (Tuple<Long, String> t : legacySnapshotIdMap) {
                    ret.add(new Tuple<>(new SnapshotGlobalIdWrapper("", t.getT0()), t.getT1()));
                }
            } catch (ClassCastException e2) {
                // IPC form: snapshot ids as SnapshotGlobalId
                List<Tuple<SnapshotGlobalId, String>> ipcGlobalId =
                        (List<Tuple<SnapshotGlobalId, String>>) resultMap.get(6);
                for (Tuple<SnapshotGlobalId, String> t : ipcGlobalId) {
                    // A null SnapshotGlobalId in a tuple becomes a wrapper with id -1.
                    ret.add(new Tuple<>(new SnapshotGlobalIdWrapper(t.getT0()), t.getT1()));
                }
            }
        }
        return ret;
    }

    /**
     * Null maps to null, a wrapper is returned as the same instance, and a Long becomes a wrapper
     * with an empty creator id. Any other type trips the assert when assertions are on. Otherwise
     * it throws IllegalArgumentException, for example "Integer is not supported." for an Integer.
     */
    public static SnapshotGlobalIdWrapper toSnapshotGlobalIdWrapper(Object obj) {
        SnapshotGlobalIdWrapper ret = null;
        if (obj == null) {
            return null;
        }
        if (obj instanceof SnapshotGlobalIdWrapper) {
            ret = (SnapshotGlobalIdWrapper) obj;
        } else if (obj instanceof Long) {
            Long snapshotId = (Long) obj;
            ret = new SnapshotGlobalIdWrapper("",
                    snapshotId.longValue());
        } else {
            assert false;
            throw new IllegalArgumentException(obj.getClass().getSimpleName() + " is not supported.");
        }
        return ret;
    }

    /**
     * Copies the creator fields and leaves uploader and repository at "local".
     */
    public static SnapshotGlobalIdWrapper toSnapshotGlobalIdWrapper(SnapshotGlobalId obj) {
        if (obj instanceof SnapshotGlobalId) {
            return new SnapshotGlobalIdWrapper(obj.getCreatorFilesystemUUID(), obj.getCreatorSnapshotId());
        } else {
            assert false;
            throw new IllegalArgumentException(obj.getClass().getSimpleName() + " is not supported.");
        }
    }

    /**
     * A null JSON string is rejected, while a blank one yields local/local through
     * SnapshotCloudBackupInfo.fromJsonString. Otherwise the parsed uploader and repository ids sit
     * beside the creator fields.
     */
    public static SnapshotGlobalIdWrapper toSnapshotGlobalIdWrapper(SnapshotGlobalId obj,
            String snapshotCloudBackupInfo) {
        if (obj instanceof SnapshotGlobalId) {
            if (snapshotCloudBackupInfo == null) {
                throw new IllegalArgumentException("snapshotCloudBackupInfo cannot be null");
            }
            SnapshotCloudBackupInfo backupInfo = SnapshotCloudBackupInfo.fromJsonString(snapshotCloudBackupInfo);
            return new SnapshotGlobalIdWrapper(obj.getCreatorFilesystemUUID(), obj.getCreatorSnapshotId(),
                    backupInfo.getUploaderFilesystemUUID(), backupInfo.getRepositoryId());
        } else {
            assert false;
            throw new IllegalArgumentException(obj.getClass().getSimpleName() + " is not supported.");
        }
    }

    /**
     * Takes the backup ids directly and passes them through as given.
     */
    public static SnapshotGlobalIdWrapper toSnapshotGlobalIdWrapper(SnapshotGlobalId obj,
            String uploaderFilesystemUUID, String repositoryId) {
        if (obj instanceof SnapshotGlobalId) {
            return new SnapshotGlobalIdWrapper(obj.getCreatorFilesystemUUID(), obj.getCreatorSnapshotId(),
                    uploaderFilesystemUUID, repositoryId);
        } else {
            assert false;
            throw new IllegalArgumentException(obj.getClass().getSimpleName() + " is not supported.");
        }
    }

    /**
     * Each wrapper loses its uploader and repository, so two wrappers that differ only there yield
     * entries with identical fields. Null or empty input gives an empty list.
     */
    public static List<SnapshotGlobalId> toSnapshotGlobalIds(Collection<SnapshotGlobalIdWrapper> wrappers) {
        List<SnapshotGlobalId> globalIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(wrappers)) {
            for (SnapshotGlobalIdWrapper wrapper : wrappers) {
                globalIds.add(new SnapshotGlobalId(wrapper.creatorFilesystemUUID, wrapper.creatorSnapshotId));
            }
        }
        return globalIds;
    }

    /**
     * Every wrapper gets the same uploader and repository ids. Null or empty input gives an empty
     * list.
     */
    public static List<SnapshotGlobalIdWrapper> toSnapshotGlobalIdWrappers(List<SnapshotGlobalId> globalIds,
            String uploaderFilesystemUUID, String repositoryId) {
        List<SnapshotGlobalIdWrapper> wrappers = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(globalIds)) {
            for (SnapshotGlobalId globalId : globalIds) {
                wrappers.add(new SnapshotGlobalIdWrapper(globalId.creatorFilesystemUUID, globalId.creatorSnapshotId,
                        uploaderFilesystemUUID, repositoryId));
            }
        }
        return wrappers;
    }


    @Override
    public String toString() {
        return "SnapshotGlobalIdWrapper [creatorFilesystemUUID=" + creatorFilesystemUUID + ", creatorSnapshotId="
                + creatorSnapshotId + ", uploaderFilesystemUUID=" + uploaderFilesystemUUID + ", repositoryId="
                + repositoryId + "]";
    }

    /**
     * Gson fills fields by name. This class has no no-argument constructor, so keys missing from
     * the JSON leave fields null or 0 rather than "local".
     */
    public static SnapshotGlobalIdWrapper fromJsonString(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, SnapshotGlobalIdWrapper.class);
    }

    /**
     * Lowercasing the filesystem ids makes "ABC" and "abc", which equals treats as equal, hash
     * alike, while repositoryId is hashed as is. The long id is folded by XOR of its halves, so 1L
     * << 32 contributes 1.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((creatorFilesystemUUID == null) ? 0 :
            StringUtils.lowerCase(creatorFilesystemUUID).hashCode());
        result = prime * result + ((uploaderFilesystemUUID == null) ? 0 :
            StringUtils.lowerCase(uploaderFilesystemUUID).hashCode());
        result = prime * result + ((repositoryId == null) ? 0 : repositoryId.hashCode());
        result = prime * result + (int) (creatorSnapshotId ^ (creatorSnapshotId >>> 32));
        return result;
    }

    /**
     * Accepts this class or SnapshotGlobalIdWrapperWithLastUpdatedTs, so a plain and a timestamped
     * wrapper with the same four fields are equal. Creator and uploader ids compare ignoring case,
     * the repository id compares exactly, and nulls match nulls.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass() &&
            obj.getClass() != SnapshotGlobalIdWrapperWithLastUpdatedTs.class &&
            obj.getClass() != SnapshotGlobalIdWrapper.class) {
            return false;
        }
        SnapshotGlobalIdWrapper other = (SnapshotGlobalIdWrapper) obj;
        if (creatorFilesystemUUID == null) {
            if (other.creatorFilesystemUUID != null) {
                return false;
            }
        } else if (!creatorFilesystemUUID.equalsIgnoreCase(other.creatorFilesystemUUID)) {
            return false;
        }
        if (!StringUtils.equalsIgnoreCase(uploaderFilesystemUUID, other.getUploaderFilesystemUUID())) {
            return false;
        } else if (!StringUtils.equals(repositoryId, other.getRepositoryId())) {
            return false;
        }
        if (creatorSnapshotId != other.creatorSnapshotId)
            return false;
        return true;
    }

    /**
     * Lists only the creator fields. For example, two ids give "[fs1,5],[fs2,7]", and null or
     * empty input gives "N/A".
     */
    public static String convertIdsToString(Collection<SnapshotGlobalIdWrapper> ids) {
        if (CollectionUtils.isEmpty(ids)) {
            return "N/A";
        }
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (SnapshotGlobalIdWrapper id : ids) {
            if (!first) {
                builder.append(",");
            }
            builder.append("[").append(id.getCreatorFilesystemUUID()).append(",").append(id.getCreatorSnapshotId())
                    .append("]");
            first = false;
        }
        return builder.toString();
    }

}
