/**
 * Places every JAXB type in this package in the shared v310 namespace with the "v310" prefix and
 * qualified elements, and routes Joda DateTime values through DateTimeAdapter.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.pelvemex.com/api/v310", xmlns = @XmlNs(prefix = "v310", namespaceURI = "http://www.pelvemex.com/api/v310"))
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = DateTime.class, value = DateTimeAdapter.class))
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.util.DateTimeAdapter;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import org.joda.time.DateTime;
