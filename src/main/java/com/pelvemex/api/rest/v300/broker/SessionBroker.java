/*
 * Extends Rbac with a logout that takes the HTTP request, and nests an empty ManagedEntity
 * subclass.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.rbac.model.Rbac;

import javax.servlet.http.HttpServletRequest;

public interface SessionBroker extends Rbac {

    class TemplateSession extends ManagedEntity {
    }

    void logout(HttpServletRequest httpServletRequest);

}
