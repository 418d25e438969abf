/*
 * Adds two filter properties to the inherited filter scope: one for VMstore names and one for log
 * message counts. It first checks that both lists are non-empty and of equal length.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.alerts;

import com.pelvemex.api.rest.v310.dto.FilterScope;

import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.collections.CollectionUtils;

@XmlRootElement
public class AlertFilterScope extends FilterScope {

    public void addVmStoreNameLogMessageCount(List<String> vmStoreNames, List<Integer> logMessageCounts) {
        // CollectionUtils.isEmpty is also true for null, so a null list throws
        // IllegalArgumentException rather than NullPointerException.
        if (CollectionUtils.isEmpty(vmStoreNames)) {
            throw new IllegalArgumentException("Empty VM Store Name list.");
        }

        if (CollectionUtils.isEmpty(logMessageCounts)) {
            throw new IllegalArgumentException("Empty VM Store Log Message Count list.");
        }

        // The lists must be the same length: two names need exactly two counts, and a third count
        // throws here before any property is built.
        if (vmStoreNames.size() != logMessageCounts.size()) {
            throw new IllegalArgumentException("Mismatch in VMstore names and log message count.");
        }

        FilterProperty vmsNameFp = new FilterProperty();
        vmsNameFp.setName("VMstoreName");
        vmsNameFp.setPropertyValueType(FilterPropertyValueType.STRING);

        addFilterValues(vmsNameFp, vmStoreNames);

        FilterProperty vmsLmCountFp = new FilterProperty();
        vmsLmCountFp.setName("LogMessageCount");
        // The counts arrive as Integer but the property is tagged as the LONG value type.
        vmsLmCountFp.setPropertyValueType(FilterPropertyValueType.LONG);

        addFilterValues(vmsLmCountFp, logMessageCounts);
    }
}
