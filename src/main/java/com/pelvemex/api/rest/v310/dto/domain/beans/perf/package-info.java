/**
 * Makes every element of this package namespace-qualified under the v310 namespace and prefix, and
 * routes each Joda DateTime property here through DateTimeAdapter, so classes need no per-field
 * adapter.
 */
@XmlSchema(elementFormDefault = XmlNsForm.QUALIFIED, namespace = "http://www.vendor.example/api/v310", xmlns = @XmlNs(prefix = "v310", namespaceURI = "http://www.vendor.example/api/v310"))
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = DateTime.class, value = DateTimeAdapter.class))
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.util.DateTimeAdapter;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;

import org.joda.time.DateTime;
