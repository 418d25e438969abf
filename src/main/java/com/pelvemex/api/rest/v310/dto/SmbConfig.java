/*
 * Carries the SMB host name for export. Equality and hashing depend only on that name, and
 * toString renders the object as JSON through Gson.
 */
package com.pelvemex.api.rest.v310.dto;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Defines the DTO for exporting SMB configuration information.
 *
 */
@XmlRootElement
public class SmbConfig extends PelvemexObject
{
	private String smbHostName;

	@XmlAttribute
	public String getSmbHostName()
	{
		return smbHostName;
	}

	public void setSmbHostName(String smbHostName)
	{
		this.smbHostName = smbHostName;
	}

	/**
	 * Two configs are equal when their host names match, and EqualsBuilder also treats two null
	 * names as equal.
	 */
	@Override
	public boolean equals(Object config)
	{
		if (config == null)
		{
			return false;
		}
		else if (config == this)
		{
			return true;
		}
		else if (!(config instanceof SmbConfig))
		{
			return false;
		}

		SmbConfig rhs = (SmbConfig) config;
		return new EqualsBuilder()
				.append(getSmbHostName(), rhs.getSmbHostName())
				.isEquals();
	}

	@Override
	public int hashCode()
	{
		// Hashes the same single field that equals compares, so equal configs always produce equal
		// hash codes.
		return new HashCodeBuilder()
				.append(getSmbHostName())
				.toHashCode();
	}

	@Override
	public String toString()
	{
		// Creates a new Gson for each call. With Gson's default settings a null host name is left
		// out of the JSON, while "srv1" appears as "smbHostName":"srv1", along with any non-null
		// fields inherited from PelvemexObject.
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
