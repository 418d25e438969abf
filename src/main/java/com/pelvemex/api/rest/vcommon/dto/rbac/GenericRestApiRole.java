/*
 * Represents a named role whose access decision combines a deny list of restricted accesses with
 * granted privileges, and also carries external group names and forbidden API client names.
 * isAllowed checks the deny list first and then asks each privilege in turn. The privilege,
 * restricted-access and forbidden-client lists are transient, so the Gson text from toString omits
 * them. The XML view publishes privileges and restricted accesses through getters that strip flex
 * resources via RbacResourceScanUtil. Lists that the no-argument constructor leaves null are read
 * back as empty by the getters, except by getForbiddenAPIClients.
 */
package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.google.gson.Gson;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v310.dto.domain.beans.rbac.prv.FullResMgmtPrivilege;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Privilege;
import com.pelvemex.rbac.model.Role;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

@XmlRootElement
public class GenericRestApiRole extends ManagedEntity implements Role {

    private String roleName;

    private transient List<Privilege> privileges;


    private List<String> externalGroups;


    private transient List<Access> restrictedAccesses;


    private transient List<String> forbiddenAPIClients;

    public GenericRestApiRole() {
    }

    public GenericRestApiRole(String uuid) {
        super(new Uuid(uuid, EntityTypeCode.USER_ROLE));
    }

    @Override
    public String getId() {
		if(this.getUuid()!=null)
			return this.getUuid().getUuid();
		return null;
	}

    public GenericRestApiRole(String name, 
                              Collection<? extends Privilege> prvs) {
       // isBlank rejects null, empty and whitespace-only names; setRoleName does not repeat this
       // check.
       if ( StringUtils.isBlank(name) ) {
          throw new IllegalArgumentException(
        		  "Need valid role name, argument is null or empty.");
       }
       
       this.roleName = name;
       
       // All three lists start empty rather than null, even when prvs is null.
       this.privileges = new ArrayList<Privilege>();
       this.restrictedAccesses = new ArrayList<Access>();
       this.forbiddenAPIClients = new ArrayList<String>();
       
       if( prvs != null ) {
          this.privileges.addAll((Collection<? extends Privilege>) prvs);
       }
       
    }


    public GenericRestApiRole(String name, 
                              Collection<? extends Privilege> prvs,
                              Collection<? extends Access> restrictedAccess) {
       if ( StringUtils.isBlank(name) ) {
          throw new IllegalArgumentException(
        		  "Need valid role name, argument is null or empty.");
       }
       
       this.roleName = name;
       
       this.privileges = new ArrayList<Privilege>();
       this.restrictedAccesses = new ArrayList<Access>();
       this.forbiddenAPIClients = new ArrayList<String>();
       
       if( prvs != null ) {
          this.privileges.addAll((Collection<? extends Privilege>) prvs);
       }
       if( restrictedAccess != null ) {
          this.restrictedAccesses.addAll((Collection<? extends Access>) restrictedAccess);
       }
       
    }

    @Override
    public final boolean isAllowed(final Access ra) {
	   boolean result = false;

       // The deny list wins. ArrayList.contains calls ra.equals on each restricted entry, and
       // RestApiAccess.equals matches when ra's URI contains the entry's URI. So an entry for
       // /rest/appliance with the same class and methods also blocks /rest/appliance/default. A
       // null request skips this check.
       if (ra != null && this.getRestrictedAccesses().contains(ra)) {
    	   return false;
       }

       // The first privilege that allows the access grants it; with no non-null privileges the
       // result stays false.
       for(Privilege p: this.getPrivileges()) {
	      if ( p != null && p.isAllowed(ra) ) {
	            result = true;
                break;
          }
       }
	   return result;
	}

    @XmlAttribute
    @Undocumented
    public String getTypeId() {
        return typeId;
    }

    @Override
    @XmlAttribute
    public String getRoleName() {
        return roleName;
    }

    @XmlElement(name = "privileges", type = RestApiPrivilege.class)
    public Collection<Privilege> getPrivilegesExternal()
    {
		Collection<Privilege> nprivileges = null;
    	// Null privileges give null, not an empty list; otherwise a new collection with flex
    	// resources stripped is returned, so edits to it do not reach this role.
    	if(privileges==null)
    		return nprivileges;
    	
    	return RbacResourceScanUtil.getPrivilegesWithoutFlex(privileges);
    }    
    
    
    @Override
	@XmlTransient
	public Collection<Privilege> getPrivileges() {
	   // Otherwise returns the live list, so callers' changes reach the role; the empty list
	   // returned here is immutable.
	   if (this.privileges == null) return Collections.emptyList();
       return privileges;
	}
    
	public void addPrivilege(Privilege p) {
		if(p!=null && this.privileges==null) this.privileges = new ArrayList<Privilege>();
		if(p!=null) this.privileges.add(p);
	}
	
