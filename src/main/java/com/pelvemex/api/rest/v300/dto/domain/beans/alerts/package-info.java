/**
 * Sets this package's JAXB schema: elements are namespace-qualified under the v300 namespace with
 * the v300 prefix. Every Joda DateTime in these classes is converted through DateTimeAdapter
 * during marshalling and unmarshalling.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.vendor.example/api/v300", xmlns = @XmlNs(prefix = "v300", namespaceURI = "http://www.vendor.example/api/v300"))
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = DateTime.class, value = DateTimeAdapter.class))
package com.pelvemex.api.rest.v300.dto.domain.beans.alerts;

import com.pelvemex.api.rest.util.DateTimeAdapter;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import org.joda.time.DateTime;
