/*
 * Round-trips a VirtualMachineComposition through JAXB XML with a map from one datastore id to a
 * live VirtualMachine. It checks that the map entry and its isLive flag survive.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.v310.dto.domain.VirtualMachine;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

import org.junit.Test;

public class VirtualMachineCompositionTest {

    @Test
    public void eachDatastoreKeepsItsVmThroughXml() throws Exception {
        VirtualMachine vm = new VirtualMachine();
        vm.setIsLive(true);
        VirtualMachineComposition composition = new VirtualMachineComposition();
        composition.setContributions(Collections.singletonMap("ds-1", vm));
        JAXBContext context = JAXBContext.newInstance(VirtualMachineComposition.class);
        StringWriter xml = new StringWriter();
        // The composition is wrapped in a JAXBElement named "composition" and read back by its
        // declared type, so no root annotation is needed.
        context.createMarshaller().marshal(
                new JAXBElement<VirtualMachineComposition>(new QName("composition"), VirtualMachineComposition.class, composition), xml);
        VirtualMachineComposition back = context.createUnmarshaller()
                .unmarshal(new StreamSource(new StringReader(xml.toString())), VirtualMachineComposition.class).getValue();
        // Reading the entry by its key checks the map's key as well as its value; a lost key gives
        // null here.
        assertTrue(xml.toString(), back.getContributions().get("ds-1").getIsLive());
    }
}
