/*
 * Base class for REST entities identified by a Uuid, holding a local alias and a last-updated
 * timestamp. Equality and hashing depend on the exact class and the Uuid. The nested
 * EntityTypeCode enum maps three-letter codes to entity class names. getFactory supplies a
 * ManagedEntityFactory, either one named by a system property or the default, which builds those
 * classes by reflection through a public Uuid constructor. Both constructors go through
 * initialize, so subclasses share one setup path.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The base class for REST entities identified by a {@link com.pelvemex.api.rest.v110.dto.Uuid}.
 */
@XmlType
public class ManagedEntity extends PelvemexObject {

    /**
     * What kind of entity this is.
     */
    @XmlEnum(String.class)
    public static enum EntityTypeCode {
        /**
         * Each constant pairs the code used in XML with the fully qualified class the default
         * factory builds. The class name is only resolved at run time, so it must match an
         * existing class.
         */
        @XmlEnumValue("PLT") PLATFORM("PLT", "com.pelvemex.api.rest.v110.dto.domain.Appliance"),
        @XmlEnumValue("DST") DATA_STORE("DST", "com.pelvemex.api.rest.v110.dto.domain.Datastore"),
        @XmlEnumValue("VIM") VIRTUAL_MACHINE("VIM", "com.pelvemex.api.rest.v110.dto.domain.VirtualMachine"),
        @XmlEnumValue("HYC") HYPERVISOR_CONNECTION("HYC", "com.pelvemex.api.rest.v110.dto.domain.Hypervisor"),
        @XmlEnumValue("SST") SNAPSHOT("SST", "com.pelvemex.api.rest.v110.dto.domain.Snapshot"),
        @XmlEnumValue("VDK") VIRTUAL_DISK("VDK", "com.pelvemex.api.rest.v110.dto.domain.VirtualDisk"),
        @XmlEnumValue("TTC") PELVEMEX_CENTER("TTC", "com.pelvemex.api.rest.v110.dto.domain.PelvemexCenter"),
        @XmlEnumValue("JOB") JOB("JOB", "com.pelvemex.api.rest.v110.dto.Task"),
        @XmlEnumValue("LIC") LICENSE("LIC", "com.pelvemex.api.rest.v110.dto.domain.License"),
        @XmlEnumValue("TIN") VMSTORE("TIN", "com.pelvemex.api.rest.v110.dto.domain.VmStore"),
        @XmlEnumValue("SVG") SERVICE_GROUP("SVG", "com.pelvemex.api.rest.v110.dto.domain.ServiceGroup"),
        @XmlEnumValue("UAT") USER_ACCOUNT("UAT", "com.pelvemex.api.rest.v110.dto.UserAccount"),
        @XmlEnumValue("UAR") USER_ROLE("UAR", "com.pelvemex.api.rest.v110.dto.rbac.RestApiRole"),
        @XmlEnumValue("ART") ALERTS("ART", "com.pelvemex.api.rest.v110.dto.Alerts"),

        /**
         * These codes have no class, so DefaultManagedEntityFactory.create returns null for them
         * instead of building an entity.
         */
        @XmlEnumValue("SSN") SESSION("SSN", null),
        @XmlEnumValue("RPT") REPORT("RPT", null),
        @XmlEnumValue("ASP") AUTO_SUPPORT("ASP", null),
        @XmlEnumValue("SRA") SRA("SRA", null),
        @XmlEnumValue("RPL") REPL_LINK("RPL", null);

        private String etCode;
        private String className;

        private EntityTypeCode(String c, String cn) {
            this.etCode = c;
            this.className = cn;
        }

        /**
         * Returns the short code used both in XML and by getType.
         */
        public String value() {
            return etCode;
        }

        public String getClassName() {
            return this.className;
        }

