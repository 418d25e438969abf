package com.pelvemex.vm.hyperv.wmiwrapper;

/**
 * A Hyper-V host, by id and name.
 */
public class Host {
    public final String id;
    public final String name;

    public Host(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
