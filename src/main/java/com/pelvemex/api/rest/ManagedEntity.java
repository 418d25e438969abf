/*
 * Base class for REST entities that carry a Uuid, a local alias and a last-updated time, each
 * serialized through JAXB annotations. The nested EntityTypeCode enum pairs each short wire code
 * with a DTO class name, and getType maps a code string back to its constant.
 * DefaultManagedEntityFactory uses that class name to build an entity by reflection through its
 * Uuid constructor. getFactory lazily picks either a factory class named in a system property or
 * that default, and keeps it in a static field. Entities compare equal only when they share a
 * runtime class and a non-null Uuid.
 */
package com.pelvemex.api.rest;

import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.util.DateTimeAdapter;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.joda.time.DateTime;

/**
 * Base class that manages an entity of type {@link EntityTypeCode}
 */
public class ManagedEntity extends PelvemexObject
{	
	/**
	 * ENUM that captures the entity type for the Managed Object that follows
	 */
    @XmlEnum(String.class)
    public enum EntityTypeCode 
    {
    	/**
    	 * Each constant's first argument is the code returned by value() and must match its
    	 * XmlEnumValue, because getType looks constants up by value(); the second argument is the
    	 * class name that DefaultManagedEntityFactory.create loads.
    	 */
    	@XmlEnumValue("PLT")
    	PLATFORM ("PLT", "com.pelvemex.api.rest.v110.dto.domain.Appliance"),
    	@XmlEnumValue("DST")
    	DATA_STORE ("DST", "com.pelvemex.api.rest.v110.dto.domain.Datastore"),
    	@XmlEnumValue("VIM")
    	VIRTUAL_MACHINE ("VIM", "com.pelvemex.api.rest.v110.dto.domain.VirtualMachine"),
    	@XmlEnumValue("HYC")
    	HYPERVISOR_CONNECTION ("HYC", "com.pelvemex.api.rest.v110.dto.domain.Hypervisor"),
    	@XmlEnumValue("SST")
    	SNAPSHOT ("SST", "com.pelvemex.api.rest.v110.dto.domain.Snapshot"),
    	@XmlEnumValue("VDK")
    	VIRTUAL_DISK ("VDK", "com.pelvemex.api.rest.v110.dto.domain.VirtualDisk"),
    	@XmlEnumValue("TTC")
    	PELVEMEX_CENTER ("TTC", "com.pelvemex.api.rest.v110.dto.domain.PelvemexCenter"),
    	@XmlEnumValue("JOB")
    	JOB ("JOB", "com.pelvemex.api.rest.v110.dto.Task"),
    	@XmlEnumValue("LIC")
    	LICENSE("LIC", "com.pelvemex.api.rest.v110.dto.domain.License"),
    	@XmlEnumValue("TIN")
    	VMSTORE("TIN", "com.pelvemex.api.rest.v110.dto.domain.VmStore"),
        @XmlEnumValue("SVG")
        SERVICE_GROUP("SVG", "com.pelvemex.api.rest.v110.dto.domain.ServiceGroup"),
        @XmlEnumValue("QS")
        QUORUM_SERVER("QS", "com.pelvemex.api.rest.v310.dto.domain.QuorumServerInfo"),
        /**
         * An empty class name reaches Class.forName in create, which fails with
         * ClassNotFoundException, so create returns null for this type.
         */
        @XmlEnumValue("GDR")
    	GROUP_DISASTER_RECOVERY("GDR", ""),
        @XmlEnumValue("UAT")
        USER_ACCOUNT("UAT", "com.pelvemex.api.rest.v110.dto.UserAccount"),
        @XmlEnumValue("UAR")
        USER_ROLE("UAR", "com.pelvemex.api.rest.v110.dto.rbac.RestApiRole"),
        @XmlEnumValue("ART")
        ALERTS("ART", "com.pelvemex.api.rest.v110.dto.Alerts"),
        /**
         * From here to the end of the enum the class name is null. create passes it straight to
         * Class.forName, which throws NullPointerException, and none of create's catch blocks
         * handle that, so these types cannot be created through the default factory.
         */
        @XmlEnumValue("SSN")
        SESSION("SSN", null),
        @XmlEnumValue("RPT")
        REPORT("RPT", null),
        @XmlEnumValue("ASP")
        AUTO_SUPPORT("ASP", null),
        @XmlEnumValue("SRA")
        SRA("SRA", null),
        @XmlEnumValue("RPL")
        REPL_LINK("RPL", null),
           @XmlEnumValue("CFG")
           CLUSTER_CONFIG("CFG", null),
           @XmlEnumValue("UAGR")
           USER_AGREEMENT("UAGR", null),
           @XmlEnumValue("CIN")
           CINDER("CIN", null),
           @XmlEnumValue("PROF")
           PROFILER("PROF", null),
           @XmlEnumValue("ADMIN")
           ADMIN("ADMIN", null),
        @XmlEnumValue("VPT")
        VMSTORE_POOL("VPT", null),
        @XmlEnumValue("COMP")
        COMPUTE_RESOURCE("COMP", null),
           @XmlEnumValue("DOC")
           DOCKER("DOC", null),
        @XmlEnumValue("GENERIC_INTERFACE")
        @Undocumented
        GENERIC_INTERFACE("GENERIC_INTERFACE", null),
        @XmlEnumValue("FILE")
        @Undocumented
        FILE("FILE", null);
        
