/*
 * Settings record, aliased as SmbSetting for XStream. It holds the SMB data-path host name, the
 * current and previous service-principal host names, a SID string and two optional encryption
 * flags. Value equality and hashing both cover all six of these fields.
 */
package com.pelvemex.datastore;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XStreamAlias("SmbSetting")
public class SmbSetting extends Updatable
{
    private static final long serialVersionUID = 1L;

    private String smbDataPathHostname;
    private String servicePrincipalHostName;
    private String oldServicePrincipalHostName;

    /**
     * The boxed flags start as null, so an unset flag stays distinct from false; equals treats two
     * nulls as equal and null as different from either boolean.
     */
    private Boolean encryptData = null;
    private Boolean rejectUnencryptedAccess = null;
    private String vmstoreSid = null;
    
    public Boolean isEncryptData() {
		return encryptData;
	}
    
    public void setEncryptData(Boolean encryptData) {
		this.encryptData = encryptData;
	}
    
    public Boolean isRejectUnencryptedAccess() {
		return rejectUnencryptedAccess;
	}
    
    public void setRejectUnencryptedAccess(Boolean rejectUnencryptedAccess) {
		this.rejectUnencryptedAccess = rejectUnencryptedAccess;
	}

	/**
	 * The accessor name differs from its backing field smbDataPathHostname, and the field is what
	 * equals and hashCode actually read.
	 */
	public String getSmbHostName() {
		return smbDataPathHostname;
	}

	public void setSmbHostName(String smbHostName) {
		this.smbDataPathHostname = smbHostName;
	}

	public String getOldServicePrincipalHostName() {
		return oldServicePrincipalHostName;
	}

	public void setOldServicePrincipalHostName(String oldServicePrincipalHostName) {
		this.oldServicePrincipalHostName = oldServicePrincipalHostName;
	}

	public String getServicePrincipalHostName() {
		return servicePrincipalHostName;
	}

	public void setServicePrincipalHostName(String servicePrincipalHostName) {
		this.servicePrincipalHostName = servicePrincipalHostName;
	}

	public String getVmstoreSid() {
		return vmstoreSid;
	}

	public void setVmstoreSid(String vmstoreSid) {
		this.vmstoreSid = vmstoreSid;
	}

    @Override
    public boolean equals(Object config)
    {
        if (config == null) {
            return false;
        }

        if (config == this) {
            return true;
        }

        if (!(config instanceof SmbSetting)) {
            return false;
        }

        SmbSetting rhs = (SmbSetting) config;
        // Compares the same six fields that hashCode combines, so equal settings always produce
        // equal hashes. The order of appends differs between the two methods, which does not
        // affect that guarantee.
        return new EqualsBuilder()
                .append(getSmbHostName(), rhs.getSmbHostName())
                .append(getOldServicePrincipalHostName(), rhs.getOldServicePrincipalHostName())
                .append(getServicePrincipalHostName(), rhs.getServicePrincipalHostName())
                .append(getVmstoreSid(), rhs.getVmstoreSid())
                .append(isEncryptData(), rhs.isEncryptData())
                .append(isRejectUnencryptedAccess(), rhs.isRejectUnencryptedAccess())
                .isEquals();
    }

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getSmbHostName())
				.append(getOldServicePrincipalHostName()).append(getServicePrincipalHostName())
				.append(isEncryptData())
				.append(isRejectUnencryptedAccess())
				.append(getVmstoreSid()).toHashCode();
	}

}
