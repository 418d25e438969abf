/*
 * Holds the settings for one cloud snapshot sync: uploader file system id, repository id, delay,
 * delay after a timeout, retry count and an adopted flag, with getters and setters and a JSON
 * string form.
 */
package com.pelvemex.collector;

import com.google.gson.Gson;

public class CloudSnapshotSyncParam {

    private String uploaderFsId;
    private String repoId;
    private long delay;
    private long delayWhenTimeout;
    private int retries;
    private boolean isAdopted;

    /**
     * Each argument is stored through its setter, so a setter with extra logic would also apply
     * here.
     */
    public CloudSnapshotSyncParam(String fsId, String repoId, long delay, long delayWhenTimeout, int retries, boolean isAdopted) {
        this.setUploaderFsId(fsId);
        this.setRepositoryId(repoId);
        this.setDelay(delay);
        this.setDelayWhenTimeout(delayWhenTimeout);
        this.setRetries(retries);
        this.setIsAdopted(isAdopted);
    }

    /**
     * The short form sets both delays and the retry count to zero and isAdopted to false.
     */
    public CloudSnapshotSyncParam(String fsId, String repoId) {
        this.setUploaderFsId(fsId);
        this.setRepositoryId(repoId); 
        this.setDelay(0L);
        this.setRetries(0);
        this.setDelayWhenTimeout(0L);
        this.setIsAdopted(false);
    }
    
    public String getUploaderFsId() {
        return uploaderFsId;
    }

    public void setUploaderFsId(String uploaderFsId) {
        this.uploaderFsId = uploaderFsId;
    }

    public String getRepositoryId() {
        return repoId;
    }

    public void setRepositoryId(String repoId) {
        this.repoId = repoId;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
    
    public boolean getIsAdopted() {
        return isAdopted;
    }

    public void setIsAdopted(boolean isAdopted) {
        this.isAdopted = isAdopted;
    }

    /**
     * Gson writes fields under their field names, so the repository id appears as repoId, not
     * repositoryId.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }

    public long getDelayWhenTimeout() {
        return delayWhenTimeout;
    }

    public void setDelayWhenTimeout(long delayWhenTimeout) {
        this.delayWhenTimeout = delayWhenTimeout;
    }
}
