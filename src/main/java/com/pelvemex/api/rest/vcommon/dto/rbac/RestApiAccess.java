/*
 * Describes one REST access as a resource class name, a set of HTTP method names and an optional
 * request URI, built from an incoming servlet request or from a resource and a method.
 * isEquivalent tests a requested access against this one by class and method, with an extra gate
 * for unpublished APIs. equals also compares URIs, and GenericRestApiRole's deny-list lookup
 * relies on it. The no-argument constructor leaves the method set null, so setHttpMethodNames must
 * fill it before addHttpMethod is called.
 */
package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.UnpublishedApi;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.ResourceScan;
import com.pelvemex.api.rest.v110.dto.domain.beans.rbac.prv.UnpublishedApiAccessPrivilege;
import com.pelvemex.api.rest.v300.resource.ApplianceResource;
import com.pelvemex.api.rest.v300.resource.UserAccountResource;
import com.pelvemex.api.rest.v300.resource.flex.FlexApplianceResource;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

@XmlType
@Undocumented
public class RestApiAccess extends PelvemexObject implements Access {
    protected static Logger logger = Logger.getLogger("api");

    protected String resourceClassName;
    protected Set<String> httpMethodNames;
    protected String requestUri;


    protected static Class<? extends ResourceContext> extractResourceClassName(final String requestUri) {
       // Maps a URI to the resource class that serves it; a null result makes the request
       // constructor throw.
       return ResourceScan.findResource(requestUri);
    }

    public RestApiAccess() {
    }

    @XmlAttribute
    @Undocumented

    public String getTypeId() {
        return typeId;
    }

    public RestApiAccess(HttpServletRequest httpReq) {
       // Goes through the class constructor, so a URI with no resource, or a method such as HEAD,
       // throws IllegalArgumentException. The URI is stored only after those checks pass.
       this(extractResourceClassName(httpReq.getRequestURI()),
                                     httpReq.getMethod());
       this.requestUri = httpReq.getRequestURI();
    }

    public RestApiAccess( ResourceContext r, String hm ) {
       if ( r == null ) {
          throw new IllegalArgumentException("Invalid resource");
       }
       
       if ( !isValidMethodName(hm) ) {
          throw new IllegalArgumentException("Invalid HTTP method");
       }
       // Stores the fully qualified name of the instance's class, the form isEquivalent and
       // isRestrictedResource compare against.
       initialize(r.getClass().getName(), hm);
    }

    public RestApiAccess( Class<? extends ResourceContext> r, String hm ) {
       if ( r == null ) {
          throw new IllegalArgumentException("Invalid resource");
       }
       
       if ( !isValidMethodName(hm) ) {
          throw new IllegalArgumentException("Invalid HTTP method");
       }
       initialize(r.getName(), hm);
    }

    public boolean isRestrictedResource(String resourceClassName) {
		if (UserAccountResource.class.getName().equals(resourceClassName)
				|| ApplianceResource.class.getName().equals(resourceClassName)
				|| FlexApplianceResource.class.getName().equals(resourceClassName)) {
			return true;
		}
    	return false;
    }
    
    public boolean isAllowedOnRestrictedResource(Privilege owningPrivilege, String uri, String resourceClassName) {
    	// Returns true for any URI containing the password reset path, and for any other non-null
    	// URI unless it contains the external RBAC config path. For example, "/rest/appliance"
    	// gives true, while "/rest/appliance/default/rbacExternalConfig" or a null URI gives
    	// false.
    	if (uri != null && uri.contains("userAccount/resetPassword")) {
    		return true;
    	}
		if (uri != null && !uri.contains("appliance/default/rbacExternalConfig")) {
			return true;
		}
		return false;
    }
    
