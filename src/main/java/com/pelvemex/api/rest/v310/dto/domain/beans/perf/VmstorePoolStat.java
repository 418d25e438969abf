/*
 * Adds no fields to DatastoreStat; it gives the same data its own root element, with constructors
 * passing straight to the parent.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.perf;

import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Date;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Provide capacity information of a VmstorePool.
 */
@XmlRootElement
public class VmstorePoolStat extends DatastoreStat {
    public VmstorePoolStat() {
    }

    public VmstorePoolStat(Date start, Date end, Uuid uuid) {
        super(start, end, uuid);
    }
}
