/*
 * XStream-mapped list of TimeZoneCountry entries; the list starts empty, not null.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("TimeZoneCountryList")
public class TimeZoneCountryList extends Deserializable {
    public ArrayList<TimeZoneCountry> countries = new ArrayList<>();
}
