package com.pelvemex.rbac.impl;

import com.pelvemex.util.Constants;

import java.security.Security;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.login.LoginContext;

import org.apache.log4j.Logger;

/**
 * Saves and restores JVM-wide Kerberos settings around one proxy login. All state it changes is in
 * system and security properties and in static fields of Krb5UserCredentialCallback, so two
 * managers active at once overwrite each other.
 */
public class Krb5Manager
{
    private String  prevPrincipalName = null;
    private String  prevCallbackName  = null;
    private String  prevKrb5KDC       = null;
    private String  prevKrb5Realm     = null;
    private boolean krb5Enabled       = false;
    private boolean krb5CrossRealm    = false;

    private static final Logger logger = Logger.getLogger("rbac");

    /**
     * Read once when the class loads and defaults to true. When false, setKrb5ProxyEnv returns
     * before changing any setting.
     */
    public static final boolean RBAC_ENABLE_KERBEROS_FOR_PROXY_AUTHENTICATION = Constants.getAsBoolean("pelvemex.com.rbac.enable.kerberos.for.proxy.authentication",
            true);

    /**
     * Default constructor
     */
    public Krb5Manager()
    {
        // These are JVM-wide and are set again by every construction. Neither is saved or restored
        // by restoreKrb5ProxyEnv.
        setKrb5Debug(true);
        setAllowAcquireTicket(true);
    }

    @Override
    protected void finalize() throws Throwable
    {
        // Does nothing if restoreKrb5ProxyEnv already ran, because clear() resets krb5Enabled.
        restoreKrb5ProxyEnv();
    }

    /**
     * Set the principal credential name and password if enabled for Kerberos proxy authentication. The
     * principal name will be used to automatically acquire the corresponding ticket-granting ticket
     * to the KDC if there is no corresponding ticket in the cache already. In order to successfully log
     * in as the user, a usable password will be required. UserCredentialCallback will be set to
     * support password authentication.
     * <p/>
     * If there is hostRealm, it will be used as the krb5 realm and KDC. Otherwise, the host realm
     * name will be derived from the host name and used if it differs from the system realm.
     *
     * @param userName the logging user's credential name in format {username}@{krb5 realmname}
     * @param password the logging user's password
     * @param host     the host to proxy, the host realm will be ignored if hostRealm is not NULL
     * @param hostRealm the Kerberos realm name of the host to proxy to.
     */
    public void setKrb5ProxyEnv(String userName, String password, String host, String hostRealm)
    {
        // The restore that follows runs before the backup, so the saved values are the settings
        // from before any earlier proxy call, not that call's proxy values.
        if (!RBAC_ENABLE_KERBEROS_FOR_PROXY_AUTHENTICATION)
        {
            logger.info("kerberos for proxy is disabled. ignore kerberos.");
            return;
        }

        // Restore current settings
        restoreKrb5ProxyEnv();

        // The machine account isn't used to get kerberos proxy authentication.
        if (userName == null)
        {
            logger.info("currently, machine account isn't used to get the proxy connection authenticated.");
            return;
        }

        // Skip kerberos authentication if input userName contains '\\', for example, AD\administrator
        if (userName.indexOf('\\') != -1)
        {
            logger.info("skip Krb5 authentication when input username contains \\, userName = " + userName);
            return;
        }

        // Convert username to {name@REALM}
        String realmName = getPrincipalRealm(userName);
        if (realmName != null && realmName.length() != 0)
        {
            String principalName = getPrincipalName(userName);
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(principalName);
            strBuilder.append("@");
            strBuilder.append(realmName.toUpperCase());
            userName = strBuilder.toString();
        }

        logger.info("start to set krb5 settings for proxy authentication.");

        // Backup current settings
        prevPrincipalName = getPrincipalName();
        // Cleared so the name comes from the callback handler rather than from the property.
        setPrincipalName(null);

        prevCallbackName = getKrb5Callback();
        // JAAS creates the default handler from this class name, so the class needs a public
        // no-argument constructor.
        setKrb5Callback(Krb5UserCredentialCallback.class.getName());

        if (hostRealm != null && hostRealm.length() != 0)
        {
            // Add krb5 realm and kdc configuration with the received hostRealm value
            prevKrb5KDC = getKrb5KDC();
            // Realm and KDC are saved before they are changed, here and in the host-derived
            // branch, so restoreKrb5Config puts back the previous values.
            prevKrb5Realm = getKrb5Realm();

            // Set realm and kdc to uppercase.
            setKrb5RealmAndKDC(hostRealm.toUpperCase(), hostRealm.toUpperCase());
            // The JVM keeps krb5 settings it has already loaded. Without this refresh the new
            // realm and KDC are not seen. The realm name is also used as the KDC host.
            refreshKrb5Config();
            krb5CrossRealm = true;
        }
        else if (host != null)
        {
            // Compare system realm name vs. realm name which is derived from host FQDN
            int index = host.indexOf('.');
            if (index != -1)
            {
                // Worked example: "nas01.corp.example" gives "corp.example". A host without a dot
                // skips the realm check.
                String derivedHostRealm = host.substring(index + 1).trim();

                // A name without '@' takes the default realm from the Kerberos configuration. The
                // constructor throws IllegalArgumentException if no realm can be determined.
                KerberosPrincipal krb5Principal;
                try
                {
                    krb5Principal = new KerberosPrincipal(host);
                }
                catch (IllegalArgumentException e)
                {
                    krb5Enabled = true;
                    restoreKrb5ProxyEnv();
                    throw e;
                }
                String systemRealm = krb5Principal.getRealm().trim();

                logger.info("derive realm from host, realm = " + derivedHostRealm +
                            ", system realm = " + systemRealm);

                // Switches realm only when the host's domain differs from the default realm,
                // ignoring case.
                if (!systemRealm.equalsIgnoreCase(derivedHostRealm))
                {
                    prevKrb5KDC = getKrb5KDC();
                    prevKrb5Realm = getKrb5Realm();
                    // Set realm and kdc to uppercase.
                    setKrb5RealmAndKDC(derivedHostRealm.toUpperCase(), derivedHostRealm.toUpperCase());
                    refreshKrb5Config();
                    krb5CrossRealm = true;
                }
            }
        }

        // These are static, so only one set of credentials exists per JVM at a time.
        Krb5UserCredentialCallback.setPrincipalname(userName);
        Krb5UserCredentialCallback.setPassword(password);
        Krb5UserCredentialCallback.setKrb5Manager(this);

        // Set last. Every early return leaves it false, which makes restoreKrb5ProxyEnv a no-op.
        krb5Enabled = true;
    }

