/*
 * Records a path string with two flags and a byte count, all marshalled as XML attributes on one
 * element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.filesystem;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A path of the file system: whether it is a directory, whether it exists, and its written size.
 */
@XmlRootElement
public class FileSystemInfo extends PelvemexObject {

    private String path;
    private boolean isDir;
    private boolean isPath;
    /**
     * A long, so sizes past 2 GiB fit; it reads 0 until set, which can't be told apart from a real
     * size of zero.
     */
    private long sizeInBytes;

    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * The getter name getIsDir gives the property and attribute name isDir, so renaming the getter
     * changes the XML.
     */
    @XmlAttribute
    public boolean getIsDir() {
        return isDir;
    }

    public void setIsDir(boolean isDir) {
        this.isDir = isDir;
    }

    @XmlAttribute
    public boolean getIsPath() {
        return isPath;
    }

    public void setIsPath(boolean isPath) {
        this.isPath = isPath;
    }

    @XmlAttribute
    public long getSizeInBytes() {
        return sizeInBytes;
    }

    public void setSizeInBytes(long sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    @Override
    public String toString() {
        return "FileSystemInfo [path=" + path + ", isDir=" + isDir + ", isPath=" + isPath + ", sizeInBytes=" + sizeInBytes + "]";
    }
}
