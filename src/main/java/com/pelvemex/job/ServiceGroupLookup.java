package com.pelvemex.job;

import java.util.ArrayList;
import java.util.List;

public class ServiceGroupLookup {
    private static ServiceGroupLookup instance;
    
    public static synchronized ServiceGroupLookup getInstance() {
        if ( instance == null ) {
            instance = new ServiceGroupLookup();
        }
        return instance;
    }
    
    private ServiceGroupLookup () {
    }
    
    // stub to track service groups against VMs. Placeholder for data regarding service groups
    // and members 
    public List<ServiceGroup> getAllGroups() {
        // Always returns a new list that holds only ServiceGroup.DEFAULT.
        List<ServiceGroup> res = new ArrayList<ServiceGroup>();
        res.add(ServiceGroup.DEFAULT);
        return res;
    }
    
    // stub to track member of service group
    public boolean isMemberOf(String vmUUID, String groupUUID) {
        // Every VM counts as a member of every group, whatever the arguments, including null.
        return true;
    }
    
}
