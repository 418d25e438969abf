/*
 * Static helpers that pick resource classes for privilege sets and strip flex entries out of RBAC
 * data before it is published. Resource sets come from a fresh ResponseProviderImpl on each call.
 * The flex test is a case-sensitive search for the lowercase text "flex" in a class name.
 * getPrivilegesWithoutFlex builds new RestApiPrivilege copies from the flex-filtered accesses,
 * while SOAP privileges pass through untouched.
 */
package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.ResponseProviderImpl;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;
import com.pelvemex.rbac.soap.SoapPrivilege;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility class for returning allowed resources on RBAC.
 */
public class RbacResourceScanUtil
{
	public static Set<Class<? extends ResourceContext>> getReadOnlyPrivilegeResources()
	{
		// Get a list of all the resources available
		Set<Class<? extends ResourceContext>> totalResourcesAvailable = new ResponseProviderImpl().getResourceClasses();
		// Matched by simple name, so a class with one of these names is excluded whatever its
		// package.
		List<String> excludeList = Arrays.asList("UserRoleResource", "FlexUserRoleResource", "FlexUserAccountResource", "UserAccountResource");
		Set<Class<? extends ResourceContext>> resourcesAvailable = new HashSet<Class<? extends ResourceContext>>();

		for (Class<? extends ResourceContext> ctx : totalResourcesAvailable)
		{
			String simpleName = ctx != null ? ctx.getSimpleName() : null;

			if (simpleName != null && !excludeList.contains(simpleName))
			{
				resourcesAvailable.add(ctx);
			}
		}

		return resourcesAvailable;
	}

	public static Set<Class<? extends ResourceContext>> getAdminPrivilegeResources()
	{
		// Get a list of all the resources available
		Set<Class<? extends ResourceContext>> totalResourcesAvailable = new ResponseProviderImpl().getResourceClasses();
		Set<Class<? extends ResourceContext>> resourcesAvailable = new HashSet<Class<? extends ResourceContext>>();

		for (Class<? extends ResourceContext> ctx : totalResourcesAvailable)
		{
			String simpleName = ctx != null ? ctx.getSimpleName() : null;
			if (simpleName != null) {
				resourcesAvailable.add(ctx);
			}
		}

		return resourcesAvailable;
	}

	public static Set<Class<? extends ResourceContext>> getResourcesExcludingFlex(Set<Class<? extends ResourceContext>> totalResourcesAvailable)
	{
		Set<Class<? extends ResourceContext>> resourcesAvailable = new HashSet<Class<? extends ResourceContext>>();

		for (Class<? extends ResourceContext> ctx : totalResourcesAvailable)
		{
			// Null canonical names, as for local or anonymous classes, are dropped. A class under
			// a resource.flex package is dropped because its package path holds "flex".
			String canName = ctx != null ? ctx.getCanonicalName() : null;
			if (canName != null && !canName.contains("flex")) {
				resourcesAvailable.add(ctx);
			}
		}
		return resourcesAvailable;
	}


    
    public static Collection<Access> filterFlexAccesses(Collection<Access> accesses)
    {

    	Collection<Access> newAccesses = null;
    	// A null input gives null, not an empty list, and GenericRestApiRole's XML getter passes
    	// that null through.
    	if(accesses==null)
    		return newAccesses;
    	
    	newAccesses = new ArrayList<Access>();
    	
    	for(Access ac : accesses)
    	{
    		// Only RestApiAccess entries carry a resource class name to test, so any other kind of
    		// access is dropped rather than kept.
    		if(ac==null || !(ac instanceof RestApiAccess))
    			continue;
    		
    		RestApiAccess ra = (RestApiAccess)ac;
    		if(isFlexResource(ra.getResourceClassName()))
    			continue;
    		newAccesses.add(ac);
    	}
    	
    	return newAccesses;
    }


    public static Collection<RestApiAccess> filterFlexAccess(Collection<RestApiAccess> accesses)
    {

    	Collection<RestApiAccess> newAccesses = null;
    	if(accesses==null)
    		return newAccesses;
    	
    	newAccesses = new ArrayList<RestApiAccess>();
    	

    	for(RestApiAccess ac : accesses)
    	{
    		if(ac==null || !(ac instanceof RestApiAccess) || isFlexResource(ac.getResourceClassName()))
    			continue;
    		
    		newAccesses.add(ac);
    	}

    	
    	return newAccesses;
    }
    
    public static boolean isFlexResource(String ctx)
    {
		// Case-sensitive: "com.x.flex.A" matches, but a class named FlexA in a package without a
		// lowercase "flex" does not.
		if(ctx!=null && ctx.contains("flex"))
		{
			return true;
		}
		return false;
    }
    
    public static Collection<Privilege> getPrivilegesWithoutFlex(Collection<Privilege> privileges)
    {
    	Collection<Privilege> nprivileges = new ArrayList<Privilege>();
    	
    	//process privileges  use RestApiPrivilege
    	for(Privilege p : privileges)
    	{
    		// SOAP privileges are kept as the same object, without filtering.
    		if(p instanceof SoapPrivilege)
    		{
    			nprivileges.add(p);
    			continue;
    		}

    		//filter the allowed accesses and set the new collection
    		Collection<RestApiAccess> newAccesses = RbacResourceScanUtil.filterFlexAccess(p.getAllowedAccess());
    		// The copy keeps only the name, the filtered accesses and a non-flex managed class.
    		// new HashSet needs a non-null collection, so each non-SOAP privilege must report a
    		// non-null allowed-access collection.
    		RestApiPrivilege np = new RestApiPrivilege(p.getName());
    		np.setAllowedAccess(new HashSet<RestApiAccess>(newAccesses));
    		if(p.getManagedResourceClass()!=null && !isFlexResource(p.getManagedResourceClass().getCanonicalName()))
    			np.setManagedResourceClass(p.getManagedResourceClass());
    		nprivileges.add(np);
    	}
    	
    	return nprivileges;
    }

    
}