    /**
     * Restore backed up krb5 proxy auth settings.
     */
    public void restoreKrb5ProxyEnv()
    {
        if (!krb5Enabled)
        {
            return;
        }

        // Restore krb5 settings
        restoreKrb5Config();

        // A null saved principal clears the property. A null saved handler is written back as "".
        setPrincipalName(prevPrincipalName);
        setKrb5Callback(prevCallbackName);

        // Discard the password from memory explicitly
        Krb5UserCredentialCallback.setPassword(null);

        logger.info("restore all krb5 settings.");

        // Resets the flags so a second restore, for example from finalize, does nothing.
        clear();
    }

    /**
     * restore krb5 config to previous setting if krb5CrossRealm is set to true.
     */
    public void restoreKrb5Config()
    {
        // Also called from the Krb5UserCredentialCallback constructor. Resetting krb5CrossRealm
        // ensures realm and KDC are restored only once.
        if (!krb5CrossRealm)
        {
            return;
        }

        // Both null clears both properties. If exactly one is null, nothing changes and only an
        // error is logged.
        setKrb5RealmAndKDC(prevKrb5Realm, prevKrb5KDC);
        refreshKrb5Config();
        krb5CrossRealm = false;
    }

    /**
     * because krb5 config is loaded by jvm when jgss is initialized, refresh krb5 config by calling
     * LoginContext().login() and logout().
     */
    public static void refreshKrb5Config()
    {
        // Answers no callbacks, so the login is expected to fail. Only its side effect of
        // reloading the krb5 configuration is wanted.
        final CallbackHandler handler = new CallbackHandler()
        {
            @Override
            public void handle(Callback[] callback)
            {
                // basically do nothing here.
                logger.info("Fake callback was called. Do nothing.");
            }
        };

        try
        {
            LoginContext loginCtxt = new LoginContext("com.sun.security.jgss.krb5.initiate", handler);
            loginCtxt.login();
            loginCtxt.logout();
        }
        catch (Exception e)
        {
            // Every exception is swallowed, so this method never reports failure.
            logger.info("krb5.conf is updated, the exception can be ignored: " + e.getMessage());
        }
    }

    private void clear()
    {
        prevPrincipalName = null;
        prevCallbackName = null;
        prevKrb5KDC = null;
        prevKrb5Realm = null;
        krb5Enabled = false;
        krb5CrossRealm = false;
    }

    /**
     * A null key or value is logged and ignored, because System.setProperty would throw
     * NullPointerException.
     */
    public static synchronized void setSystemProperty(String key, String value)
    {
        if (key == null || value == null)
        {
            logger.error("setSystemProperty: key or value is null pointer. key = " + key + " value = " + value);
            return;
        }

        logger.info("set system property " + key + " to [" + value + "]");
        System.setProperty(key, value);
    }

