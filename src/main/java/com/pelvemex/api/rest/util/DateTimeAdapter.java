package com.pelvemex.api.rest.util;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTime;

/**
 * This class is used by JAXB to translate
 * JodaTime objects to XML and back using string format
 */
public class DateTimeAdapter extends XmlAdapter<String, DateTime> {

    @Override
    public DateTime unmarshal(String v) throws Exception {
        // A null or empty string becomes the epoch, 1970-01-01T00:00:00Z, instead of null.
        if (!StringUtils.isEmpty(v)) {
            return new DateTime(v);
        } else
            return new DateTime(0L);
    }

    @Override
    public String marshal(DateTime v) throws Exception {
        // A null DateTime is written as the current time, not omitted.
        if (v != null) {
            return v.toString();
        } else
            return new DateTime().toString();
    }

}