        /**
         * Comparison is exact and case-sensitive, so "VIM" gives VIRTUAL_MACHINE and "vim" is
         * rejected. A constant with no branch here cannot be looked up by its code.
         */
        public static EntityTypeCode getType(String code) {
            if (code != null) {
                if (code.equals(VIRTUAL_MACHINE.value())) {
                    return VIRTUAL_MACHINE;
                }
                if (code.equals(VIRTUAL_DISK.value())) {
                    return VIRTUAL_DISK;
                }
                if (code.equals(HYPERVISOR_CONNECTION.value())) {
                    return HYPERVISOR_CONNECTION;
                }
                if (code.equals(DATA_STORE.value())) {
                    return DATA_STORE;
                }
                if (code.equals(PLATFORM.value())) {
                    return PLATFORM;
                }
                if (code.equals(JOB.value())) {
                    return JOB;
                }
                if (code.equals(LICENSE.value())) {
                    return LICENSE;
                }
                if (code.equals(USER_ACCOUNT.value())) {
                    return USER_ACCOUNT;
                }
                if (code.equals(SNAPSHOT.value())) {
                    return SNAPSHOT;
                }
                if (code.equals(VMSTORE.value())) {
                    return VMSTORE;
                }
                if (code.equals(SERVICE_GROUP.value())) {
                    return SERVICE_GROUP;
                }
                if (code.equals(USER_ROLE.value())) {
                    return USER_ROLE;
                }
                if (code.equals(ALERTS.value())) {
                    return ALERTS;
                }
                if (code.equals(PELVEMEX_CENTER.value())) {
                    return PELVEMEX_CENTER;
                }
                if (code.equals(SESSION.value())) {
                    return SESSION;
                }
                if (code.equals(REPORT.value())) {
                    return REPORT;
                }
                if (code.equals(AUTO_SUPPORT.value())) {
                    return AUTO_SUPPORT;
                }
                if (code.equals(SRA.value())) {
                    return SRA;
                }
                if (code.equals(REPL_LINK.value())) {
                    return REPL_LINK;
                }

                // A non-null code that matches no branch, such as "XYZ", ends here.
                throw new IllegalArgumentException("Unrecognized entity code type");
            } else {
                throw new IllegalArgumentException("Entity type code is null");
            }
        }
    }

    /**
     * Name of the system property that can replace the default factory class.
     */
    private static final String DO_FACTORY_CLASS_NAME = "domain.object.factory.class.name";

    /**
     * Created on the first getFactory call and shared by every later caller.
     */
    private static ManagedEntityFactory factory = null;

