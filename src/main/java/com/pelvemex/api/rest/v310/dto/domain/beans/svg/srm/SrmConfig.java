/*
 * Carries an SRM configuration as a JAXB root element made of five independent, nullable string
 * fields with plain getters and setters. Four of the getters are marked as XML attributes, while
 * getTag carries no such annotation. No setter validates or normalizes its input, and isEmpty lets
 * callers detect an instance where nothing was set.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.svg.srm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Srm config.
 *
 */
@XmlRootElement
public class SrmConfig extends PelvemexObject {

    private String sourceDir;

    private String destDir;

    private String liveDestDir;

    private String tag;

    private String failoverState;

    public SrmConfig() {
    }

    /**
     * Returns true only when all five fields are null, so any non-null value, even a blank one,
     * counts as set. XmlTransient keeps this getter-like method out of the XML mapping.
     */
    @XmlTransient
    public boolean isEmpty() {
        if (sourceDir == null && destDir == null && liveDestDir == null && tag == null && failoverState == null) {
            return true;
        }
        return false;
    }

    @XmlAttribute
    public String getSourceDir() {
        return sourceDir;
    }

    public void setSourceDir(String sourceDir) {
        this.sourceDir = sourceDir;
    }

    @XmlAttribute
    public String getDestDir() {
        return destDir;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    @XmlAttribute
    public String getLiveDestDir() {
        return liveDestDir;
    }

    public void setLiveDestDir(String liveDestDir) {
        this.liveDestDir = liveDestDir;
    }

    @XmlAttribute
    public String getFailoverState() {
        return failoverState;
    }

    public void setFailoverState(String failoverState) {
        this.failoverState = failoverState;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
