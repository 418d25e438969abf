/*
 * Records where a snapshot's cloud backup lives, as an uploader filesystem id and a repository id
 * that both default to "local", and converts it to and from JSON with Gson. A repository id of
 * "local" marks the backup as local, which makes getInstanceId use the running filesystem's id
 * instead of the stored uploader id.
 */
package com.pelvemex.platform.model;

import com.google.gson.Gson;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.util.Util;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.log4j.Logger;

public class SnapshotCloudBackupInfo {

    private String uploaderFsId;
    private String repoId;

    public SnapshotCloudBackupInfo() {
        setUploaderFilesystemUUID("local");
        setRepositoryId("local");
    }

    public SnapshotCloudBackupInfo(String uploaderFilesystemUUID, String repositoryId) {
        setUploaderFilesystemUUID(uploaderFilesystemUUID);
        setRepositoryId(repositoryId);
    }

    /**
     * Null or blank input gives the local/local default. Otherwise Gson fills the fields from the
     * keys "uploaderFsId" and "repoId", so renaming a field changes the accepted JSON.
     */
    public static SnapshotCloudBackupInfo fromJsonString(String json) {
        if (StringUtils.isBlank(json)) {
            return new SnapshotCloudBackupInfo();
        }
        Gson gson = new Gson();
        return gson.fromJson(json, SnapshotCloudBackupInfo.class);
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }


    public String getUploaderFilesystemUUID() {
        return uploaderFsId;
    }

    public void setUploaderFilesystemUUID(String uploaderFilesystemUUID) {
        uploaderFsId = uploaderFilesystemUUID;
    }

    public String getRepositoryId() {
        return repoId;
    }

    public void setRepositoryId(String repositoryId) {
        repoId = repositoryId;
    }

    /**
     * Only repoId decides this, and the uploader id plays no part.
     */
    public boolean isLocal() {
        return "local".equals(repoId);
    }

    /**
     * Returns null, after a debug log, when the running filesystem id is unavailable. With running
     * id "fs1", a local instance gives "fs1-" + snapshot type code + "-local". Uploader "fs2" with
     * repository "r9" gives "fs2-" + code + "-r9".
     */
    public String getInstanceId() {
        String ownerFilesystemUuid = Util.getFileSystemUUID();

        if (ownerFilesystemUuid == null) {
            Logger logger = Logger.getLogger("collector");
            logger.debug("Failed to retrieve snapshot instanceId.  Filesystem might be down at the moment");
            return null;
        }

        String fsId = isLocal() ? ownerFilesystemUuid : uploaderFsId;
        return fsId + '-' + ManagedEntity.EntityTypeCode.SNAPSHOT.value() + '-' + repoId;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
               .append(uploaderFsId)
               .append(repoId)
               .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
          }
        if (!(other instanceof SnapshotCloudBackupInfo)) {
            return false;
        }
        SnapshotCloudBackupInfo cbi = (SnapshotCloudBackupInfo)other;

        return new EqualsBuilder().
                append(this.uploaderFsId, cbi.uploaderFsId).
                append(this.repoId, cbi.repoId).
                isEquals();
    }

    @Override
    public String toString() {
        return toJson();
    }
}