    	private String etCode;
    	private String className;
    	
    	private EntityTypeCode (String c, String cn) 
    	{
    		this.etCode = c;
    		this.className = cn;
    	}
    	
    	public String value()
    	{
    		return this.etCode;
    	}
    	
    	public String getClassName()
    	{
    		return this.className;
    	}
    	
    	/**
    	 * @param code string code for {@link EntityTypeCode}
    	 * @return The actual {@link EntityTypeCode} for code
    	 */
    	public static EntityTypeCode getType(final String code) 
    	{
    		// The lookup is exact and case-sensitive, so "vim" is rejected. A constant needs its
    		// own branch here to be accepted.
    		if (code != null)
    		{
        		// Every constant has a branch here and all codes are distinct, so branch order
        		// does not affect the result: "QS" returns QUORUM_SERVER, and "XYZ" falls through
        		// to the exception.
        		if (code.equals(VIRTUAL_MACHINE.value()))
        		{
        			return VIRTUAL_MACHINE;
        		}
        		else if (code.equals(VIRTUAL_DISK.value()))
        		{
        			return VIRTUAL_DISK;
        		}
        		else if (code.equals(HYPERVISOR_CONNECTION.value()))
        		{
        			return HYPERVISOR_CONNECTION;
        		}
        		else if (code.equals(DATA_STORE.value()))
        		{
        			return DATA_STORE;
        		}
        		else if (code.equals(PLATFORM.value()))
        		{
        			return PLATFORM;
        		}
        		else if (code.equals(JOB.value()))
        		{
        			return JOB;
        		}
        		else if (code.equals(LICENSE.value()))
        		{
        			return LICENSE;
        		}
        		else if(code.equals(USER_ACCOUNT.value()))
        		{
        			return USER_ACCOUNT;
        		}
        		else if(code.equals(USER_ROLE.value()))
        		{
        			return USER_ROLE;
        		}
        		else if(code.equals(ALERTS.value()))
        		{
        			return ALERTS;
        		}
                else if (code.equals(SERVICE_GROUP.value()))
                {
                    return SERVICE_GROUP;
                }
                else if (code.equals(QUORUM_SERVER.value()))
                {
                    return QUORUM_SERVER;
                }
                else if (code.equals(SRA.value()))
                {
                    return SRA;
                }
                else if (code.equals(REPL_LINK.value()))
                {
                    return REPL_LINK;
                }
                else if (code.equals(CLUSTER_CONFIG.value()))
                {
                    return CLUSTER_CONFIG;
                }
                else if (code.equals(SESSION.value()))
                    {
                        return SESSION;
                    } 
                else if (code.equals(SNAPSHOT.value()))
                {
                    return SNAPSHOT;
                }
        		else if(code.equals(VMSTORE.value()))
        		{
        			return VMSTORE;
        		}
        		else if(code.equals(PELVEMEX_CENTER.value()))
        		{
        			return PELVEMEX_CENTER;
        		}
        		else if(code.equals(REPORT.value()))
        		{
        			return REPORT;
        		}
        		else if(code.equals(AUTO_SUPPORT.value()))
        		{
        			return AUTO_SUPPORT;
        		}
        		else if(code.equals(GROUP_DISASTER_RECOVERY.value()))
        		   {
        		   return GROUP_DISASTER_RECOVERY;
        		   }
        		else if(code.equals(USER_AGREEMENT.value()))
        		{
        			return USER_AGREEMENT;
        		}
        		else if (code.equals(CINDER.value())) {
        			return CINDER;
                }
        		else if (code.equals(PROFILER.value())) {
        			return PROFILER;
        		}
        		else if (code.equals(ADMIN.value())) {
        		    return ADMIN;
        		}
        		else if (code.equals(VMSTORE_POOL.value())) {
        		    return VMSTORE_POOL;
        		}
        		else if (code.equals(COMPUTE_RESOURCE.value())) {
        		    return COMPUTE_RESOURCE;
        		}
        		else if (code.equals(DOCKER.value())) {
        			return DOCKER;
                }
                else if (code.equals(GENERIC_INTERFACE.value())) {
                    return GENERIC_INTERFACE;
                }
                else if (code.equals(FILE.value())) {
                    return FILE;
                }
        		else
        		{
        			throw new IllegalArgumentException("Unrecognized entity code type");
        		}
    		}
    		else
    		{
    			// Null codes and unknown codes both raise IllegalArgumentException; only the
    			// message tells them apart.
    			throw new IllegalArgumentException("Entity type code is null");
    		}
    	}
    	
    };

