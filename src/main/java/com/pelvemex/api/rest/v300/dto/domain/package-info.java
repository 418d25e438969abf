/**
 * Applies to this package the same v300 namespace, v300 prefix and qualified element form used for
 * the beans package, and converts Joda DateTime properties through DateTimeAdapter, so both
 * packages map to one schema.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.pelvemex.com/api/v300", xmlns = @XmlNs(prefix = "v300", namespaceURI = "http://www.pelvemex.com/api/v300"))
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = DateTime.class, value = DateTimeAdapter.class))
package com.pelvemex.api.rest.v300.dto.domain;

import com.pelvemex.api.rest.util.DateTimeAdapter;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import org.joda.time.DateTime;
