/*
 * Wraps the list of share access control entries sent to and returned by the REST API, with value
 * equality and a JSON string form.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.fileShare;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * SMB Access Control List. This is the input/output of from REST API.
 * Currently only one property is supported.
 *
 */
@XmlRootElement
@SuppressWarnings("serial")
public class Acl extends PelvemexObject {

    /**
     * Entry order matters: two lists with the same entries in a different order are not equal.
     */
    private List<Ace> shareDacl;

    @XmlElement(name = "shareDacl")
    public List<Ace> getShareDacl() {
        return shareDacl;
    }

    public void setShareDacl(List<Ace> shareDacl) {
        this.shareDacl = shareDacl;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Acl)) {
            return false;
        }
        Acl other = (Acl) obj;
        // EqualsBuilder falls back to List.equals, which compares the entries pairwise with
        // Ace.equals, and two null lists count as equal.
        return new EqualsBuilder().append(this.getShareDacl(), other.getShareDacl()).isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the whole list, so changing an entry after the Acl is placed in a hashed
        // collection changes its hash.
        return new HashCodeBuilder().append(this.getShareDacl()).toHashCode();
    }

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