	/**
	 * Only the first privilege managing exactly this class is removed; resource must be non-null
	 * whenever any privilege exists, since equals is called on it.
	 */
	public void removePrivilege(Class<? extends Resource> resource) {
		
		Privilege targetPrivilege = null;
		for (Privilege p: getPrivileges()) {
	        if (resource.equals(p.getManagedResourceClass())) {
	        	targetPrivilege = p;
	        	break;
	        }
	    }
		
		if( targetPrivilege != null) this.privileges.remove(targetPrivilege);
	}
	
	
	@Override
	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * Copies the argument, so later changes to it are not seen; a null argument throws
	 * NullPointerException from addAll.
	 */
	public void setPrivileges(Collection<Privilege> privileges) {
		this.privileges = new ArrayList<Privilege>();
		this.privileges.addAll(privileges);
	}

    @XmlElement(name = "restrictedAccesses", type = RestApiAccess.class)
    public Collection<Access> getRestrictedAccessesExternal()
    {
    	// Returns null when no deny list exists; otherwise null entries, entries that are not
    	// RestApiAccess and flex entries are dropped.
    	return RbacResourceScanUtil.filterFlexAccesses(restrictedAccesses);
    }    

    @XmlTransient
	@Override
	public Collection<Access> getRestrictedAccesses() {
	   if (this.restrictedAccesses == null) return Collections.emptyList();
	   return this.restrictedAccesses;
	}
	
    public void setRestrictedAccesses(Collection<Access> restrictions) {
    	this.restrictedAccesses = new ArrayList<Access>();
    	this.restrictedAccesses.addAll(restrictions);
	}

	@Override
	public void setExternalGroups(Collection<String> externalGroups) {
		this.externalGroups = new ArrayList<String>();
		this.externalGroups.addAll(externalGroups);
	}

    @XmlElement(name = "externalGroups", type = String.class)
    @Override
	public Collection<String> getExternalGroups() {
	    if (this.externalGroups == null) return Collections.emptyList();
		return this.externalGroups;
	}

	@Override
	 @XmlTransient
	public List<String> getForbiddenAPIClients() {
		// May be null when neither a list-taking constructor, the setter nor
		// addForbiddenAPIClients has run.
		return forbiddenAPIClients;
	}

	public void setForbiddenAPIClients(List<String> forbiddenAPIClients) {
		// Stores the caller's list itself, unlike the other setters, so later changes on either
		// side are shared.
		this.forbiddenAPIClients = forbiddenAPIClients;
	}

	public void addForbiddenAPIClients(String forbiddenAPIClient) {
		if(forbiddenAPIClients==null) forbiddenAPIClients = new ArrayList<String>();
		forbiddenAPIClients.add(forbiddenAPIClient);
	}

	@Override
    public boolean equals(Object role) {
	   if (role == null) { return false; }
	   if (role == this) { return true; }
	   if ( !(role instanceof GenericRestApiRole )) { return false; }

	   GenericRestApiRole rhs = (GenericRestApiRole)role;
	   
	   // The UUID, restricted accesses and forbidden clients play no part. Since the getters turn
	   // null into an empty list, a role with null privileges equals one with an empty list.
	   return new EqualsBuilder().append(this.getRoleName(), rhs.getRoleName())
			                     .append(this.getPrivileges(), rhs.getPrivileges())
			                     .append(this.getExternalGroups(), rhs.getExternalGroups())
			                     .isEquals();
	}

    @Override
    public int hashCode() {
	   // Built from the same three values as equals, so equal roles hash alike.
	   return new HashCodeBuilder().append(this.getRoleName())
			                       .append(this.getPrivileges())
			                       .append(this.getExternalGroups())
			                       .toHashCode();
    }

    /**
     * Check if the role contains a FullMgmt privilege for a particular resource
     * 
     * @param whichResource The full management resource you are checking for
     * @return True if the role contains a full management privilege for the input resource, false otherwise
     */
    public boolean hasFullResMgmtPrivilege(Class<? extends Resource> whichResource) {
       boolean result = false;
       
       FullResMgmtPrivilege<? extends ResourceContext> fullPrivilege = 
          FullResMgmtPrivilege.getInstance(whichResource);
       
       // Reads the field directly, so a null list means false; the match relies on Privilege
       // equals against the instance from getInstance.
       if ( (!CollectionUtils.isEmpty(this.privileges)) && 
    		this.privileges.contains(fullPrivilege) ) {
          result = true;
       }
       return result;
    }

   @Override
   public String toString()
   {
       // Gson leaves out transient fields, so privileges, restricted accesses and forbidden
       // clients are missing from this text.
       return new Gson().toJson(this);
   }

   @Override
   public void setId(String id) {
	   this.setUuid(new Uuid(id, EntityTypeCode.USER_ROLE));
	}
}
