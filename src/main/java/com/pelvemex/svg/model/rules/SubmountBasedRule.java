/*
 * Holds one submount string, fixed at construction and only readable afterwards, as a
 * ServiceGroupRules implementation.
 */
package com.pelvemex.svg.model.rules;

import com.pelvemex.svg.manager.rules.ServiceGroupRules;

/**
 * A rule to define submount based rules.
 */
public class SubmountBasedRule implements ServiceGroupRules {

    private final String submount;

    public SubmountBasedRule(String submount) {
        this.submount = submount;
    }

    public String getSubmount() {
        return submount;
    }
}
