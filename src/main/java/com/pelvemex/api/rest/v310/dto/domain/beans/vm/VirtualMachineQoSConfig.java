/*
 * Carries a virtual machine's normalized IOPS limits for XML binding: a requested minimum and
 * maximum, an optional effective minimum and maximum, and a flag for inheriting QoS settings. The
 * annotated getters expose every property as an XML attribute. Value equality and the hash code
 * cover all five fields, so two configs match only when the requested limits, the effective limits
 * and the stored inheritance flag all agree.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class VirtualMachineQoSConfig extends PelvemexObject  {
	/**
	 * The requested limits are primitives, so an unset value reads as 0. The effective pair below
	 * is boxed and stays null until its setter is called, since neither constructor fills it.
	 */
	private int minNormalizedIops;
	private int maxNormalizedIops;
	private Integer effectiveMinNormalizedIops;
	private Integer effectiveMaxNormalizedIops;

	/**
	 * Defaults to true for the no-arg constructor, but the three-argument constructor and the
	 * setter may store null.
	 */
	private Boolean inheritanceEnabled = true;

	public VirtualMachineQoSConfig() {
	}

	public VirtualMachineQoSConfig(int minNormalizedIops, int maxNormalizedIops,
			Boolean inheritanceEnabled) {
		this.minNormalizedIops = minNormalizedIops;
		this.maxNormalizedIops = maxNormalizedIops;
		this.inheritanceEnabled = inheritanceEnabled;
	}

	@XmlAttribute
	public int getMinNormalizedIops() {
		return minNormalizedIops;
	}

	public void setMinNormalizedIops(int minNormalizedIops) {
		this.minNormalizedIops = minNormalizedIops;
	}

	@XmlAttribute
	public int getMaxNormalizedIops() {
		return maxNormalizedIops;
	}

	public void setMaxNormalizedIops(int maxNormalizedIops) {
		this.maxNormalizedIops = maxNormalizedIops;
	}

	/**
	 * Whether QoS settings are inherited. If the flag is not set, a
	 * default value of "true" is assumed.
	 *
	 * @return the inheritanceEnabled flag
	 */
	@XmlAttribute
	public Boolean isInheritanceEnabled() {
		// Maps a stored null to true, so callers never get null back even though the field can
		// hold it.
		return (inheritanceEnabled == null) ? true : inheritanceEnabled.booleanValue();
	}

	public void setInheritanceEnabled(Boolean inheritanceEnabled) {
		this.inheritanceEnabled = inheritanceEnabled;
	}

	@XmlAttribute
	public Integer getEffectiveMinNormalizedIops() {
		return effectiveMinNormalizedIops;
	}

	/**
	 * @param effectiveMinNormalizedIops effective minimum normalized IOPS for the VM
	 */
	public void setEffectiveMinNormalizedIops(Integer effectiveMinNormalizedIops) {
		this.effectiveMinNormalizedIops = effectiveMinNormalizedIops;
	}

	@XmlAttribute
	public Integer getEffectiveMaxNormalizedIops() {
		return effectiveMaxNormalizedIops;
	}

	/**
	 * @param effectiveMaxNormalizedIops effective maximum normalized IOPS for the VM
	 */
	public void setEffectiveMaxNormalizedIops(Integer effectiveMaxNormalizedIops) {
		this.effectiveMaxNormalizedIops = effectiveMaxNormalizedIops;
	}

	@Override
	public String toString() {
		return "VirtualMachineQoSConfig [minNormalizedIops=" + minNormalizedIops + ", maxNormalizedIops=" + maxNormalizedIops
				+ ", effectiveMinNormalizedIops=" + effectiveMinNormalizedIops
				+ ", effectiveMaxNormalizedIops=" + effectiveMaxNormalizedIops
				+ ", inheritanceEnabled=" + inheritanceEnabled + "]";
	}

	@Override
	public int hashCode() {
		// Folds the fields in a fixed order with multiplier 31, counting nulls as 0. For a no-arg
		// instance (inheritance TRUE with hash 1231, everything else null or 0) the result runs 1,
		// 31, 961, 31022, 961682, 29812142.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((effectiveMaxNormalizedIops == null) ? 0 : effectiveMaxNormalizedIops.hashCode());
		result = prime * result
				+ ((effectiveMinNormalizedIops == null) ? 0 : effectiveMinNormalizedIops.hashCode());
		result = prime * result
				+ ((inheritanceEnabled == null) ? 0 : inheritanceEnabled.hashCode());
		result = prime * result + maxNormalizedIops;
		result = prime * result + minNormalizedIops;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Exact class comparison means a subclass instance never equals a plain
		// VirtualMachineQoSConfig, which keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		VirtualMachineQoSConfig other = (VirtualMachineQoSConfig) obj;
		if (effectiveMaxNormalizedIops == null) {
			if (other.effectiveMaxNormalizedIops != null) {
				return false;
			}
		} else if (!effectiveMaxNormalizedIops.equals(other.effectiveMaxNormalizedIops)) {
			return false;
		}
		if (effectiveMinNormalizedIops == null) {
			if (other.effectiveMinNormalizedIops != null) {
				return false;
			}
		} else if (!effectiveMinNormalizedIops.equals(other.effectiveMinNormalizedIops)) {
			return false;
		}
		// Compares the stored flag rather than isInheritanceEnabled(), so here a null flag differs
		// from an explicit true.
		if (inheritanceEnabled == null) {
			if (other.inheritanceEnabled != null) {
				return false;
			}
		} else if (!inheritanceEnabled.equals(other.inheritanceEnabled)) {
			return false;
		}
		if (maxNormalizedIops != other.maxNormalizedIops) {
			return false;
		}
		if (minNormalizedIops != other.minNormalizedIops) {
			return false;
		}
		return true;
	}
}
