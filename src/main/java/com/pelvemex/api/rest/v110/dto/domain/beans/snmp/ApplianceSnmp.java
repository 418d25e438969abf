/*
 * Holds an appliance's SNMP settings: a selected user name, the list of SNMP users and the list of
 * trap targets, each target naming one of those users. validate ties them together: the selected
 * name and every target's name must resolve through getUser, and each user and target runs its own
 * validate, which hands back an exception instead of throwing. The first failure found is thrown,
 * so later entries go unchecked.
 */
package com.pelvemex.api.rest.v110.dto.domain.beans.snmp;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.xml.bind.annotation.XmlType;

/**
 * {
 * 		"username" : "",
 * 		"users" : [
 * 							ApplianceSnmpUser
 * 					  ],
 * 		"targets" : [
 * 							ApplianceSnmpTarget
 * 					  ]
 * }
 */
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

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public List<ApplianceSnmpUser> getUsers() {
        return users;
    }

    public List<ApplianceSnmpTarget> getTargets() {
        return targets;
    }

    public void setUsers(List<ApplianceSnmpUser> users) {
        this.users = users;
    }

    public void setTargets(List<ApplianceSnmpTarget> targets) {
        this.targets = targets;
    }

    /**
     * Linear search by exact, case-sensitive name. Returns null when the list is null or nothing
     * matches; a user without a name matches nothing.
     */
    public ApplianceSnmpUser getUser(String username) {
        if (users == null) {
            return null;
        }

        for (ApplianceSnmpUser user : users) {
            if (user.getUsername() != null && user.getUsername().equals(username)) {
                return user;
            }
        }

        return null;
    }

    /**
     * A null or unmatched username fails here, and so does a null users list, so the loop below
     * never iterates a null list. When targets is null, users may have empty names.
     */
    public void validate() {
        ApplianceSnmpUser user = getUser(username);
        boolean allowEmptyUsername = (targets == null);
        if (user == null) {
            throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_USER_NOT_FOUND, username);
        }

        WebApplicationException exception = null;
        for (ApplianceSnmpUser snmpUser: users) {
            exception = snmpUser.validate(allowEmptyUsername);
            if (exception != null) {
                throw exception;
            }
        }

        // Each target is first checked on its own, with an empty username not allowed, and then
        // its username must name a user. A target naming an absent user fails with
        // SNMP_USER_NOT_FOUND, carrying that name.
        if (targets != null) {
            for (ApplianceSnmpTarget target: targets) {
                exception = target.validate(false);
                if (exception != null) {
                    throw exception;
                }
                user = getUser(target.getUsername());
                if (user == null) {
                    throw Resource.createWebAppException(Response.Status.BAD_REQUEST.getStatusCode(), ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
                }
            }
        }
    }

	/**
	 * The two lists print through the toString of their elements.
	 */
	@Override
	public String toString() {
		return "ApplianceSnmp [username=" + username + ", users=" + users + ", targets=" + targets + "]";
	}
}