    /**
     * Default factory for {@link ManagedEntity}
     */
    public static class DefaultManagedEntityFactory implements ManagedEntityFactory
    {
        /**
         * This public no-argument constructor lets getFactory build the class by name through
         * Class.newInstance when the system property names it.
         */
        public DefaultManagedEntityFactory()
        {}
		/**
		 * 
		 * @param etc The requested entity type
		 * @param uuid The entity's Uuid
		 * @return ManagedEntity for EntityType etc and Uuid uuid
		 */
        @Override
        public ManagedEntity create(EntityTypeCode etc, Uuid uuid) 
        {
        	// Stays null when any caught reflection step fails, so callers receive null rather
        	// than an exception in those cases.
        	ManagedEntity result = null;
            try
            {
		       @SuppressWarnings("rawtypes")
			   Class[] params = new Class[1];
		       params[0] = Uuid.class;
			   @SuppressWarnings({"unchecked", "rawtypes"})
		       Class c = Class.forName(etc.getClassName());
		       @SuppressWarnings("unchecked")
			   Constructor<ManagedEntity> cns = c.getConstructor(params);
		       result = cns.newInstance(uuid);
            }
            catch (ClassNotFoundException e)
            {
            	e.printStackTrace();
            }
            catch (SecurityException e)
            {
            	e.printStackTrace();
            }
            catch (NoSuchMethodException e)
            {
            	e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
            	e.printStackTrace();
            }
            catch (InstantiationException e)
            {
            	e.printStackTrace();
            }
            catch (IllegalAccessException e)
            {
            	e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
            	// InvocationTargetException wraps whatever the entity constructor itself threw;
            	// like the other failures, it is only printed to standard error.
            	e.printStackTrace();
            }
			return result;
		}

		@Override
		public ManagedEntity create(String uuidStr)
		{
			return null;
		}

		@Override
		public void initialize(ManagedEntity me)
		{
			// Runs the entity's initialize again, although both ManagedEntity constructors already
			// call it once. Being nested in ManagedEntity gives this class access to the protected
			// method.
			me.initialize();
		}

		@Override
		public ManagedEntity create(Uuid uuid)
		{
			return null;
		}
    	
    }
    
    /**
     * Holds the singleton factory instance.
     */
    private static ManagedEntityFactory factory;

    /**
     * Names the system property that holds the fully qualified name of a ManagedEntityFactory
     * class to use instead of DefaultManagedEntityFactory.
     */
    private static final String DO_FACTORY_CLASS_NAME = "domain.object.factory.class.name";

