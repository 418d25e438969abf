/*
 * Identifies a file by its path, the data protocol used to reach it and an optional snapshot path,
 * for XML binding. Both paths are written as attributes, while the protocol is written as a nested
 * element, and the string form comes from Util.toString.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.generic;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.dto.domain.beans.file.DataProtocol;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents a file object.
 *
 */
@XmlRootElement
@SuppressWarnings("serial")
public class FileObject extends PelvemexObject {

    private String path;
    private DataProtocol protocol;
    /**
     * A null snapshot path gives no attribute in the XML, since JAXB omits null attributes.
     */
    private String snapshotPath;

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @XmlElement
    public DataProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(DataProtocol protocol) {
        this.protocol = protocol;
    }

    @XmlAttribute
    public String getSnapshotPath() {
        return snapshotPath;
    }

    public void setSnapshotPath(String snapshotPath) {
        this.snapshotPath = snapshotPath;
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
