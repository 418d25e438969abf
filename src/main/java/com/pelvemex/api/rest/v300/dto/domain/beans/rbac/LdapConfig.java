/*
 * Holds the LDAP connection settings of an external RBAC configuration as a JAXB root element: a
 * base DN, a list of server URIs, a TLS mode and a schema type, each written as an XML attribute
 * through its getter. Setters store the given values directly. equals, hashCode and toString all
 * work from the same four values, so two configs with equal settings compare and hash alike.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.rbac;

import com.pelvemex.api.rest.v300.dto.RbacExternalConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class LdapConfig extends PelvemexObject
{
    String baseDn;
    /**
     * JAXB writes this list as a single attribute whose values are separated by whitespace, and
     * equals compares the lists in order.
     */
    List<String> uri;
    RbacExternalConfig.LdapTls useTls;
    RbacExternalConfig.LdapSchemaType schemaType;

    public LdapConfig()
    {
    }

    @XmlAttribute
    public String getBaseDn()
    {
        return baseDn;
    }

    public void setBaseDn(String baseDn)
    {
        this.baseDn = baseDn;
    }

    @XmlAttribute
    public List<String> getUri()
    {
        return uri;
    }

    public void setUri(List<String> uri)
    {
        this.uri = uri;
    }

    @XmlAttribute
    public RbacExternalConfig.LdapTls getUseTls()
    {
        return useTls;
    }

    public void setUseTls(RbacExternalConfig.LdapTls useTls)
    {
        this.useTls = useTls;
    }

    @XmlAttribute
    public RbacExternalConfig.LdapSchemaType getSchemaType()
    {
        return schemaType;
    }

    public void setSchemaType(RbacExternalConfig.LdapSchemaType schemaType)
    {
        this.schemaType = schemaType;
    }

    @Override
    public boolean equals(Object obj)
    {

        if (obj == null)
        {
            return false;
        }
        if (obj == this)
        {
            return true;
        }
        // Uses instanceof, so a subclass instance holding the same four values also compares
        // equal; state held in PelvemexObject is not compared.
        if (!(obj instanceof LdapConfig))
        {
            return false;
        }
        LdapConfig rhs = ((LdapConfig) obj);
        return new EqualsBuilder().append(getBaseDn(), rhs.getBaseDn()).append(getSchemaType(), rhs.getSchemaType())
                .append(getUri(), rhs.getUri()).append(getUseTls(), rhs.getUseTls()).isEquals();
    }

    @Override
    public int hashCode()
    {

        // Hashes the same four values that equals compares, so equal objects get equal hash codes.
        return new HashCodeBuilder().append(getBaseDn()).append(getSchemaType()).append(getUri()).append(getUseTls())
                .toHashCode();
    }

    @Override
    public String toString()
    {

        // Reads the fields directly, and a null value prints as the text null.
        return new StringBuilder("LdapConfig [baseDn=").append(baseDn).append(", schemaType=").append(schemaType)
                .append(", uri=").append(uri).append(", useTls=").append(useTls).append("]").toString();
    }

}
