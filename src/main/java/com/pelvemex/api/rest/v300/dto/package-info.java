/**
 * Declares the XML schema for this package's classes: elements are qualified in the v300 namespace
 * under the prefix "v300", and every Joda DateTime property is converted through DateTimeAdapter.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.pelvemex.com/api/v300", xmlns = @XmlNs(prefix = "v300", namespaceURI = "http://www.pelvemex.com/api/v300"))
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = DateTime.class, value = DateTimeAdapter.class))
package com.pelvemex.api.rest.v300.dto;

import com.pelvemex.api.rest.util.DateTimeAdapter;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import org.joda.time.DateTime;
