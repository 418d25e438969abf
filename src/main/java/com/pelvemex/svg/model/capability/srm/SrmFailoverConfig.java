/*
 * Stores the SRM failover settings read through the SrmConfig interface: the source, destination
 * and live destination directories, the failover state as a string, the SRM target key and a tag.
 * All six fields are set by the constructor, and each has a plain setter. SrmCapabilityConfig
 * calls several of these setters to keep this object in step with its own fields.
 */
package com.pelvemex.svg.model.capability.srm;

import com.pelvemex.svg.model.SrmConfig;
import com.pelvemex.svg.model.capability.CapabilityConfig;

public class SrmFailoverConfig implements CapabilityConfig, SrmConfig {

    private String sourceDir;
    private String destDir;
    private String liveDestDir;
    private String failoverState;
    private String srmTargetKey;
    private String tag;

    public SrmFailoverConfig(String sourceDir,
            String destDir,
            String liveDestDir,
            String failoverState,
            String srmTargetKey,
            String tag) {
        this.sourceDir = sourceDir;
        this.destDir = destDir;
        this.liveDestDir = liveDestDir;
        // The state is kept as text; SrmCapabilityConfig.setState writes the toString form of a
        // DRFailoverState here.
        this.failoverState = failoverState;
        this.srmTargetKey = srmTargetKey;
        this.tag = tag;
    }

    @Override
    public String getSourceDir() {
        return sourceDir;
    }

    @Override
    public String getDestDir() {
        return destDir;
    }

    @Override
    public String getLiveDestDir() {
        return liveDestDir;
    }

    @Override
    public String getFailoverState() {
        return failoverState;
    }

    @Override
    public String getSrmTargetKey() {
        return srmTargetKey;
    }

    @Override
    public String getTag() {
        return tag;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    public void setLiveDestDir(String liveDestDir) {
        this.liveDestDir = liveDestDir;
    }

    public void setFailoverState(String failoverState) {
        this.failoverState = failoverState;
    }

    public void setSrmTargetKey(String srmTargetKey) {
        this.srmTargetKey = srmTargetKey;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

}