    public static ManagedEntityFactory getFactory(){
        // Built on the first call and reused afterwards. If the named class fails to load or
        // instantiate, the exception is printed, factory stays null, this call returns null and
        // the next call tries again. A class that loads but does not implement
        // ManagedEntityFactory fails the cast with an uncaught ClassCastException.
        if(factory == null) {
            String factoryClassNameProperty = System.getProperty(DO_FACTORY_CLASS_NAME);
            if(factoryClassNameProperty!=null) {
                try {
                    final Class<?> factoryClass = Class.forName(factoryClassNameProperty);
                    // Class.newInstance needs an accessible no-argument constructor.
                    factory = (ManagedEntityFactory)factoryClass.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                factory = new DefaultManagedEntityFactory();
            }
        }
        return factory;
    }

    /**
     * Starts at the epoch (0 ms) rather than null, so calulateAndSetLastUpdateTime can compare
     * against it before any update, and any positive timestamp replaces it.
     */
    private DateTime lastUpdatedTime = new DateTime(0L);
    private Uuid uuid;
    private String localAlias;

    /**
     * Both constructors call the overridable initialize, so a subclass override runs before that
     * subclass's own field initializers.
     */
    public ManagedEntity() {
    	 this.initialize();
     }
    
    /**
     * The Uuid is assigned before initialize runs, so an initialize override can already read it.
     */
    protected ManagedEntity(Uuid u) {
       	 this.uuid = u;
       	 this.initialize();
    }
    
    /**
     * Only delegates to PelvemexObject. Subclasses can override this hook, and it runs from each
     * constructor and from DefaultManagedEntityFactory.initialize.
     */
    @Override
    protected void initialize()
    {
    	super.initialize();
    }

    @XmlAttribute
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    public final DateTime getLastUpdatedTime() {
        return this.lastUpdatedTime;
    }

    public void setLastUpdatedTime(DateTime l) {
        this.lastUpdatedTime = l;
    }

    @XmlAttribute
    public final String getLocalAlias() {
    	return this.localAlias;
    }
    
    public final void setLocalAlias(String alias) {
    	this.localAlias = alias;
    }
    
    @XmlElement
    public final Uuid getUuid() {
        return this.uuid;
    }

    public final void setUuid(Uuid u) {
        this.uuid = u;
    }

    /**
     * Tracks the last updated time to be used for stale data checks
     */
    protected void trackLastUpdate() {
    	// Sets the time to now without any check, unlike calulateAndSetLastUpdateTime, which never
    	// moves it backwards.
    	setLastUpdatedTime(new DateTime());
    }
    
    /**
     * Two entities are equal only when they have the same runtime class and equal non-null Uuids.
     * A subclass instance never equals a base-class instance with the same Uuid, and two distinct
     * entities whose Uuid is null are unequal.
     */
    @Override
    public boolean equals(Object o)
    {
        boolean result = false;
        if (o != null) {
        		if (o == this) {
        			result = true;
        		}
        		else if (o instanceof ManagedEntity) {
        			if (this.getClass().equals(o.getClass())) {
        				if (this.uuid != null && this.uuid.equals(((ManagedEntity) o).uuid)) {
        					result = true;
        				}
        			}
        		}
        	}
        
        return result;
    }
    
    @Override
    public int hashCode()
    {
    	// Consistent with equals, because equal entities share a non-null Uuid and therefore a
    	// hash. Changing the Uuid with setUuid while the entity sits in a hash-based collection
    	// changes its hash and can leave it unreachable there.
    	if (this.uuid != null) {
    		return this.uuid.hashCode();
    	} else {
    		return super.hashCode();
    	}
    }

	public void calulateAndSetLastUpdateTime(long newTimestampInMs) {
		// Keeps the later of the stored time and the given time: with the stored time at 1000 ms,
		// 900 or 1000 leaves it unchanged and 1500 sets it to 1500. The field is written directly,
		// so an overriding setLastUpdatedTime is not called.
		if (newTimestampInMs > lastUpdatedTime.getMillis()){
			lastUpdatedTime = new DateTime(newTimestampInMs);
		}
	}
}
