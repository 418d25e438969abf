/*
 * Marshals an enabled HighFrequencySnapshotConfig to XML with JAXB under a root named "config",
 * unmarshals it back, and checks that getIsEnabled is still true.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans;

import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class HighFrequencySnapshotConfigTest {

    @Test
    public void anEnabledConfigIsReadBackFromXmlAsEnabled() throws Exception {
        HighFrequencySnapshotConfig config = new HighFrequencySnapshotConfig();
        config.setEnabled(true);
        JAXBContext context = JAXBContext.newInstance(HighFrequencySnapshotConfig.class);
        StringWriter xml = new StringWriter();
        // The config is wrapped in a JAXBElement with an explicit QName, and it is read back by
        // its declared type, so neither step relies on a root-element annotation.
        context.createMarshaller().marshal(
                new JAXBElement<HighFrequencySnapshotConfig>(new QName("config"), HighFrequencySnapshotConfig.class, config), xml);
        assertTrue(xml.toString(), context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml.toString())), HighFrequencySnapshotConfig.class)
                .getValue().getIsEnabled());
    }
}
