/*
 * Declares read-only queries over replication links: all links, one link by uuid, and a page of VM
 * replication info for one link. None of them declares a checked exception.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.v310.dto.domain.ReplLink;

import java.util.List;

public interface ReplTopologyBroker {
    List<ReplLink> getAllLinks();
    /**
     * The page filter is typed Object, so the interface places no constraint on its shape.
     */
    Page getVmReplLinkInfo(Object pageFilter, String replLinkUuid);
    ReplLink getReplLink(String replLinkUuid);
}
