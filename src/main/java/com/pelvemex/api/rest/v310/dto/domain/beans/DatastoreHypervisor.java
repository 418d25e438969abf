/*
 * Holds the credentials and identifiers that link one VMstore to one hypervisor. Only the
 * six-argument constructor fills the fields: it validates the hypervisor and datastore, then
 * copies their UUIDs and the credentials. There are no setters, so after construction the values
 * are only read, through getters that map them to XML attributes and elements.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.annotations.AuditLogExclude;
import com.pelvemex.api.rest.v310.dto.domain.Datastore;
import com.pelvemex.api.rest.v310.dto.domain.Hypervisor;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class Defining the connection between a VMstore (datastore) and hypervisor.
 */
@XmlType
public class DatastoreHypervisor extends PelvemexObject {

    private String username;
    /**
     * Marked AuditLogExclude, like the certificate content and the replication passphrase
     * elsewhere in these beans.
     */
    @AuditLogExclude
    private String password;
    private String vendorProvidedId;
    private Uuid hypervisorUuid;
    private Uuid datastoreUuid;

    /**
     * Leaves every field null; JAXB needs a no-argument constructor to create the object.
     */
    public DatastoreHypervisor() {
    }

    /**
     * The hypervisor is checked before the datastore, so a null h or a null h.getIp() throws the
     * IP message even when d is also null. vid is assigned before the checks, but any thrown
     * exception means the caller gets no object.
     */
    public DatastoreHypervisor(Uuid uuid, Hypervisor h, Datastore d, String user, String passwd, String vid) {
        this.vendorProvidedId = vid;
        if (h != null && h.getIp() != null) {
            if (d != null) {
                this.hypervisorUuid = h.getUuid();
                this.datastoreUuid = d.getUuid();
                this.username = user;
                this.password = passwd;
            } else {
                throw new IllegalArgumentException("Datastore is null, cannot instantiate HypervisorConnection");
            }
        } else {
            throw new IllegalArgumentException("IP Address is null, cannot instantiate HypervisorConnection");
        }
    }

    @XmlAttribute
    public final String getVendorProvidedId() {
        return vendorProvidedId;
    }

    /**
     * Returns the hypervisor username.
     * 
     * @pelvemex.api.posparam the hypervisor username credential
     */
    @XmlAttribute
    public String getUsername() {
        return this.username;
    }

    /**
     * Returns the hypervisor password.
     * @pelvemex.api.posparam the hypervisor user password credential
     */
    @XmlAttribute
    public String getPassword() {
        return this.password;
    }

    @XmlElement
    public Uuid getHypervisorUuid() {
        return hypervisorUuid;
    }

    @XmlElement
    public Uuid getDatastoreUuid() {
        return datastoreUuid;
    }

}
