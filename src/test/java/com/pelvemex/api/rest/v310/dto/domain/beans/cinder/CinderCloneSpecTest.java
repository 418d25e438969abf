/*
 * Unmarshals a cinderCloneSpec element in the v310 namespace with JAXB and checks that its
 * destinationPaths attribute becomes a two-item list in order.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.cinder;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class CinderCloneSpecTest {

    @Test
    public void theDestinationPathsOfARequestAreRead() throws Exception {
        // The attribute holds both paths in a single value, separated by one space.
        String xml = "<cinderCloneSpec xmlns=\"http://www.pelvemex.com/api/v310\""
                + " destinationPaths=\"/vol/a.vmdk /vol/b.vmdk\" pelvemexSnapshotUuid=\"snap-1\"/>";
        CinderCloneSpec spec = (CinderCloneSpec) JAXBContext.newInstance(CinderCloneSpec.class).createUnmarshaller()
                .unmarshal(new StringReader(xml));
        assertEquals(Arrays.asList("/vol/a.vmdk", "/vol/b.vmdk"), spec.getDestinationPaths());
    }
}
