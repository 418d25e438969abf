/*
 * XStream-mapped pair of a country code and a country name.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("TimeZoneCountry")
public class TimeZoneCountry extends Deserializable {
	public String code;
	public String name;
}
