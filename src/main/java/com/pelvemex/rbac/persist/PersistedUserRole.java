/*
 * Holds a name and a list of external group strings as an Updatable record, stored under the
 * XStream alias PersistedUserRole.
 */
package com.pelvemex.rbac.persist;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.persist.Updatable;

import java.util.List;

@XStreamAlias("PersistedUserRole")
public class PersistedUserRole extends Updatable {
    private static final long serialVersionUID = 5739057771687806667L;
    private String name;
    private List<String> externalGroups;

    public PersistedUserRole(String id, String name) {
        // id is the field inherited from Updatable and is set directly here. externalGroups stays
        // null until setExternalGroups is called.
        this.id = id;
        setName(name);
    }

    public List<String> getExternalGroups() {
        return this.externalGroups;
    }

    public void setExternalGroups(List<String> externalGroups) {
        this.externalGroups = externalGroups;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