    public static ManagedEntityFactory getFactory() {
        if (factory == null) {
            // A class named by the property needs a public no-argument constructor. If loading or
            // instantiating it fails, the trace is printed, factory stays null and null is
            // returned, and the next call tries again.
            String factoryClassNameProperty = System.getProperty(DO_FACTORY_CLASS_NAME);
            if (factoryClassNameProperty != null) {
                try {
                    factory = (ManagedEntityFactory)Class.forName(factoryClassNameProperty).newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                // With no property set, the reflection-based default below is used.
                factory = new DefaultManagedEntityFactory();
            }
        }
        return factory;
    }

    /**
     * Only the type-code variant builds anything; the String and Uuid variants always return null.
     */
    public static class DefaultManagedEntityFactory implements ManagedEntityFactory {
        @Override
        public ManagedEntity create(String uuid) {
            return null;
        }

        @Override
        public ManagedEntity create(Uuid uuid) {
            return null;
        }

        @Override
        public ManagedEntity create(EntityTypeCode etc, Uuid uuid) {
            ManagedEntity result = null;
            try {
                @SuppressWarnings("rawtypes")
                Class[] params = new Class[1];
                params[0] = Uuid.class;
                // Type codes with no class give null without any reflection.
                if (etc.getClassName() == null) {
                    return null;
                }
                Class c = Class.forName(etc.getClassName());
                @SuppressWarnings("unchecked")
                Constructor cns = c.getConstructor(params);
                result = (ManagedEntity)cns.newInstance(uuid);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        public void initialize(ManagedEntity me) {
            // Calls the entity's overridable initialize, which this nested class can reach because
            // it shares the enclosing class's access.
            me.initialize();
        }
    }

    /**
     * UUID.
     */
    private Uuid uuid;

    /**
     * Local Alias.
     */
    private String localAlias;

    /**
     * Milliseconds since the epoch, and 0 until set.
     */
    private long lastUpdatedTime;

    /**
     * The default constructor.
     */
    public ManagedEntity() {
        // initialize is overridable and runs here, before any subclass field initializers. An
        // override must not depend on subclass fields being set.
        initialize();
    }

    /**
     * The constructor which takes in a {@link com.pelvemex.api.rest.v110.dto.Uuid}.
     *
     * @param u The {@link com.pelvemex.api.rest.v110.dto.Uuid}
     */
    protected ManagedEntity(Uuid u) {
        // The Uuid is assigned before initialize, so an overriding initialize can already read it.
        uuid = u;
        initialize();
    }

    /**
     * For all common initialization of default constructor and any other constructors.
     */
    @Override
    protected void initialize() {
        // ManagedEntity adds no setup of its own. An override that skips super.initialize also
        // skips the superclass setup.
        super.initialize();
    }

    /**
     * The time the entity was last updated.
     *
     * @return The time the entity was last updated, in epoch time.
     */
    @XmlAttribute
    public final long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    /**
     * The last updated time as a {@link Date}.
     *
     * @return The time the entity was last updated, in Date format.
     */
    @XmlAttribute
    public final Date getLastUpdatedDate() {
        // A new Date is built from the stored milliseconds on each call, and an unset time of 0
        // gives the epoch start.
        return new Date(lastUpdatedTime);
    }

    /**
     * The Local Alias.
     *
     * @return The Local Alias.
     */
    @XmlAttribute
    public final String getLocalAlias() {
        return localAlias;
    }

    /**
     * To set the local alias
     *
     * @param alias The Local Alias.
     */
    public final void setLocalAlias(String alias) {
        localAlias = alias;
    }

    /**
     * To set the last updated time.
     *
     * @param l The last updated time in epoch time.
     */
    public void setLastUpdatedTime(long l) {
        lastUpdatedTime = l;
    }

    /**
     * The {@link com.pelvemex.api.rest.v110.dto.Uuid} identifying the entity.
     *
     * @return The {@link com.pelvemex.api.rest.v110.dto.Uuid}.
     */
    @XmlElement
    public final Uuid getUuid() {
        return uuid;
    }

    /**
     * Sets the {@link com.pelvemex.api.rest.v110.dto.Uuid} of the entity.
     *
     * @param u The {@link com.pelvemex.api.rest.v110.dto.Uuid}
     */
    public final void setUuid(Uuid u) {
        uuid = u;
    }

    protected void trackLastUpdate() {
        // Unlike calulateAndSetLastUpdateTime, this always overwrites the timestamp, and it goes
        // through the overridable setter.
        setLastUpdatedTime(System.currentTimeMillis());
    }

    /**
     * Two entities are considered equal if their {@link com.pelvemex.api.rest.v110.dto.Uuid} are equal.
     *
     * @param o The other entity.
     *
     * @return If they are equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (o != null) {
            if (o == this) {
                // Requiring the same class, not instanceof alone, stops a subclass from equaling
                // its parent that has the same Uuid, which keeps equals symmetric. An entity with
                // a null Uuid equals only itself.
                result = true;
            } else if (o instanceof ManagedEntity && getClass().equals(o.getClass())) {
                // Two entities are considered equal if they represent the same entity, which means ...
                // they are the same class and have the same Id
                if (uuid != null && uuid.equals((((ManagedEntity)o).uuid))) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Return the hashCode
     *
     * @return The hashCode.
     */
    @Override
    public int hashCode() {
        // Matches equals: equal entities share a non-null Uuid and so share its hash. Without a
        // Uuid the superclass hash is used.
        if (uuid != null) {
            // Returning the {@link com.pelvemex.api.rest.v110.dto.Uuid}'s hashCode
            return uuid.hashCode();
        }

        return super.hashCode();
    }

    /**
     * Calculate new last updated time
     */
    public void calulateAndSetLastUpdateTime(long newTimestampInMs) {
        // Keeps the timestamp from moving backward. With 100 stored, 50 is ignored and 150
        // replaces it; an equal value changes nothing.
        if (newTimestampInMs > lastUpdatedTime) {
            lastUpdatedTime = newTimestampInMs;
        }
    }
}
