/*
 * XStream-mapped list of TimeZone entries. The copy constructor builds a new TimeZone for each
 * element, so the copy's list and entries are separate objects from the source's. A null source or
 * a null list gives an empty list, and a null element becomes an empty TimeZone.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("TimeZoneList")
public class TimeZoneList extends Deserializable {

	public ArrayList<TimeZone> timezones = new ArrayList<>();

	public TimeZoneList() {
	}

	public TimeZoneList(TimeZoneList from) {
		this();
		if (from == null || from.timezones == null) {
			return;
		}

		for (TimeZone tz : from.timezones) {
			this.timezones.add(new TimeZone(tz));
		}
	}
}