    @Override
    public boolean isEquivalent(final Privilege owningPrivilege, final Access accessRequested) {
	    boolean result = false;
	    
	    if ( accessRequested != null && accessRequested instanceof RestApiAccess) {
	       try {
	    	  RestApiAccess requestedRestApiAccess = (RestApiAccess)accessRequested;
	    	  
	    		  // Matching needs the same class name and a non-empty requested method set; the
	    		  // request URI is used only for the unpublished check.
	    		  if ( requestedRestApiAccess.resourceClassName != null &&
			              requestedRestApiAccess.resourceClassName.equals(this.resourceClassName) && 
			              !requestedRestApiAccess.httpMethodNames.isEmpty() ) {
			    	 // The first requested method found in this set decides the result; with
			    	 // several methods, HashSet iteration order picks which one that is.
			    	 for (String methodName: requestedRestApiAccess.httpMethodNames) {
			    		if (this.httpMethodNames.contains(methodName)) {
			    			// An unpublished API call is allowed only when the owning privilege is
			    			// an UnpublishedApiAccessPrivilege; any other shared method returns
			    			// true at once.
			    			if (UnpublishedApi.isUnpublishedApi(methodName, requestedRestApiAccess.requestUri)) {
			    				if (owningPrivilege instanceof UnpublishedApiAccessPrivilege) {
			    					return true;
			    				} else {
			    					return false;
			    				}
			    			}
			    			return true;
			    		}
			    	 }
			      }
	       }
           catch (ClassCastException cce) {
        	  logger.error( "Non-supported access request type, expected RestApiAccess; got " + cce );
           }
	    }
	    return result;
	}

    protected void initialize(String resourceName, String methodName) {
       this.httpMethodNames = new HashSet<String>();
       this.resourceClassName = resourceName; 
       this.httpMethodNames.add(methodName);
    }

    public void addHttpMethod(String hm) {
       // Blank names are ignored, but other names are not checked against the four accepted
       // methods.
       if ( !(StringUtils.isBlank(hm)) ) {
          this.httpMethodNames.add(hm);
       }
    }

    public static RestApiAccess createReadOnlyAccess(ResourceContext r) {
       return new RestApiAccess(r, "GET");
    }
    
    private static boolean isValidMethodName( String mn ) {
	   boolean result = false;
	   
	   // Exact, case-sensitive match, so "get" or "PATCH" is rejected.
	   if ( !StringUtils.isBlank(mn) &&
			( mn.equals("DELETE") || mn.equals("GET") || 
			  mn.equals("POST")   || mn.equals("PUT")    ) ) {
	      result = true;
	   }
	   
	   return result;
	}

   @Override
   @XmlAttribute
   public String getRequestUri() {
       return requestUri;
   }

    @XmlAttribute
    public String getResourceClassName() {
	   return resourceClassName;
	}

    @XmlElement(name = "httpMethodNames")
    public Collection<String> getHttpMethodNames() {
	   // Returns the live set, so changes made by the caller alter this access.
	   return httpMethodNames;
	}
	
	public void setHttpMethodNames(List<String> httpMethodNames) {
		// Duplicates in the list collapse into one entry; a null list throws NullPointerException.
		this.httpMethodNames = new HashSet<String>();
		this.httpMethodNames.addAll(httpMethodNames);
	}
	
    public void setResourceClassName(String resourceClassName) {
		this.resourceClassName = resourceClassName;
	}

   public void setRequestUri(String requestUri)

   {
       this.requestUri = requestUri;
   }


	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((httpMethodNames == null) ? 0 : httpMethodNames.hashCode());
		result = prime * result + ((requestUri == null) ? 0 : requestUri.hashCode());
		result = prime * result
				+ ((resourceClassName == null) ? 0 : resourceClassName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RestApiAccess other = (RestApiAccess) obj;
		if (httpMethodNames == null) {
			if (other.httpMethodNames != null)
				return false;
		} else if (!httpMethodNames.equals(other.httpMethodNames))
			return false;
		// URIs match by containment. An access with "/rest/appliance/default" equals one with
		// "/rest/appliance" when classes and method sets are equal, but not the other way round. A
		// null URI only equals a null URI.
		if (requestUri == null) {
			if (other.requestUri != null)
				return false;
		}  else if (other.requestUri == null || !requestUri.contains(other.requestUri))
			return false;
		if (resourceClassName == null) {
			if (other.resourceClassName != null)
				return false;
		} else if (!resourceClassName.equals(other.resourceClassName))
			return false;
		return true;
	}




}
