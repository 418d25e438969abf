/*
 * Holds the alert-specific query filters (single state and severity, lists of states, severities
 * and sources, and a message text) on top of the paging filters it inherits. parseParams first
 * stores the request's query parameters, then validates them, then populates the fields. The
 * String setters parse raw query text into enum values or lists. The single-valued setters
 * overwrite an existing value only when the stored query parameters name that key. The list and
 * message setters take effect only while their field is still null. toQueryString turns whatever
 * is set back into query text appended to the paging part.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.v310.dto.domain.Alert;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang.StringUtils;

/**
 * Alert specific filter spec to be used to filter Alert based on alert specific attributes like 'state', 'severity'
 */
@XmlRootElement
public class AlertFilterSpec extends PageFilterSpec {
    @ApiQueryParam(customSetterMethod = "setAlertState", description = "One of (NEW, ACKNOWLEDGED, ARCHIVED)")
    private Alert.AlertState state;

    @ApiQueryParam(customSetterMethod = "setAlertSeverity", description = "One of (ALERT, NOTICE)")
    private Alert.AlertSeverityType severity;

    @ApiQueryParam(multiValued = true, customSetterMethod = "setAlertStates",
            description = "List of (NEW, ACKNOWLEDGED, ARCHIVED)")
    @TgcOnly
    private List<Alert.AlertState> states;

    @ApiQueryParam(multiValued = true, customSetterMethod = "setAlertSeverities",
            description = "List of (ALERT, NOTICE)")
    @TgcOnly
    private List<Alert.AlertSeverityType> severities;

    @ApiQueryParam(multiValued = true, customSetterMethod = "setSources",
            description = "The sources filter(which VMstore is this alert reported) for request alerts")
    @TgcOnly
    private List<String> sources;

    @TgcOnly
    @ApiQueryParam(customSetterMethod = "setMessage",
            description = "The message text filter for request alerts. It could be partial or full match of the alert message text")
    private String message;

    /**
     * @return the state
     */
    public Alert.AlertState getState() {
        return state;
    }

    /**
     * @param alertState the state to set
     */
    public void setAlertState(Alert.AlertState alertState) {
        this.state = alertState;
    }

    public void setAlertState(String infoAlertState) {
        // Blank or null text yields null. Any other text is parsed by Alert.AlertState.getType, so
        // leading or trailing spaces are passed to it as they are.
        Alert.AlertState valueToSet = !StringUtils.isBlank(infoAlertState) ? Alert.AlertState.getType(infoAlertState)
                : null;
        // The assignment happens when no state is held yet. If a state is already held, it is
        // replaced only when the stored query parameters contain a "state" key; otherwise the
        // earlier value is kept and the new text is ignored.
        if (this.state == null || qParams.containsKey("state")) {
            this.state = valueToSet;
        }
    }

    /**
     * @return the severity
     */
    public Alert.AlertSeverityType getSeverity() {
        return severity;
    }

    /**
     * @param alertSeverityType the severity to set
     */
    public void setAlertSeverity(Alert.AlertSeverityType alertSeverityType) {
        this.severity = alertSeverityType;
    }

    public void setAlertSeverity(String infoAlertSeverityType) {
        Alert.AlertSeverityType valueToSet = !StringUtils.isBlank(infoAlertSeverityType)
                ? Alert.AlertSeverityType.getType(infoAlertSeverityType) : null;
        // Same rule as the state setter. A severity already held is replaced only when the query
        // parameters carry a "severity" key.
        if (this.severity == null || qParams.containsKey("severity")) {
            this.severity = valueToSet;
        }
    }

    public void setAlertSeverities(String alertSeverityTypes) {
        // Only the first non-blank call fills the list; later calls are ignored while severities
        // is non-null. Each comma-separated piece is trimmed before parsing, so "ALERT, NOTICE"
        // yields two entries, ALERT and NOTICE.
        if ((severities == null) && StringUtils.isNotBlank(alertSeverityTypes)) {
            List<Alert.AlertSeverityType> valueToSet = null;
            valueToSet = new ArrayList<Alert.AlertSeverityType>();

            String[] valueArray = alertSeverityTypes.split(",");
            for (String value : valueArray) {
                valueToSet.add(Alert.AlertSeverityType.getType(value.trim()));
            }
            this.severities = valueToSet;
        }
    }

    public List<Alert.AlertSeverityType> getSeverities() {
        return severities;
    }

    /**
     * Assigns directly, bypassing the once-only guard of the String overload, so it can replace a
     * list parsed earlier.
     */
    public void setAlertSeverities(List<Alert.AlertSeverityType> alertSeverityTypes) {
        this.severities = alertSeverityTypes;
    }

    public void setAlertStates(String alertStates) {
        // Same once-only, split-and-trim parsing as setAlertSeverities(String), applied to alert
        // states.
        if ((states == null) && StringUtils.isNotBlank(alertStates)) {
            List<Alert.AlertState> valueToSet = null;
            valueToSet = new ArrayList<Alert.AlertState>();

            String[] valueArray = alertStates.split(",");
            for (String value : valueArray) {
                valueToSet.add(Alert.AlertState.getType(value.trim()));
            }
            this.states = valueToSet;
        }
    }

    public void setAlertStates(List<Alert.AlertState> alertStates) {
        this.states = alertStates;
    }

    public List<Alert.AlertState> getStates() {
        return states;
    }

    public void setSources(String sources) {
        // The list is built by the inherited buildMultiValuedList, and only on the first non-blank
        // call.
        if ((this.sources == null) && StringUtils.isNotBlank(sources)) {
            this.sources = buildMultiValuedList(sources);
        }
    }

    public List<String> getSources() {
        return sources;
    }

    public void setMessage(String message) {
        // Stores the trimmed text once: "  disk full " becomes "disk full", and later calls leave
        // it unchanged.
        if (this.message == null && StringUtils.isNotBlank(message)) {
            this.message = message.trim();
        }
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void parseParams(UriInfo uriInfo) throws Page.PaginationException {
        // The parameters must be stored first because the single-valued setters consult qParams
        // during population.
        setqParams(uriInfo.getQueryParameters());
        validateParams();
        populateParams();
    }

    @Override
    public String toQueryString() {
        StringBuilder sb = new StringBuilder(super.toQueryString());
        if (state != null) {
            sb.append("&state=").append(state.name());
        }
        if (severity != null) {
            sb.append("&severity=").append(severity.name());
        }

        if (states != null) {
            // An empty list adds nothing, the same as null. A non-empty list is joined with
            // commas, so sources ["a","b"] become "&sources=a,b".
            if (states.size() > 0) {
                sb.append("&states=").append(StringUtils.join(states, ","));
            }
        }

        if (severities != null) {
            if (severities.size() > 0) {
                sb.append("&severities=").append(StringUtils.join(severities, ","));
            }
        }

        if (sources != null) {
            if (sources.size() > 0) {
                sb.append("&sources=").append(StringUtils.join(sources, ","));
            }
        }

        if (message != null) {
            // The message is appended exactly as stored, with no escaping of characters such as
            // '&' or spaces.
            sb.append("&message=").append(message);
        }
        return sb.toString();
    }

}
