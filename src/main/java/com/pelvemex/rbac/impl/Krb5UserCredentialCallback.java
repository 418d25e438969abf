package com.pelvemex.rbac.impl;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * A simple class to support user's name/password callback. A user's password will be used to get
 * Kerberos ticket from KDC in order to authenticate a user for a proxy.
 * <p/>
 * Basically, this class will return a user's password set by the setPassword() and username set by
 * setPrincipalname(). A user callback handler must implement CallbackHandler interface in order to
 * be used by the JGSS.
 * <p/>
 * This callback is registered as part of security property under method defaultCallbackHandler.
 * This callback will also restore krb5 configuration settings when it is created.
 */
public class Krb5UserCredentialCallback implements CallbackHandler
{
    private static final Logger logger = Logger.getLogger("rbac");

    /**
     * Static and shared by every instance JAAS creates. Krb5Manager.setKrb5ProxyEnv sets these
     * values before a login.
     */
    private static String username = null;
    private static String password = null;
    public static Krb5Manager krb5Manager = null;

    /**
     * Constructor.
     */
    public Krb5UserCredentialCallback()
    {
        logger.info("Krb5UserCredentialCallback instance created as default credential callback handler.");

        // Restores realm and KDC on the first instance created after setKrb5ProxyEnv. Clearing the
        // manager afterwards makes later instances skip the restore.
        if (krb5Manager != null)
        {
            krb5Manager.restoreKrb5Config();
        }

        krb5Manager = null;
    }


    /**
     * Handle the callbacks.
     *
     */
    @Override
    public void handle(Callback[] callbacks)
            throws IOException,
            UnsupportedCallbackException
    {
        if (callbacks == null)
        {
            logger.warn("callback list is null.");
            return;
        }

        for (Callback c : callbacks)
        {
            if (c instanceof NameCallback)
            {
                logger.info("set principal name to " + username);
                ((NameCallback) c).setName(username);
            }
            else if (c instanceof PasswordCallback)
            {
                logger.info("set the password for " + username);

                // A null password is passed on as null. Otherwise each callback receives a new
                // char array.
                if (password == null)
                {
                    ((PasswordCallback) c).setPassword(null);
                }
                else
                {
                    ((PasswordCallback) c).setPassword(password.toCharArray());
                }
            }
            else
            {
                // Unknown callbacks are logged and skipped rather than rejected with
                // UnsupportedCallbackException.
                logger.warn("Not supported callback: " + c.getClass().getName());
            }
        }
    }

    /**
     * Set password
     *
     * @param pw password
     */
    public static synchronized void setPassword(String pw)
    {
        password = pw;
        // A null password and a blank one both log as cleared, but a blank one is still stored.
        if (StringUtils.isNotBlank(password))
        {
            logger.info("Password is set.");
        }
        else
        {
            logger.info("clear password.");
        }
    }

    /**
     * Set username
     *
     * @param user name
     */
    public static synchronized void setPrincipalname(String user)
    {
        username = user;
        logger.info("set Principalname to " + user);
    }

    /**
     * Set krb5Manager
     *
     * @param krb5Mgmt Krb5Manager.
     */
    public static synchronized void setKrb5Manager(Krb5Manager krb5Mgmt)
    {
        krb5Manager = krb5Mgmt;
        logger.info("krb5Manager is set " + krb5Mgmt);
    }
}
