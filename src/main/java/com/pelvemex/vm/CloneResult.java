/*
 * Result of a clone or disk operation: the ids, the mors and the errors, each kept as an array.
 * The arrays are stored and returned as given, and toString renders all three fields as JSON
 * through Gson.
 */
package com.pelvemex.vm;

import com.google.gson.Gson;

public class CloneResult
{
    private Throwable[] errors;
    private String[] vmIds;
    private String[] vmMors;

    public CloneResult(String[] vmIds, String[] vmMors, Throwable[] errors)
    {
        this.vmIds = vmIds;
        this.vmMors = vmMors;
        this.errors = errors;
    }

    public Throwable[] getErrors()
    {
        return errors;
    }
    
    public String[] getVmIds()
    {
        return vmIds;
    }
    
    public String[] getVmMors()
    {
        return vmMors;
    }

    @Override
    public String toString() {
        final Gson gson = new Gson();
        return gson.toJson(this);
    }
}
