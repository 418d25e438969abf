/*
 * Links one hypervisor to one datastore by their UUIDs, along with login credentials and a
 * vendor-provided id, as a JAXB type. The full constructor checks its inputs and copies only the
 * UUIDs out of the hypervisor and datastore objects. There are no setters, so after construction
 * the values can only be read.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans;

import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v110.dto.domain.Datastore;
import com.pelvemex.api.rest.v110.dto.domain.Hypervisor;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class DatastoreHypervisor extends PelvemexObject {

    private String username;
    private String password;
    private String vendorProvidedId;
    private Uuid hypervisorUuid;
    private Uuid datastoreUuid;

    public DatastoreHypervisor() {

    }

    /**
     * An IllegalArgumentException is thrown when h is null or has a null IP, with the IP message
     * even when h itself is null. With a valid h, a null d throws the datastore message. In both
     * cases no object is produced, even though vid was already assigned.
     */
    public DatastoreHypervisor(Uuid uuid, Hypervisor h, Datastore d, String user, String passwd, String vid) {
        this.vendorProvidedId = vid;
        if (h != null && h.getIp() != null) {
            if (d == null) {
                throw new IllegalArgumentException(
                        "Datastore is null, cannot instantiate HypervisorConnection");
            }
            // Only the UUIDs are kept, so later changes to h or d are not seen here.
            this.hypervisorUuid = h.getUuid();
            this.datastoreUuid = d.getUuid();
            this.username = user;
            this.password = passwd;
        } else {
            throw new IllegalArgumentException(
                    "IP Address is null, cannot instantiate HypervisorConnection");
        }
    }

    /**
     * Declared final, so subclasses cannot override this getter.
     */
    @XmlAttribute
    public final String getVendorProvidedId() {
        return vendorProvidedId;
    }

    @XmlAttribute
    public String getUsername() {
        return username;
    }

    @XmlAttribute
    public String getPassword() {
        return password;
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
