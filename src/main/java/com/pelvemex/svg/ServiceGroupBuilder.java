/*
 * Builds a service group whose membership follows a rule on one submount and which carries a
 * sync-repl capability made from the given config. The group starts with an empty capability map
 * that keeps insertion order, and the capability is then added through the group's own manager.
 */
package com.pelvemex.svg;

import com.pelvemex.svg.manager.capability.DefaultCapabilityManager;
import com.pelvemex.svg.manager.rules.SubmountBasedMembershipManager;
import com.pelvemex.svg.model.GenericServiceGroup;
import com.pelvemex.svg.model.ServiceGroupCreatorType;
import com.pelvemex.svg.model.capability.ServiceGroupCapabilityType;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplCapabilityConfig;
import com.pelvemex.svg.model.capability.syncrepl.SyncReplConfig;
import com.pelvemex.svg.model.rules.SubmountBasedRule;

import java.util.Date;
import java.util.LinkedHashMap;

public class ServiceGroupBuilder {

    public static GenericServiceGroup buildSyncReplServiceGroup(String id, String name, String description, String tag,
            Date updateTime, ServiceGroupCreatorType creatorType, String submount, SyncReplConfig syncReplConfig) {
        GenericServiceGroup svg = new GenericServiceGroup(id, name, description, tag, updateTime, creatorType,
                new SubmountBasedMembershipManager(new SubmountBasedRule(submount)),
                new DefaultCapabilityManager(new LinkedHashMap<>()));
        // The group must exist before this step, because the capability goes in through the
        // manager fetched from the group, which holds the map passed to the constructor.
        svg.getCapabilityManager().addCapability(ServiceGroupCapabilityType.SYNC_REPL,
                new SyncReplCapabilityConfig(syncReplConfig));
        return svg;
    }
}
