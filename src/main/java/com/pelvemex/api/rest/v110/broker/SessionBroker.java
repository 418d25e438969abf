/*
 * Extends Rbac with a logout taking the servlet request, and nests TemplateSession, an empty
 * ManagedEntity subclass.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.rbac.model.Rbac;

import javax.servlet.http.HttpServletRequest;

public interface SessionBroker extends Rbac {
    public static class TemplateSession extends ManagedEntity {
    }

    public void logout(HttpServletRequest httpRequest);

}
