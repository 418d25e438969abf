/*
 * XStream-mapped time zone entry holding a file and an optional description; its copy constructor
 * leaves both fields null when given null.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("TimeZone")
public class TimeZone extends Deserializable {

	public String file;
	public @OptionalField String desc;

	public TimeZone() {
	}

	public TimeZone(TimeZone from) {
		this();
		if (from == null) {
			return;
		}

		this.file = from.file;
		this.desc = from.desc;
	}

}
