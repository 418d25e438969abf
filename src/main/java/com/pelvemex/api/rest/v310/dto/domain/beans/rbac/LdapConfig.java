/*
 * Carries a base DN, a list of URIs, a TLS setting and a schema type as a JAXB root element, with
 * every property written as an XML attribute. Equality and hashing go through the commons-lang
 * builders over the same four getters in the same order.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.rbac;

import com.pelvemex.api.rest.v310.dto.RbacExternalConfig;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class LdapConfig extends PelvemexObject {
    String baseDn;
    List<String> uri;
    RbacExternalConfig.LdapTls useTls;
    RbacExternalConfig.LdapSchemaType schemaType;

    @XmlAttribute
    public String getBaseDn() {
        return baseDn;
    }

    public void setBaseDn(final String baseDn) {
        this.baseDn = baseDn;
    }

    /**
     * A list mapped as a single attribute, so JAXB writes the URIs separated by whitespace, and
     * their order counts in equals.
     */
    @XmlAttribute
    public List<String> getUri() {
        return uri;
    }

    public void setUri(final List<String> uri) {
        this.uri = uri;
    }

    @XmlAttribute
    public RbacExternalConfig.LdapTls getUseTls() {
        return useTls;
    }

    public void setUseTls(final RbacExternalConfig.LdapTls useTls) {
        this.useTls = useTls;
    }

    @XmlAttribute
    public RbacExternalConfig.LdapSchemaType getSchemaType() {
        return schemaType;
    }

    public void setSchemaType(final RbacExternalConfig.LdapSchemaType schemaType) {
        this.schemaType = schemaType;
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LdapConfig)) {
            return false;
        }

        final LdapConfig rhs = (LdapConfig)obj;
        // Compares through the getters, so a subclass that overrides them changes the result. The
        // uri lists are compared with List.equals, so order matters.
        return new EqualsBuilder().append(getBaseDn(), rhs.getBaseDn()).append(getSchemaType(), rhs.getSchemaType())
                .append(getUri(), rhs.getUri()).append(getUseTls(), rhs.getUseTls()).isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder starts at 17 and multiplies by 37 for each field, with a null adding
        // nothing, so all four fields null give 17 × 37^4 = 31860737.
        return new HashCodeBuilder().append(getBaseDn()).append(getSchemaType()).append(getUri()).append(getUseTls())
                .toHashCode();
    }

    @Override
    public String toString() {
        return "LdapConfig [baseDn=" + baseDn + ", schemaType=" + schemaType + ", uri=" + uri + ", useTls=" + useTls + "]";
    }
}
