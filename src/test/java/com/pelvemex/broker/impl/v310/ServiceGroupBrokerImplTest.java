/*
 * Runs a service group through the v310 broker and checks how a deletion filter spec parses its
 * query. The first test creates a group with a submount rule and finds it both in the paged list
 * and by id. It then deletes the group and expects the list to be empty and a second delete to
 * raise ResourceNotFoundException. The count of exactly one listed item holds only if the local
 * appliance starts with no groups. The second test needs no engine state, only a faked UriInfo.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.broker.exception.ResourceNotFoundException;
import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.ServiceGroupDeletionPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.ServiceGroupPageFilterSpec;
import com.pelvemex.api.rest.v310.dto.domain.ServiceGroup;
import com.pelvemex.api.rest.v310.dto.domain.beans.svg.ServiceGroupRules;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.ipc.client.LocalEngine;
import com.sun.jersey.api.uri.UriComponent;

import java.lang.reflect.Proxy;

import javax.ws.rs.core.UriInfo;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Service groups as the REST resource handles them: a group with a submount rule is created,
 * listed and deleted through the broker, the manager and the JSON-DB.
 */
public class ServiceGroupBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @BeforeClass
    public static void startEngine() throws Exception {
        LocalEngine.start();
    }

    @Test
    public void groupWithASubmountRuleIsCreatedListedAndDeleted() throws Exception {
        ServiceGroupBrokerImpl broker = new ServiceGroupBrokerImpl();
        ServiceGroup dto = new ServiceGroup();
        dto.setName("gold-group");
        dto.setDescription("VMs on gold");
        ServiceGroupRules rules = new ServiceGroupRules();
        rules.setSubmount("gold");
        dto.setRules(rules);

        // createServiceGroup returns the new group's id, which the lookup and both deletes below
        // use.
        String id = broker.createServiceGroup(dto);

        Page page = broker.getServiceGroups(new ServiceGroupPageFilterSpec());
        assertEquals(1, page.getItems().size());
        ServiceGroup listed = (ServiceGroup) page.getItems().get(0);
        assertEquals("gold-group", listed.getName());
        assertEquals("gold", listed.getRules().getSubmount());
        assertEquals("gold-group", broker.getServiceGroup(id).getName());

        // deleteServiceGroup returns the group it removed, so its name can be checked.
        assertEquals("gold-group", broker.deleteServiceGroup(id).getName());
        assertTrue(broker.getServiceGroups(new ServiceGroupPageFilterSpec()).getItems().isEmpty());
        try {
            broker.deleteServiceGroup(id);
            fail("a deleted group was deleted again");
        } catch (ResourceNotFoundException e) {
            // gone
        }
    }

    @Test
    public void reusingTheClusterIpOnDeletionDoesNotForceIt() throws Exception {
        // Decodes the query string into a parameter map, with the true flag turning on value
        // decoding.
        final Object query = UriComponent.decodeQuery("reuseClusterIp=true", true);
        // The proxy answers getQueryParameters with the decoded map and returns null for every
        // other UriInfo method, so parseParams sees only reuseClusterIp.
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { UriInfo.class },
                (proxy, method, args) -> "getQueryParameters".equals(method.getName()) ? query : null);
        ServiceGroupDeletionPageFilterSpec params = new ServiceGroupDeletionPageFilterSpec();
        params.parseParams(uriInfo);
        assertEquals("true", params.getReuseClusterIp());
        // isForced was not given, and Boolean.parseBoolean yields false for null or for any text
        // other than true.
        assertFalse(Boolean.parseBoolean(params.getIsForced()));
    }
}
