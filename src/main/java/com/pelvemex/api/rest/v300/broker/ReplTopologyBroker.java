/*
 * Declares lookups of replication links: every link, one link by uuid, and a page built from an
 * untyped dto and a uuid.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v300.dto.Page;
import com.pelvemex.api.rest.v300.dto.domain.ReplLink;

import java.util.List;

public interface ReplTopologyBroker {
    public List<ReplLink> getAllLinks();

    public Page getVmReplLinkInfo(Object dto, String uuid);

    public ReplLink getReplLink(String uuid);
}
