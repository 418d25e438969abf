/*
 * Runs a background thread that wakes once per configured interval and walks the Tomcat sessions
 * of this servlet context. It counts sessions that are already invalid, invalidates
 * unauthenticated sessions left idle too long, and logs out sessions whose authorization has
 * expired. The session manager is reached through JMX: the first MBean server, the Catalina
 * engine, its default host, then the child for this context path. findCatalinaSession uses the
 * same lookup to fetch one session by id.
 */
package com.pelvemex.util;

import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.vcommon.dto.rbac.RestApiAuthorization;
import com.pelvemex.rbac.model.Authorization;
import com.pelvemex.sm.common.management.ManagementService;

import java.io.IOException;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Session;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.core.StandardEngine;
import org.apache.catalina.session.StandardManager;
import org.apache.log4j.Logger;

public class SessionCleanupService implements ManagementService, java.lang.Runnable {

    private static Logger logger = Logger.getLogger("util");

    private Thread workerThread;  // session cleanup worker thread
    private boolean isRunnable;   // thread runnable variable whether it should continue running
    private long intervalInMs;    // session cleanup interval, in milliseconds
    private ServletContext servletContext;

    public SessionCleanupService(ServletContext servletContext) {
        this.servletContext = servletContext;
        // Read here so that toString has a value before the thread starts; run reads it again on
        // each pass.
        this.intervalInMs = Constants.getSessionCleanupIntervalMs();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("SessionCleanupService, ");
        buf.append(", intervalInMs=");
        buf.append(this.intervalInMs);
        buf.append(", isRunnable=");
        buf.append(this.isRunnable);
        if (this.workerThread != null) {
            buf.append(", workerThread=");
            buf.append(workerThread.getId());
        }
        return buf.toString();
    }

    @Override
    public void onServerStart() throws Exception {
        this.workerThread = new Thread(this);
        this.workerThread.setName(getClass().getSimpleName());
        this.isRunnable = true;
        // start the thread
        this.workerThread.start();
        logger.info("SessionCleanupService has been started. " + toString());
    }

    @Override
    public void onServerStop() throws Exception {
        this.isRunnable = false;
        if (this.workerThread != null) {
            // The interrupt wakes a sleeping worker. run catches the InterruptedException, and the
            // loop then checks the flag again.
            this.workerThread.interrupt();
            this.workerThread = null;
        }

        logger.info("SessionCleanupService has been stopped. " + toString());
    }

    @Override
    public void run() {
        while (this.isRunnable) {
            try {
                // Read again on every pass, so a change to the interval takes effect at the next
                // sleep.
                this.intervalInMs = Constants.getSessionCleanupIntervalMs();
                Thread.sleep(this.intervalInMs);
                invalidateObsoleteSessions();
            } catch (InterruptedException e) {
                logger.debug("SessionCleanupService interuppted");
            } catch (Exception ex) {
                logger.debug(Log.backtrace(ex));
            }
        }
    }

    /**
     * Returns null when there is no servlet context, no manager, or the lookup throws. A failed
     * lookup, including a failed cast, is logged at error level.
     */
    Session[] findSessions() {
        try {
            StandardManager catalinaManager = getCatalinaManager(servletContext);
            if (null == catalinaManager) {
                return null;
            }
            return catalinaManager.findSessions();
        } catch (Exception e) {
            logger.error("Failed to get Catalina StandardManager", e);
            return null;
        }
    }

    private static StandardManager getCatalinaManager(ServletContext servletContext) throws MalformedObjectNameException, AttributeNotFoundException, MBeanException,
            ReflectionException, InstanceNotFoundException {
        if (null == servletContext) {
            return null;
        }
        // Reach the Catalina engine through the first registered MBean server, then the session manager of this context.
        MBeanServer builtinMBeanServer = MBeanServerFactory.findMBeanServer(null).get(0);
        // The engine's "managedResource" attribute holds the StandardEngine object itself, which
        // gives direct access to its hosts and contexts.
        StandardEngine engine = (StandardEngine) builtinMBeanServer.getAttribute(new ObjectName("Catalina:type=Engine"), "managedResource");
        // Casts the context's manager to StandardManager; any other manager type throws
        // ClassCastException to the caller.
        return (StandardManager) ((StandardContext) engine.findChild(engine.getDefaultHost()).findChild(servletContext.getContextPath())).getManager();
    }

    /**
     * Returns null only when there is no servlet context. Unlike findSessions, lookup exceptions
     * are passed to the caller.
     */
    public static Session findCatalinaSession(ServletContext servletContext,String id) throws MalformedObjectNameException, AttributeNotFoundException, MBeanException, ReflectionException, InstanceNotFoundException, IOException{
        StandardManager catalinaManager = getCatalinaManager(servletContext);
        if(catalinaManager == null){
            return null;
        }
        return catalinaManager.findSession(id);
    }
    /**
     * This method finds and deletes expired sessions.
     *
     * @return Number of expired (deleted) sessions. 0 means either no session has
     *         been expired/logged-out, or no sessions could be retrieved.
     */
    protected int invalidateObsoleteSessions() {
        logger.debug(toString());
        // One timestamp serves both as "now" for idle checks and as the start of the processing
        // time in the summary.
        long timeNow = System.currentTimeMillis();
        // The cleanup interval also serves as the idle limit. With 60000 ms, a session last used
        // 90 s ago has 90000 > 60000 and is invalidated.
        long thresholdTimeInMs = Constants.getSessionCleanupIntervalMs();
        int expireHere = 0;
        int sessionCount = 0;
        Session[] sessions = findSessions();

        if (sessions != null) {
            sessionCount = sessions.length;
            for (int i = 0; i < sessions.length; i++) {
                // Sessions that are already invalid are counted but nothing else is done with
                // them.
                if (sessions[i] != null && !sessions[i].isValid()) {
                    expireHere++;
                } else {
                    HttpSession httpSession = sessions[i].getSession();
                    if (httpSession != null) {
                        // A session without this attribute is treated as unauthenticated and is
                        // judged only by its idle time.
                        Authorization auth = (Authorization) httpSession.getAttribute("pelvemexAuthorization");
                        if (auth == null) {
                            // session timed out - remove it
                            if (timeNow - httpSession.getLastAccessedTime() > thresholdTimeInMs) {
                                httpSession.invalidate();
                                expireHere++;
                            }
                        } else  {
                            // Authenticated sessions are removed only when their authorization has
                            // expired, however long they have been idle.
                            if (auth.hasExpired()) {
                                // session timed out - log out and remove
                                String sessionUser = (String)httpSession.getAttribute("username");
                                HttpSessionManagement.getInstance().purge(httpSession, sessionUser);
                                // The default expiration period is logged in seconds, for example
                                // 1800000 ms gives 1800.
                                Log.log(Log.Message.SERVER_FORCED_LOGOUT, sessionUser, RestApiAuthorization.getDefaultExpirationPeriodMs() / 1000);
                                expireHere++;
                            }
                        }
                    }
                }
            }
            // The summary is logged only when the session array could be retrieved.
            long timeEnd = System.currentTimeMillis();
            String message = "processingTime " + (timeEnd - timeNow) + ", total: " + sessionCount + ", expired sessions: " + expireHere;
            Log.log(Log.Message.SESSION_INFO, message);
        }

        // The count includes sessions that were already invalid, not only the ones removed in this
        // call.
        return expireHere;
    }
}
