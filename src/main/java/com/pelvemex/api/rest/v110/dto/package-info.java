/**
 * Puts every element of this package into the versioned v110 namespace, qualified and bound to the
 * v110 prefix, and marshals every Joda DateTime property through DateTimeAdapter.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.pelvemex.com/api/v110", xmlns = @XmlNs(prefix = "v110", namespaceURI = "http://www.pelvemex.com/api/v110"))
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = DateTime.class, value = DateTimeAdapter.class))
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.util.DateTimeAdapter;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import org.joda.time.DateTime;
