/*
 * Describes one volume as an XML root element: its name, its path on the vmstore, its size in
 * bytes and a numeric id, each mapped to an attribute by its getter. The class carries the
 * project's @Undocumented marker. toString delegates to Util.toString, so that method defines the
 * text format.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.docker;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class DockerVolume extends PelvemexObject {

    private String volumeName;
    private String volumePathOnVmstore;
    /**
     * A long, so sizes past the int range of about 2 GiB fit; it stays 0 when never set.
     */
    private long volumeSizeInBytes;
    /**
     * Held as a primitive, so an absent value reads as 0, not null.
     */
    private long volumeID;

    @XmlAttribute
    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(final String name) {
        volumeName = name;
    }

    @XmlAttribute
    public String getVolumePathOnVmstore()
    {
        return volumePathOnVmstore;
    }

    public void setVolumePathOnVmstore(final String volumePath) {
        volumePathOnVmstore = volumePath;
    }

    @XmlAttribute
    public long getVolumeSizeInBytes() {
        return volumeSizeInBytes;
    }

    public void setVolumeSizeInBytes(long volSize) {
        volumeSizeInBytes = volSize;
    }

    @XmlAttribute
    public long getVolumeID() {
        return volumeID;
    }

    public void setVolumeID(final long volumeID) {
        this.volumeID = volumeID;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
