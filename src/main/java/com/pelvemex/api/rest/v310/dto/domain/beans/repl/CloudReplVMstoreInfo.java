/*
 * Links an uploader filesystem id, a host name, a serial number and a cloud repository id in one
 * JAXB root element, and all four values serialize as attributes. It is also tagged @Undocumented
 * and has nothing beyond plain accessors.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class CloudReplVMstoreInfo extends PelvemexObject {
    /**
     * No constructor is declared, so Java supplies the public no-argument one that JAXB uses, and
     * all four fields start null.
     */
    private String uploaderFilesystemId;
    private String vmstoreHostName;
    private String vmstoreSerialNumber;
    private String cloudRepositoryId;

    @XmlAttribute
    public String getUploaderFilesystemId() {
        return uploaderFilesystemId;
    }

    public void setUploaderFilesystemId(String uploaderFilesystemId) {
        this.uploaderFilesystemId = uploaderFilesystemId;
    }

    @XmlAttribute
    public String getVmstoreHostName() {
        return vmstoreHostName;
    }

    public void setVmstoreHostName(String vmstoreHostName) {
        this.vmstoreHostName = vmstoreHostName;
    }

    @XmlAttribute
    public String getVmstoreSerialNumber() {
        return vmstoreSerialNumber;
    }

    public void setVmstoreSerialNumber(String vmstoreSerialNumber) {
        this.vmstoreSerialNumber = vmstoreSerialNumber;
    }

    @XmlAttribute
    public String getCloudRepositoryId() {
        return cloudRepositoryId;
    }

    public void setCloudRepositoryId(String cloudRepositoryId) {
        this.cloudRepositoryId = cloudRepositoryId;
    }
}
