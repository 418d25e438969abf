/*
 * Identifies a device by its NFS name, written as a single NfsName element under the XML type name
 * Identity. toString prints that name.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "Identity")
@Undocumented
public class SraDeviceIdentity {
    private String nfsName;

    @XmlElement(name = "NfsName")
    public String getNfsName() {
        return nfsName;
    }

    public void setNfsName(String nfsName) {
        this.nfsName = nfsName;
    }

    @Override
    public String toString() {
        return "SraDeviceIdentity [nfsName=" + nfsName + "]";
    }
}
