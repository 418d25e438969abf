/*
 * Holds one process-wide, insertion-ordered set of prompts for actions the user must take, shared
 * by all threads through getInstance. Prompts are added with a type and a message, removed by
 * matching their type to an ApiActionType, or cleared all at once. getCombinedMessages joins their
 * messages into one string. The set is synchronized, and each iteration here holds its lock, as
 * Collections.synchronizedSet requires.
 */
package com.pelvemex.api.rest.v310;

import com.pelvemex.api.rest.v310.dto.domain.beans.ApiActionType;
import com.pelvemex.api.rest.v310.dto.domain.beans.CriticalActionPrompt;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;

/**
 * List of Actions requiring explicit user actions (maintenance mode, network
 * update, web server restart, etc)
 */
public class CriticalActionPromptLedger {

    /**
     * These message texts are not final, so any code can reassign them.
     */
    public static String DNS_CHANGE = "DNS change requires Web Server Restart";
    public static String TIME_ZONE_CHANGE = "Time zone change requires Web Server Restart";
    public static String HOST_CERTIFICATE_CHANGE = "Host Certificate change requires Web Server Restart";
    public static String CHECK_ENCLOSURE_ACTION = "Current system enclosure configuration " +
            "differs from previous configuration and one or more enclosures cannot be detected. " +
            "Please check cabling and power to all enclosures";
    public static String MAINTENANCE_MODE_MESSAGE = "In Maintenance Mode. Alert emails suppressed";

    private CriticalActionPromptLedger() {
    }

    /**
     * LinkedHashSet keeps prompts in the order they were added, which is the order
     * getCombinedMessages joins them in.
     */
    private Set<CriticalActionPrompt> criticalActionPrompts = Collections.synchronizedSet(new LinkedHashSet<CriticalActionPrompt>());
    private static CriticalActionPromptLedger criticalActionPromptLedger = new CriticalActionPromptLedger();
    private static final String MESSAGE_DELIMITER = " . ";

    public static CriticalActionPromptLedger getInstance() {
        return criticalActionPromptLedger;
    }

    /**
     * Returns the live set, not a copy, so callers that iterate it must synchronize on it.
     */
    public Set<CriticalActionPrompt> getCriticalActionPrompts() {
        return criticalActionPrompts;
    }

    public String getCombinedMessages() {
        // Each message is followed by the delimiter: prompts A and B give "A . B . ", and an empty
        // set gives an empty string.
        StringBuffer combinedMessage = new StringBuffer("");
        Set<CriticalActionPrompt> criticalActionPromptList = criticalActionPromptLedger.getCriticalActionPrompts();
        synchronized (criticalActionPromptList) {
            for (CriticalActionPrompt criticalActionPrompt : criticalActionPromptList) {
                combinedMessage.append(criticalActionPrompt.getMessage()).append(MESSAGE_DELIMITER);
            }
        }
        return combinedMessage.toString();
    }

    public void addCriticalActionPromptFromAction(String actionName, String actionMessage) {
        CriticalActionPrompt criticalActionPrompt = new CriticalActionPrompt();
        criticalActionPrompt.setType(actionName);
        criticalActionPrompt.setMessage(actionMessage);
        // Whether an equal prompt already in the set blocks this add depends on
        // CriticalActionPrompt's equality.
        criticalActionPromptLedger.getCriticalActionPrompts().add(criticalActionPrompt);
    }

    public void deleteCriticalActionPrompt(ApiActionType actionType) {
        Set<CriticalActionPrompt> actionPrompts = criticalActionPromptLedger.getCriticalActionPrompts();
        synchronized (actionPrompts) {
            if (CollectionUtils.isNotEmpty(actionPrompts)) {
                for (CriticalActionPrompt prompt : actionPrompts) {
                    // The type is compared case-insensitively with the enum's toString, and only
                    // the first match is removed. Returning right after removal stops the loop
                    // before it touches the changed set.
                    if (prompt.getType().equalsIgnoreCase(actionType.toString())) {
                        criticalActionPromptLedger.getCriticalActionPrompts().remove(prompt);
                        return;
                    }
                }
            }
        }
    }

    public void clearCriticalActionPrompts() {
        criticalActionPromptLedger.getCriticalActionPrompts().clear();
    }
}
