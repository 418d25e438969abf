/*
 * Maps each system setting to its dotted configuration key string, which toString returns in place
 * of the constant name. isPasswordKey accepts either a constant or a raw key string and reports
 * whether it is one of the three secret-valued keys, which lets display code such as
 * SystemConfigValue.toDisplayValue hide those values.
 */
package com.pelvemex.db;

public enum SystemConfigKey {
    UNIT_TEST("test.used_for_unit_tests"),// ONLY USED FOR UNIT TESTS; DO NOT CHANGE THIS STRING

    PRIMARY_DNS("platform.net.dns.primary") ,
    SECONDARY_DNS("platform.net.dns.secondary"),

    TIME_TIMEZONE("platform.time.timezone"),
    TIME_USE_NTP("platform.time.useNtp"),
    /**
     * The bracketed index is part of the key string itself, so the two NTP servers are separate
     * keys.
     */
    TIME_NTP_SERVER_1("platform.time.ntpServer[1]"),
    TIME_NTP_SERVER_2("platform.time.ntpServer[2]"),

    PHONE_HOME_OPT_IN("support.phoneHome.optIn"),
    PHONE_HOME_CONTACT_NAME("support.phoneHome.contact.name"),
    PHONE_HOME_CONTACT_EMAIL("support.phoneHome.contact.email"),
    PHONE_HOME_CONTACT_PHONE("support.phoneHome.contact.phone"),
    PHONE_HOME_CONTACT_LOCATION("support.phoneHome.contact.location"),
    PHONE_HOME_PROXY_HOST("support.phoneHome.proxy.host"),
    PHONE_HOME_PROXY_PORT("support.phoneHome.proxy.port"),
    PHONE_HOME_PROXY_USERNAME("support.phoneHome.proxy.username"),
    /**
     * One of the three keys that isPasswordKey treats as secret, along with the SMTP and IPMI
     * passwords.
     */
    PHONE_HOME_PROXY_PASSWORD("support.phoneHome.proxy.password"),

    OOB_COMPLETED("oob.completed"),

    DATASTORE_USE_JUMBO_FRAME("platform.net.useJumboFrame"),
    DATASTORE_ADMIN_HOSTNAME("platform.net.admin.hostname"),
    DATASTORE_ADMIN_IP("platform.net.admin.ip"),
    DATASTORE_ADMIN_NETMASK("platform.net.admin.netmask"),
    DATASTORE_ADMIN_GATEWAY("platform.net.admin.gateway"),

    DATASTORE_ADMIN_VLANID("platform.net.admin.vlanId"),

    DATASTORE_CONSOLE_EULA_ACCEPTED("platform.console.eula.accepted"),
    DATASTORE_CONSOLE_OOB_COMPLETED("platform.console.oob.completed"),

    DATASTORE_LACP_ENABLED_ADMIN("platform.net.lacpEnabled.admin"),
    DATASTORE_LACP_ENABLED_DATA("platform.net.lacpEnabled.data"),
    DATASTORE_LACP_ENABLED_REPL("platform.net.lacpEnabled.repl"),

    
    DATASTORE_IPMI_ENABLED("platform.net.ipmi.enabled"),
    DATASTORE_IPMI_USERNAME("platform.net.ipmi.username"),
    DATASTORE_IPMI_PASSWORD("platform.net.ipmi.password"),
    DATASTORE_IPMI_IPA("platform.net.ipmi.ipA"),
    DATASTORE_IPMI_IPB("platform.net.ipmi.ipB"),
    DATASTORE_IPMI_NETMASK("platform.net.ipmi.netmask"),
    DATASTORE_IPMI_GATEWAY("platform.net.ipmi.gateway"),
    DATASTORE_IPMI_VLANID("platform.net.ipmi.vlanId"),
    
    
    ALERTS_EMAIL_TO("alerts.email.to"),

    ALERTS_EMAIL_FROM("alerts.email.from"),
    ALERTS_EMAIL_SMTP_HOST("alerts.email.smtp.host"),

    ALERTS_EMAIL_SMTP_SSL("alerts.email.smtp.ssl"),
    ALERTS_EMAIL_SMTP_TLS("alerts.email.smtp.tls"),
    ALERTS_EMAIL_SMTP_PORT("alerts.email.smtp.port"),
    ALERTS_EMAIL_SMTP_SSL_PORT("alerts.email.smtp.ssl.port"),
    ALERTS_EMAIL_SMTP_USE_AUTH("alerts.email.smtp.useAuthentication"),
    ALERTS_EMAIL_SMTP_USERNAME("alerts.email.smtp.username"),
    ALERTS_EMAIL_SMTP_PASSWORD("alerts.email.smtp.password"),
    ALERTS_EMAIL_NOTICE_LEVEL("alerts.email.smtp.emailNoticeLevel"),

    DATABASE_TABLE_VM_DELTED_MIGRATED("database.table.vmDeleted.migrated"),
    //Following keys are used in Sync Replication Local Server.
    REPLICATION_LOCAL_SERVER_PORT("replication.local.server.port"),
    SYNC_REPL_LOCAL_SERVER_PORT("syncrepl.local.server.port");

    /**
     * The dotted key string each constant is built with; toString and isPasswordKey read it.
     */
    String s;

    SystemConfigKey(String s) {
        this.s = s;
    }

    /**
     * Returns the key string, so PRIMARY_DNS prints as platform.net.dns.primary. Enum.valueOf and
     * name() still use the constant names, so valueOf("platform.net.dns.primary") throws.
     */
    @Override
    public String toString() {
        return s;
    }

    /**
     * Compares by key string through the String overload; a null key throws NullPointerException
     * when toString is called on it.
     */
    public static boolean isPasswordKey(SystemConfigKey key) {
        return isPasswordKey(key.toString());
    }

    /**
     * Matches case-sensitively against exactly three keys: the SMTP, phone-home proxy and IPMI
     * passwords. A null key throws NullPointerException because equals is called on it.
     */
    public static boolean isPasswordKey(String key) {
        return key.equals(ALERTS_EMAIL_SMTP_PASSWORD.toString()) ||
                key.equals(PHONE_HOME_PROXY_PASSWORD.toString()) ||
                key.equals(DATASTORE_IPMI_PASSWORD.toString());
    }
}
