/*
 * Holds a user's granted authorization: the role, account UUID, user name, local-user flag and an
 * expiry that the perpetual flag can waive. Access checks are handed to the role. hasExpired
 * starts the expiry clock on its first call when no date was set.
 */
package com.pelvemex.api.rest.vcommon.dto.rbac;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;
import com.pelvemex.rbac.model.Access;
import com.pelvemex.rbac.model.Authorization;
import com.pelvemex.rbac.model.Role;

import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public final class RestApiAuthorization extends PelvemexObject implements Authorization {

    /**
     * Name of the system property that overrides the default period; it is read again on every
     * call to getDefaultExpirationPeriodMs.
     */
    public static final String DEFAULT_EXPIRAY_PERIOD_KEY = 
    	"com.pelvemex.api.rest.vcommon.dto.rbac.session.expire.period.ms";

    /**
     * Equals 21,600,000 ms; used whenever the property is missing or is not a valid long.
     */
    private static long DEFAULT_EXPIRY_PERIOD_MS = (6 * 60 * 60 * 1000L);  // 6 hours

    
    private Uuid userAccountUuid;
    private String userName;
    private Role role;
    private boolean perpetual;
    private Date expiresOn;
    private boolean isLocalUser;

    public RestApiAuthorization() { }

    public RestApiAuthorization( Role r ) {
        this.role = r;
    }

    @XmlAttribute
    @Undocumented
    public String getTypeId() {
        return typeId;
    }

    @XmlElement
    public Uuid getUserAccountUuid() {
		return userAccountUuid;
	}

    @XmlElement
    public Role getRole() {
	   return role;
	}

    @Override
	@XmlAttribute
	public boolean isPerpetual() {
		return perpetual;
	}

    @XmlAttribute
    @Undocumented
    public boolean isLocalUser() {
		return isLocalUser;
	}

	public void setPerpetual(boolean perpetual) {
		this.perpetual = perpetual;
	}

	@XmlAttribute
	public Date getExpiresOn() {
		return expiresOn;
	}

	public void setExpiresOn(Date expiresOn) {
		this.expiresOn = expiresOn;
	}

	public void setUserAccountUuid(Uuid userAccountUuid) {
		this.userAccountUuid = userAccountUuid;
	}

	public void setRole(Role role) {
		this.role = role;
	}

	public void setLocalUser(boolean isLocalUser) {
		this.isLocalUser = isLocalUser;
	}
	
	public final String getUserName() {
		return userName;
	}

	public final void setUserName(String userName) {
		this.userName = userName;
	}

	public static long getDefaultExpirationPeriodMs() {
       String value = System.getProperty(DEFAULT_EXPIRAY_PERIOD_KEY);
       if ( value == null ) {
          return DEFAULT_EXPIRY_PERIOD_MS;
       }
       else {
          try {
             // A value such as "3600000" gives one hour, while text such as "1h" fails to parse
             // and falls back to the default. Zero or negative numbers are taken as given.
             return Long.parseLong(value);
          }
          catch( Exception ex ) {
             return DEFAULT_EXPIRY_PERIOD_MS;
          }
       }
	}
	
	@Override
	public final boolean hasExpired() {
	   // Perpetual authorizations never expire and leave a null expiry untouched.
	   boolean result = !perpetual;

	   if ( result ) {
	      if ( expiresOn != null ) {
	         long e = expiresOn.getTime();

	         // An expiry equal to the current millisecond already counts as expired.
	         if ( e <= System.currentTimeMillis() ) {
	            result = true;
	         }
	         else {
	            result = false;
	         }
	      }
	      else {
	         // With no date set, the first call sets the expiry to now plus the default period and
	         // reports not expired, so the period runs from this check rather than from creation.
	         expiresOn = new Date( System.currentTimeMillis() + 
	        		 getDefaultExpirationPeriodMs() );
	         result = false;
	      }
	   }
	   return result;
	}

	@Override
	public final boolean isAllowed(final Access ra) {
	   if ( ra != null && ra instanceof Access) {
	      // role must be set first; a null access is refused without asking the role.
	      return role.isAllowed(ra);
	   }
	   return false;
	}

    @Override
    public String toString()
    {
        // Leaves out userName and the local-user flag; the role's own toString supplies its part.
        return "RestApiAuthorization [expiresOn="
                + expiresOn
                + ", perpetual="
                + perpetual
                + ", role="
                + role
                + ", userAccountUuid=" + userAccountUuid + "]";
    }
	
}
