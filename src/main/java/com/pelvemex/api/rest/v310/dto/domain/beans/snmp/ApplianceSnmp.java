/*
 * Holds an appliance's SNMP settings: a selected username, a list of users and a list of targets,
 * mapped to XML through JAXB. validate() checks the whole set in one pass. The selected user must
 * exist, each user must pass its own rules, then each target must pass its rules and name an
 * existing user. The first failure is thrown as a WebApplicationException, and getUser does the
 * lookup both user checks share.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.snmp;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.Resource;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
public class ApplianceSnmp extends PelvemexObject {
    private String username;
    private List<ApplianceSnmpUser> users;
    private List<ApplianceSnmpTarget> targets;

    public ApplianceSnmp() {
    }

    public ApplianceSnmp(String username, List<ApplianceSnmpUser> users, List<ApplianceSnmpTarget> targets) {
        this.username = username;
        this.users = users;
        this.targets = targets;
    }

    @XmlAttribute
    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<ApplianceSnmpUser> getUsers() {
        return this.users;
    }

    public List<ApplianceSnmpTarget> getTargets() {
        return this.targets;
    }

    public void setUsers(List<ApplianceSnmpUser> users) {
        this.users = users;
    }

    public void setTargets(List<ApplianceSnmpTarget> targets) {
        this.targets = targets;
    }

    /**
     * Linear search with exact, case-sensitive equals that returns the first match, so with
     * duplicate usernames the earlier entry wins. Returns null for a null list, for no match, or
     * for a null argument, since equals(null) is false.
     */
    public ApplianceSnmpUser getUser(String username) {
        if (this.users == null) {
            return null;
        }
        for (ApplianceSnmpUser user : this.users) {
            if (user.getUsername() != null && user.getUsername().equals(username)) {
                return user;
            }
        }
        return null;
    }

    public void validate() {
        ApplianceSnmpUser user = getUser(this.username);
        // Users may have empty usernames only when no target list is given.
        boolean allowEmptyUsername = this.targets == null;
        // Throwing here also covers a null users list, so the loop below can walk this.users
        // without a null check.
        if (user == null) {
            throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_USER_NOT_FOUND, this.username);
        }

        WebApplicationException exception = null;
        for (ApplianceSnmpUser snmpUser : this.users) {
            exception = snmpUser.validate(allowEmptyUsername);
            if (exception != null) {
                throw exception;
            }
        }

        if (this.targets != null) {
            for (ApplianceSnmpTarget target : this.targets) {
                // Passing false means target ids are not required here.
                exception = target.validate(false);
                if (exception != null) {
                    throw exception;
                }
                // For example, a target with username "ops" and only a user "admin" fails with
                // SNMP_USER_NOT_FOUND carrying "ops".
                user = getUser(target.getUsername());
                if (user == null) {
                    throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
                }
            }
        }
    }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
