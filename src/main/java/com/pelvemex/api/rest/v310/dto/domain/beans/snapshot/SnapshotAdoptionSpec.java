/*
 * Carries two string identifiers, an uploader filesystem id and a repository id, as XML attributes
 * of one root element.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snapshot;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Has no explicit constructor, so JAXB uses the implicit no-argument one and fills both fields
 * through their setters.
 */
@XmlRootElement
@Undocumented
public class SnapshotAdoptionSpec extends PelvemexObject {
    private String uploaderFilesystemId;
    private String repositoryId;

    @XmlAttribute
    public String getUploaderFilesystemId() {
        return uploaderFilesystemId;
    }

    public void setUploaderFilesystemId(String uploaderFilesystemId) {
        this.uploaderFilesystemId = uploaderFilesystemId;
    }

    @XmlAttribute
    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }
}
