/*
 * Persistable record of one snapshot repository partition, identified by an uploader filesystem id
 * and a repository id. It also holds VM and snapshot counts, a sync state, a failure count,
 * progress text and an adoption flag. XStreamAlias fixes its element name in XStream output, and
 * it extends Updatable and is Serializable. The three-argument constructor starts a partition in
 * SYNC_INITIATED with zero counts, initial sync not completed, empty progress text and
 * lastUpdateTime set to now. The no-argument constructor leaves every field at its Java default,
 * including a null syncState.
 */
package com.pelvemex.snapshot.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.io.Serializable;

@XStreamAlias("SnapshotRepositoryPartition")
public class SnapshotRepositoryPartition extends Updatable implements Serializable
{
    private static final long serialVersionUID = -5034186876852553377L;

    private String uploaderFsUuid;

    private String repositoryId;

    private int vmCount;

    private int snapshotCount;

    private long lastUpdateTime;

    // Initial sync is completed.
    private boolean initialSyncCompleted;
    /**
     * syncState and initialSyncCompleted are separate fields, and no code here keeps them
     * consistent, so setting one does not change the other.
     */
    private SnapshotRepositoryPartitionSyncState syncState;
    /**
     * Neither constructor assigns syncFailureCount, so it starts at zero and changes only through
     * its setter.
     */
    private int syncFailureCount;

    private String progressDescription;

    private boolean isAdopted;

    public SnapshotRepositoryPartition()
    {

    }

    public SnapshotRepositoryPartition(String fsId, String repoId, boolean isAdopted)
    {
        uploaderFsUuid = fsId;
        repositoryId = repoId;
        vmCount = 0;
        snapshotCount = 0;
        syncState = SnapshotRepositoryPartitionSyncState.SYNC_INITIATED;
        initialSyncCompleted = false;
        // Creation time in milliseconds since the epoch. Later values come only from
        // setLastUpdateTime.
        lastUpdateTime = System.currentTimeMillis();
        // Empty rather than null, but only in this constructor, because the no-argument form
        // leaves it null.
        progressDescription = "";
        setIsAdopted(isAdopted);
    }

    public String getUploaderFsUuid()
    {
        return uploaderFsUuid;
    }

    public void setUploaderFsUuid(String uploaderFsUuid)
    {
        this.uploaderFsUuid = uploaderFsUuid;
    }

    public String getRepositoryId()
    {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId)
    {
        this.repositoryId = repositoryId;
    }

    public int getVmCount()
    {
        return vmCount;
    }

    public void setVmCount(int vmCount)
    {
        this.vmCount = vmCount;
    }

    public int getSnapshotCount()
    {
        return snapshotCount;
    }

    public void setSnapshotCount(int snapshotCount)
    {
        this.snapshotCount = snapshotCount;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }

    public boolean getInitialSyncCompleted()
    {
        return initialSyncCompleted;
    }

    public void setInitialSyncCompleted(boolean syncCompleted)
    {
        initialSyncCompleted = syncCompleted;
    }

    public SnapshotRepositoryPartitionSyncState getSyncState()
    {
        return syncState;
    }

    public void setSyncState(SnapshotRepositoryPartitionSyncState syncState)
    {
        this.syncState = syncState;
    }

    public int getSyncFailureCount()
    {
        return syncFailureCount;
    }

    public void setSyncFailureCount(int syncFailureCount)
    {
        this.syncFailureCount = syncFailureCount;
    }

    public String getProgressDescription()
    {
        return progressDescription;
    }

    public void setProgressDescription(String progressDescription)
    {
        this.progressDescription = progressDescription;
    }

    public boolean getIsAdopted()
    {
        return isAdopted;
    }

    public void setIsAdopted(boolean isAdopted)
    {
        this.isAdopted = isAdopted;
    }

}
