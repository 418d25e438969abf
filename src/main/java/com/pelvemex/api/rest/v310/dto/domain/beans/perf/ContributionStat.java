/*
 * Extends the virtual machine stat bean with one string field, vmstorePelvemexUuid, exposed as an
 * XML attribute. initialize() defers entirely to the parent, and the class carries the TgcOnly
 * annotation.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.annotations.TgcOnly;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contribution vm stat at datastore (TG) level.
 *
 */
@XmlRootElement
@TgcOnly
public class ContributionStat extends BaseVirtualMachineStat {

	private String vmstorePelvemexUuid;

	@Override
	protected void initialize() {
		super.initialize();
	}

	@XmlAttribute
	public String getVmstorePelvemexUuid() {
		return vmstorePelvemexUuid;
	}

	public void setVmstorePelvemexUuid(final String vmstorePelvemexUuid) {
		this.vmstorePelvemexUuid = vmstorePelvemexUuid;
	}
}
