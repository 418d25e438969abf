/*
 * Holds a datastore's SMB settings exchanged over the REST API: a data path hostname, a DNS
 * authentication domain, two encryption flags and a datastore sid. isEqual gives a field
 * comparison separate from Object.equals, and toString renders the fields as JSON.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.fileShare;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SMB Settings. This is the input/output of from REST API.
 *
 */
@XmlRootElement
@SuppressWarnings("serial")
public class DatastoreSmbSettings extends PelvemexObject {

    private String smbDataPathHostname;
    private String dnsAuthenticationDomain;
    /**
     * The flags are boxed, so null means not specified, which is distinct from false.
     */
    private Boolean encryptData = null;
    private Boolean rejectUnencryptedAccess = null;
    private String datastoreSid = null;

    @XmlAttribute
    public String getSmbDataPathHostname() {
        return smbDataPathHostname;
    }

    public void setSmbDataPathHostname(String smbDataPathHostname) {
        this.smbDataPathHostname = smbDataPathHostname;
    }

    @XmlAttribute
    public String getDnsAuthenticationDomain() {
        return dnsAuthenticationDomain;
    }

    public void setDnsAuthenticationDomain(String dnsAuthenticationDomain) {
        this.dnsAuthenticationDomain = dnsAuthenticationDomain;
    }

    public String getDatastoreSid() {
        return datastoreSid;
    }

    public void setDatastoreSid(String datastoreSid) {
        this.datastoreSid = datastoreSid;
    }

    @XmlAttribute
    public Boolean isEncryptData() {
        return encryptData;
    }

    public void setEncryptData(Boolean encryptData) {
        this.encryptData = encryptData;
    }

    @XmlAttribute
    public Boolean isRejectUnencryptedAccess() {
        return rejectUnencryptedAccess;
    }

    public void setRejectUnencryptedAccess(Boolean rejectUnencryptedAccess) {
        this.rejectUnencryptedAccess = rejectUnencryptedAccess;
    }

    /**
     * The sid is not part of this comparison, so settings that differ only in datastoreSid count
     * as equal.
     */
    public boolean isEqual(DatastoreSmbSettings other) {
        if (other == null) {
            return false;
        }
        // This object's hostname and domain must be non-null because equals is called on them; a
        // null on the other side simply yields false.
        return smbDataPathHostname.equals(other.smbDataPathHostname)
                && dnsAuthenticationDomain.equals(other.dnsAuthenticationDomain)
                && rejectUnencryptedAccess == other.rejectUnencryptedAccess && encryptData == other.encryptData;
    }

    @Override
    public String toString() {
        // Gson omits null fields by default, so unset flags and an unset sid are absent from the
        // string.
        Gson gson = new Gson();
        return gson.toJson(this);
    }
}
