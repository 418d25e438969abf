/*
 * Alert filter scope whose one method turns two parallel lists, VM store names and log message
 * counts, into two filter properties. The names become a STRING property and the counts a LONG
 * property, and each is filled through the inherited addFilterValues.
 */
package com.pelvemex.api.rest.v300.dto.domain.beans.alerts;

import com.pelvemex.api.rest.v110.dto.FilterScope;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;

/**
 * An AlertFilterScope defines the filtering criteria, similar to a query predicate, for searching Alerts;
 * only the alerts for which the predicate expression evaluates to true are returned.
 *
 */
@XmlRootElement
public class AlertFilterScope extends FilterScope {

    /**
     * CollectionUtils.isEmpty treats null as empty, so a null or empty list of either kind throws
     * IllegalArgumentException; for example, two names with three counts fail at the size check,
     * before any property is built.
     */
    public void addVmStoreNameLogMessageCount(List<String> vmStoreNames, List<Integer> logMessageCounts) {
        if (CollectionUtils.isEmpty(vmStoreNames)) {
            throw new IllegalArgumentException("Empty VM Store Name list.");
        }
        if (CollectionUtils.isEmpty(logMessageCounts)) {
            throw new IllegalArgumentException("Empty VM Store Log Message Count list.");
        }
        if (vmStoreNames.size() != logMessageCounts.size()) {
            throw new IllegalArgumentException("Mismatch in VMstore names and log message count.");
        }
        FilterProperty vmsNameFp = new FilterProperty();
        vmsNameFp.setName("VMstoreName");
        vmsNameFp.setPropertyValueType(FilterPropertyValueType.STRING);
        addFilterValues(vmsNameFp, vmStoreNames);
        FilterProperty vmsLmCountFp = new FilterProperty();
        vmsLmCountFp.setName("LogMessageCount");
        vmsLmCountFp.setPropertyValueType(FilterPropertyValueType.LONG);
        addFilterValues(vmsLmCountFp, logMessageCounts);
    }
}
