/*
 * Carries a realm, short domain, server list, organizational unit and force flag as a JAXB root
 * element. JAXB writes each of these as an XML attribute through the annotated getters, with the
 * setters used to read them back. Equality and hashing cover all five fields with null-safe,
 * field-by-field checks.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class AdsConfig extends PelvemexObject {
    String realm;
    String shortDomain;
    List<String> servers;
    String organizationalUnit;
    /**
     * Boxed rather than primitive, so it has three states. A null value is left out of the
     * marshalled XML and compares equal only to another null.
     */
    Boolean force;

    @XmlAttribute
    public String getRealm() {
        return realm;
    }

    public void setRealm(final String realm) {
        this.realm = realm;
    }

    @XmlAttribute
    public String getShortDomain() {
        return shortDomain;
    }

    public void setShortDomain(final String shortDomain) {
        this.shortDomain = shortDomain;
    }

    /**
     * Annotated as an attribute even though it is a list, so JAXB writes all entries into one
     * attribute separated by whitespace. The entry order is kept and counts in equals.
     */
    @XmlAttribute
    public List<String> getServers() {
        return servers;
    }

    public void setServers(final List<String> servers) {
        this.servers = servers;
    }

    @XmlAttribute
    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public void setOrganizationalUnit(final String organizationalUnit) {
        this.organizationalUnit = organizationalUnit;
    }

    @XmlAttribute
    public Boolean getForce() {
        return force;
    }

    public void setForce(final Boolean force) {
        this.force = force;
    }

    /**
     * Folds each field in with multiplier 31 in a fixed order, counting null as 0, so with every
     * field null the result is 31^5 = 28629151. Any field added to equals must be added here too,
     * or equal objects could hash differently.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((force == null) ? 0 : force.hashCode());
        result = prime * result + ((organizationalUnit == null) ? 0 : organizationalUnit.hashCode());
        result = prime * result + ((realm == null) ? 0 : realm.hashCode());
        result = prime * result + ((servers == null) ? 0 : servers.hashCode());
        result = prime * result + ((shortDomain == null) ? 0 : shortDomain.hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses instanceof rather than a class comparison, so an instance of a subclass can compare
        // equal to an AdsConfig.
        if (!(obj instanceof AdsConfig)) {
            return false;
        }
        final AdsConfig other = (AdsConfig)obj;
        if (force == null) {
            if (other.force != null) {
                return false;
            }
        } else if (!force.equals(other.force)) {
            return false;
        }
        if (organizationalUnit == null) {
            if (other.organizationalUnit != null) {
                return false;
            }
        } else if (!organizationalUnit.equals(other.organizationalUnit)) {
            return false;
        }
        if (realm == null) {
            if (other.realm != null) {
                return false;
            }
        } else if (!realm.equals(other.realm)) {
            return false;
        }
        // List.equals compares element by element, so the same servers in a different order make
        // two configs unequal.
        if (servers == null) {
            if (other.servers != null) {
                return false;
            }
        } else if (!servers.equals(other.servers)) {
            return false;
        }
        if (shortDomain == null) {
            if (other.shortDomain != null) {
                return false;
            }
        } else if (!shortDomain.equals(other.shortDomain)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "AdsConfig [realm=" + realm + ", shortDomain=" + shortDomain + ", servers=" + servers + ", organizationalUnit="
                + organizationalUnit + ", force=" + force + "]";
    }

}