    public static synchronized void clearSystemProperty(String key)
    {
        if (key == null)
        {
            logger.error("clearSystemProperty: key is null pointer.");
            return;
        }

        logger.info("clear system property " + key);
        System.clearProperty(key);
    }

    public static synchronized String getSystemProperty(String key)
    {
        if (key == null)
        {
            logger.error("getSystemProperty: key is null pointer.");
            return null;
        }
        String value = System.getProperty(key);

        logger.info("get system property " + key + " , value: " + value);
        return value;
    }

    public static void setPrincipalName(String principalName)
    {
        if (principalName != null)
        {
            setSystemProperty("sun.security.krb5.principal", principalName);
        }
        else
        {
            clearSystemProperty("sun.security.krb5.principal");
        }
    }

    public static String getPrincipalName()
    {
        return getSystemProperty("sun.security.krb5.principal");
    }

    public static void setAllowAcquireTicket(boolean allow)
    {
        if (allow)
        {
            // "false" lets JGSS acquire credentials through a login itself instead of requiring
            // them in the current Subject. Clearing the property returns to the default behaviour.
            setSystemProperty("javax.security.auth.useSubjectCredsOnly", "false");
        }
        else
        {
            clearSystemProperty("javax.security.auth.useSubjectCredsOnly");
        }
    }

    public static String getAllowAcquireTicket()
    {
        return getSystemProperty("javax.security.auth.useSubjectCredsOnly");
    }

    public static void setKrb5Debug(boolean debug)
    {
        if (debug)
        {
            setSystemProperty("sun.security.krb5.debug", "true");
        }
        else
        {
            clearSystemProperty("sun.security.krb5.debug");
        }
    }

    public static String getKrb5Debug()
    {
        return getSystemProperty("sun.security.krb5.debug");
    }

    public static void setKrb5RealmAndKDC(String krb5RealmName, String krb5KDC)
    {
        // Rule: both realm and KDC are set, or neither is.
        if (krb5RealmName == null || krb5KDC == null)
        {
            if (krb5RealmName == null && krb5KDC == null)
            {
                clearSystemProperty("java.security.krb5.realm");
                clearSystemProperty("java.security.krb5.kdc");
            }
            else
            {
                logger.error("both kdc and realm must be set or neither must be set.");
            }
            return;
        }

        setSystemProperty("java.security.krb5.realm", krb5RealmName);
        setSystemProperty("java.security.krb5.kdc", krb5KDC);
    }

    public static String getKrb5Realm()
    {
        return getSystemProperty("java.security.krb5.realm");
    }

    public static String getKrb5KDC()
    {
        return getSystemProperty("java.security.krb5.kdc");
    }

    public static synchronized void setKrb5Callback(String className)
    {
        if (className == null)
        {
            // A null class name is stored as an empty string.
            Security.setProperty("auth.login.defaultCallbackHandler", "");
        }
        else
        {
            Security.setProperty("auth.login.defaultCallbackHandler", className);
        }
        logger.info("set security property defaultCallbackHandler to " + className);
    }

    public static synchronized String getKrb5Callback()
    {
        String className = Security.getProperty("auth.login.defaultCallbackHandler");
        logger.info("get security property defaultCallbackHandler: " + className);
        return className;
    }

    /**
     * Given a user name, return the principal name
     *
     * @param userName user name
     * @return principal name
     */
    public static String getPrincipalName(String userName)
    {
        String[] str = parsePrincipal(userName);
        // parsePrincipal always returns two elements, so this check never returns null. A name
        // without '@' is returned whole.
        if (str.length != 2)
        {
            return null;
        }
        return str[0];
    }

    /**
     * Given a user name, return the realm name
     *
     * @param userName user name
     * @return realm name
     */
    public static String getPrincipalRealm(String userName)
    {
        String[] str = parsePrincipal(userName);
        // Null when the input has no unescaped '@'.
        if (str.length != 2)
        {
            return null;
        }
        return str[1];
    }

    /**
     * Parse a principal name
     *
     * @param principalName user principal name
     * @return array of name and realm
     */
    public static String[] parsePrincipal(String principalName)
    {
        int index = -1;
        // Finds the first '@' that is not preceded by a backslash. Example: "a\@b@corp" gives name
        // "a\@b" and realm "CORP", with the backslash kept. A null input throws
        // NullPointerException.
        for (int i = 0; i < principalName.length(); i++)
        {
            if (principalName.charAt(i) != '@')
            {
                continue;
            }

            if (i == 0 || principalName.charAt(i-1) != '\\')
            {
                index = i;
                break;
            }
        }

        String realm = null;
        String name = principalName;
        if (index != -1)
        {
            // Only the realm is uppercased. The name keeps its case.
            realm = principalName.substring(index + 1).toUpperCase();
            name = principalName.substring(0, index);
        }
        String[] nameRealm = {name, realm};
        return nameRealm;
    }
}
