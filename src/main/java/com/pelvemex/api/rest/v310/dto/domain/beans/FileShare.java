/*
 * A JAXB description of a file share. It holds the exported name, path, quota and nominal consumed
 * bytes, comment, file system name, an encryption flag and a real-store or snapshot type. Two
 * getters replace a null field with a default: nominal consumed bytes read as 0 and the quota
 * reads as Long.MAX_VALUE. equals and hashCode compare the same six values through the getters and
 * leave out nominal consumed bytes and file system name. So shares that differ only in those two
 * fields are equal and hash alike. toString renders the share as JSON with Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Represents a file share.
 * 
 */
@XmlRootElement
public class FileShare extends PelvemexObject {

    @XmlEnum(String.class)
    public enum FileShareType {
        REALSTORE,
        SNAPSHOT
    }

    private String name;

    private String path;

    /**
     * Null means no quota was set. getQuotaBytes then reports Long.MAX_VALUE, so any byte count
     * compares at or below it.
     */
    private Long quotaBytes;

    /**
     * Null until set. getNominalConsumedBytes reports null as 0.
     */
    private Long nominalConsumedBytes;

    private String comment;

    private String fileSystemName;

    /**
     * False unless setEncryptData(true) is called.
     */
    private boolean encryptData = false;

    /**
     * Null until set. EqualsBuilder treats two null types as equal.
     */
    private FileShareType fileShareType;

    /**
     * The exported name for the fileshare.
     *
     * @return Exported name
     */
    @XmlAttribute
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    /**
     * Gets the path.
     */
    @XmlAttribute
    public String getPath() {
        return path;
    }

    public void setPath(final String path) {
        this.path = path;
    }

    /**
     * Gets the comment.
     */
    @XmlAttribute
    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Gets the file system name.
     */
    @XmlAttribute
    public String getFileSystemName() {
        return fileSystemName;
    }

    public void setFileSystemName(String fileSystemName) {
        this.fileSystemName = fileSystemName;
    }

    /**
     * @return the encryptData
     */
    @XmlAttribute
    public boolean isEncryptData() {
        return encryptData;
    }

    /**
     * @param encryptData the encryptData to set
     */
    public void setEncryptData(boolean encryptData) {
        this.encryptData = encryptData;
    }

    @XmlAttribute
    public Long getNominalConsumedBytes() {
        // JAXB reads this attribute through the getter, so a null count is marshalled as 0 rather
        // than left out.
        if (nominalConsumedBytes == null) {
            return 0L;
        }

        return nominalConsumedBytes;
    }

    public void setNominalConsumedBytes(Long nominalConsumedBytes) {
        this.nominalConsumedBytes = nominalConsumedBytes;
    }

    @XmlAttribute
    public Long getQuotaBytes() {
        // Because equals and hashCode use this getter, a share with a null quota and one whose
        // quota is set to Long.MAX_VALUE compare equal and hash the same.
        if (quotaBytes == null) {
            return Long.MAX_VALUE;
        }

        return quotaBytes;
    }

    public void setQuotaBytes(Long quotaBytes) {
        this.quotaBytes = quotaBytes;
    }

    @XmlAttribute
    public FileShareType getFileShareType() {
        return fileShareType;
    }

    public void setFileShareType(FileShareType fileShareType) {
        this.fileShareType = fileShareType;
    }

    @Override
    public boolean equals(Object config) {
        if (config == null) {
            return false;
        }
        if (config == this) {
            return true;
        }

        if (!(config instanceof FileShare)) {
            return false;
        }

        FileShare fs = (FileShare) config;

        // Compare all the fields except nominalConsumedBytes and fileSystemName.
        return new EqualsBuilder().append(getName(), fs.getName()).append(getPath(), fs.getPath())
                .append(getQuotaBytes(), fs.getQuotaBytes()).append(getComment(), fs.getComment())
                .append(isEncryptData(), fs.isEncryptData()).append(getFileShareType(), fs.getFileShareType())
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, through the same getters, so equal shares get
        // equal hashes. A field added to one method must be added to the other.
        return new HashCodeBuilder().append(getName()).append(getPath()).append(getQuotaBytes()).append(getComment())
                .append(isEncryptData()).append(getFileShareType()).toHashCode();
    }

    @Override
    public String toString() {
        // Gson reads fields directly, not getters. A null quota or consumed count therefore is
        // left out of the JSON instead of showing its getter default.
        return new Gson().toJson(this);
    }
}
