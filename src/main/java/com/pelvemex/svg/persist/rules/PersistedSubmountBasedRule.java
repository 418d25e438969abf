/*
 * A concrete rule that holds one submount string, set at construction and replaceable through its
 * setter, and adds nothing else to its parent.
 */
package com.pelvemex.svg.persist.rules;

public class PersistedSubmountBasedRule extends PersistedServiceGroupRule
{
    private static final long serialVersionUID = 0L;

    private String submount;

    public PersistedSubmountBasedRule(String submount)
    {
        this.submount = submount;
    }

    public String getSubmount() {
        return submount;
    }

    public void setSubmount(String submount) {
        this.submount = submount;
    }
}
