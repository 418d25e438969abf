/*
 * Intercepts each SOAP message in a JAX-WS handler chain, logs it, and for inbound requests
 * enforces HTTPS, an authenticated session that is not too old or too new, and a per-web-method
 * authorization check. At startup the role-to-web-method access lists parsed from the class given
 * to the static setter are wrapped as SoapPrivilege objects and added to the singleton roles of
 * both the v300 and v310 REST packages, so that setter must run before init. handleMessage and
 * handleFault both route into log, which first names the web method from the first element of the
 * SOAP body, then writes the message text, then rejects a call by adding a Client fault to the
 * body and throwing SOAPFaultException. Login, ping-style calls and one tomcat restart after a
 * time change bypass the authentication and authorization checks.
 */
package com.pelvemex;

import com.pelvemex.api.HttpSessionManagement;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.AdminRole;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.ReadOnlyRole;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.RestApiRoleTypes;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.SystemAdminRole;
import com.pelvemex.api.rest.v300.dto.domain.beans.rbac.role.PelvemexInternalRole;
import com.pelvemex.rbac.model.Authorization;
import com.pelvemex.rbac.soap.SoapAccess;
import com.pelvemex.rbac.soap.SoapPrivilege;
import com.pelvemex.util.Constants;
import com.pelvemex.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.ws.handler.MessageContext;
import javax.xml.ws.handler.soap.SOAPHandler;
import javax.xml.ws.handler.soap.SOAPMessageContext;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Add SOAP traffic logging support.
 *
 */
public class SoapTrafficListener implements SOAPHandler<SOAPMessageContext> {
	/**
	 * Session attribute name under which log reads the user's Authorization object.
	 */
	private static final String ACCESS_CONTROL = "pelvemexAuthorization";
	/**
	 * Rejections are written to the "security.soap" category, while message text and fault details
	 * go to "soap.xml".
	 */
	static Logger logger_security = Logger.getLogger("security.soap");
    static Logger logger_soap = Logger.getLogger("soap.xml");
    static Logger logger_web = Logger.getLogger("webservice");


    /**
     * Static, so it is shared by every handler instance; set by setTimeChanged and cleared in log
     * once an inbound restartService call for tomcat has been let through, so each time change
     * allows one such unauthenticated restart.
     */
    private static boolean hasTimeChanged = false;

    public static void setTimeChanged() {
        hasTimeChanged = true;
    }

    /**
     * Runs after construction; parsing reads classToBeScannedForWebMethods, so that must already
     * be set.
     */
    @PostConstruct
    public void init() {
    		initializeSoapAccesses();
    }

    /**
     * Static, so the class set here applies to every handler instance initialized afterwards.
     */
    private static Class classToBeScannedForWebMethods = null;
    public static void setClassToBeScannedForWebMethods(Class classToBeScannedForWebMethods){
    	SoapTrafficListener.classToBeScannedForWebMethods = classToBeScannedForWebMethods;
    }

    private SoapPrivilege adminSoapPrivilege;
    private SoapPrivilege systemAdminSoapPrivilege;
    private SoapPrivilege readOnlySoapPrivilege;
    private SoapPrivilege pelvemexInternalSoapPrivilege;
    /**
     * For each role type present in the parsed map, builds one SoapPrivilege from that role's
     * access list and adds it to both the v300 and v310 role singletons; role types absent from
     * the map leave their field null, and unlisted enum values fall to default and are ignored.
     */
    private void initializeSoapAccesses(){
    	Map<RestApiRoleTypes, List<SoapAccess>> readAccess = SoapAccess.parseSoapAcces(classToBeScannedForWebMethods);
    	for (RestApiRoleTypes rt : readAccess.keySet()){
    		switch(rt){
    			case ADMIN:
    				adminSoapPrivilege = new SoapPrivilege(readAccess.get(RestApiRoleTypes.ADMIN), RestApiRoleTypes.ADMIN);
    				AdminRole.getInstance().addPrivilege(this.adminSoapPrivilege);
    				com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.AdminRole.getInstance().addPrivilege(this.adminSoapPrivilege);
    				break;
    			case SYSTEM_ADMIN:
    				systemAdminSoapPrivilege = new SoapPrivilege(readAccess.get(RestApiRoleTypes.SYSTEM_ADMIN), RestApiRoleTypes.SYSTEM_ADMIN);
    				SystemAdminRole.getInstance().addPrivilege(this.systemAdminSoapPrivilege);
    				com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.SystemAdminRole.getInstance().addPrivilege(this.systemAdminSoapPrivilege);
    				break;
    			case READ_ONLY:
    				readOnlySoapPrivilege = new SoapPrivilege(readAccess.get(RestApiRoleTypes.READ_ONLY), RestApiRoleTypes.READ_ONLY);
    				ReadOnlyRole.getInstance().addPrivilege(this.readOnlySoapPrivilege);
    				com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.ReadOnlyRole.getInstance().addPrivilege(this.readOnlySoapPrivilege);
    				break;
    			case PELVEMEX_INTERNAL:
    				pelvemexInternalSoapPrivilege = new SoapPrivilege(readAccess.get(RestApiRoleTypes.PELVEMEX_INTERNAL), RestApiRoleTypes.PELVEMEX_INTERNAL);
    				PelvemexInternalRole.getInstance().addPrivilege(this.pelvemexInternalSoapPrivilege);
    				com.pelvemex.api.rest.v310.dto.domain.beans.rbac.role.PelvemexInternalRole.getInstance().addPrivilege(this.pelvemexInternalSoapPrivilege);
    				break;
    			default:
    			break;
    		}
    	}
    }

    @PreDestroy
    public void destroy() {
    }

    @Override
    public Set<QName> getHeaders() {
        // Null tells the runtime this handler declares no SOAP header blocks it processes.
        return null;
    }

    @Override
    public boolean handleMessage(SOAPMessageContext smc) {
        log(smc);
        // Returning true lets the chain continue; rejection happens only through the exception
        // thrown inside log.
        return true;
    }

    @Override
    public boolean handleFault(SOAPMessageContext smc) {
        log(smc);
        return true;
    }

    @Override
    public void close(MessageContext messageContext) {
    }

    private void log(SOAPMessageContext smc) {
        // The property is true for messages being sent out and false for incoming requests.
        Boolean outboundProperty = (Boolean) smc.get (MessageContext.MESSAGE_OUTBOUND_PROPERTY);
        SOAPMessage message = smc.getMessage();

        HttpServletRequest request = (HttpServletRequest) smc.get(MessageContext.SERVLET_REQUEST);
        // Passing false means no session is created here, so session is null when the client has
        // none.
        HttpSession session = request.getSession(false);
        // A null sessionUser is treated below as not authenticated.
        String sessionUser = HttpSessionManagement.getInstance().synch(request);

        boolean isLogin = false;
        boolean isPing = false;
        boolean isRestartTomcatAfterTimeChanged = false;
        String webMethodName = null;
        //Based on the incoming inbound message, find out what the webmethod call is
        if(!outboundProperty){
        	SOAPBody body = null;
            // If the body cannot be read it stays null, the method name stays unknown, and the
            // message goes through the full checks.
            try {body = message.getSOAPBody();} catch (SOAPException e) {}
            if(body != null && body.getFirstChild() != null) {
            	Node firstChild =  body.getFirstChild();
                // The body's first child is the operation element, so a body holding <wsLogin>
                // yields "wsLogin".
                webMethodName = firstChild.getLocalName();
                //Sometimes the localname is null, getting the name from the next sibling
                if(webMethodName == null){
                	webMethodName = firstChild.getNextSibling().getLocalName();
                }
            	// wsLogin bypasses authentication and its XML is kept out of the log.
            	if (webMethodName.equals("wsLogin")) {
                    isLogin = true;
                } else if (webMethodName.equals("wsPing") || webMethodName.equals("wsGetAppServerState")) {
                    // wsPing and wsGetAppServerState are handled alike and bypass the checks.
                    isPing = true;
                } else if(webMethodName.equals("restartService") && hasTimeChanged) {
                    //The service name is the text of the first child's next sibling
                    firstChild = firstChild.getFirstChild();
                    // Traced on <restartService>, whitespace, <arg0>tomcat</arg0>: the first child
                    // is the whitespace text, its next sibling is arg0, and arg0's first child is
                    // the text node whose value is compared; any missing step leaves serviceName
                    // empty.
                    Node nextChild = firstChild == null ? null : firstChild.getNextSibling();
                    nextChild = nextChild == null ? null : nextChild.getFirstChild();

                    String serviceName = nextChild == null ? "" : nextChild.getNodeValue();
                    if (serviceName != null && serviceName.equals("tomcat")) {
                        isRestartTomcatAfterTimeChanged = true;
                        // Clearing the flag makes the bypass one-shot per setTimeChanged call.
                        hasTimeChanged = false;
                    }
                }
            }
        }

        StringBuffer buf = new StringBuffer();
        if (outboundProperty) {
            buf.append("Outbound SOAP message ");
        } else {
            buf.append("Inbound SOAP message ");
		}

        boolean sessionTooOldOrTooNew = false;
        long now = System.currentTimeMillis();

        if (session != null) {
        	// Only computed when a session exists; without one it stays false and rejection
        	// depends on sessionUser alone.
        	sessionTooOldOrTooNew = HttpSessionManagement.getInstance().isSessionTooOldOrTooNew(session);

            buf.append("(sessionID=");
            buf.append(session.getId());
            buf.append(",user=");
            buf.append(sessionUser);
            buf.append(",lastAccess=");
            buf.append(new Date(session.getLastAccessedTime()).toString());
            buf.append(",maxInactive=");
            buf.append(session.getMaxInactiveInterval());
            buf.append(",now=");
            buf.append(new Date(now).toString());
            buf.append(",tooOldOrTooNew=");
            buf.append(sessionTooOldOrTooNew);
            buf.append("): \n");
        } else{
            buf.append("(no session,now=");
            buf.append(new Date(now).toString());
            buf.append(": \n");
        }
        buf.append("    ");

        if (isLogin) {
            // never log the login password
            buf.append("\nInvocation of wsLogin() [XML not logged to hide password]");
            // Login is logged at debug level with a placeholder; all other messages are serialized
            // in full but only emitted at trace level.
            logger_soap.debug(buf.toString());
        } else {
            try {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                // writeTo serializes the whole envelope, headers included, into the buffer.
                message.writeTo(bs);
                buf.append(bs.toString());

                logger_soap.trace(buf.toString());
            } catch (IOException e) {
                logger_soap.debug("IOException while logging SOAP message: " + e);
            } catch (SOAPException e) {
                logger_soap.debug("There was a problem in externalizing a SOAP message while logging:" + e);
            }
        }

        // Boolean.valueOf yields true only for the text "true", ignoring case, so any other value
        // or null keeps the HTTPS requirement in force.
        if (!Boolean.valueOf(Constants.get("pelvemex.testing.enabled"))){
            if (!outboundProperty && !request.isSecure()){
                logger_soap.debug("*** ERROR: The incoming SOAP message was not secure - "
                                  + request.getMethod() + " request to "
                                  + request.getRequestURL());
                logger_soap.debug("Outbound SOAP message:\n    Non-secure request exception [XML not logged]");
                logger_security.debug("Rejected SOAP message: The incoming SOAP message was not secure - "
                                  + request.getMethod() + " request to "
                                  + request.getRequestURL());
                // throwSOAPException never returns normally, so later checks do not run for this
                // message.
                throwSOAPException(message, "SOAP calls must use HTTPS.");
            }
        }

        /*
         * for a inbound message, if the session is not authenticated, throw an exception, unless it's ping or wsLogin message or a tomcat restart after a time change
         */
        if (!outboundProperty && !isLogin && !isPing && !isRestartTomcatAfterTimeChanged && (sessionUser == null || sessionTooOldOrTooNew)){
        	// A stale session is purged before the rejection so the client must log in again.
        	if (sessionTooOldOrTooNew && session != null) {
        		HttpSessionManagement.getInstance().purge(session, sessionUser);
        	}

            logger_security.debug("Rejected SOAP message: Not authenticated exception");
            logger_soap.debug("Outbound SOAP message:\n    Not authenticated exception [XML not logged]");
            throwSOAPException(message, "SOAP calls without prior authentication are not allowed. Please login and retry.");
        }

        if (!outboundProperty && !isLogin && !isPing && !isRestartTomcatAfterTimeChanged) {
        	// The call is rejected when the session holds no Authorization, when it has expired,
        	// or when it does not allow a SoapAccess for this web method name.
        	Authorization auth = (Authorization)session.getAttribute(ACCESS_CONTROL);
        	if(auth == null || auth.hasExpired() || !auth.isAllowed(new SoapAccess(webMethodName))){
		    			Log.log(Log.Message.USER_ACTION_INSUFFICIENT_PRIVILEGE, new Object[]{sessionUser, webMethodName, "PelvemexWebService"});
		        	throwSOAPException(message, Log.Message.USER_ACTION_INSUFFICIENT_PRIVILEGE.getFormattedMessage(sessionUser, webMethodName, "PelvemexWebService"));
        	}
        }
    }
    /**
     * Adds a Client fault carrying faultString to msg's body and throws SOAPFaultException with
     * it; if building the fault fails, throws IllegalStateException instead, so the method never
     * returns normally.
     */
    private void throwSOAPException(SOAPMessage msg, String faultString) {
        String webMethodName = "";
        try {
            SOAPBody body = msg.getSOAPBody();
            // Find the name of requested webmethod for logging
            if ((body != null) && (body.getFirstChild() != null)) {
                // When the body is empty the name stays "" and only the blank-name branch below is
                // skipped.
                webMethodName = body.getFirstChild().getLocalName();

                if (webMethodName == null || webMethodName.isEmpty()) {
                    webMethodName = "Unknown web method name";
                }
            }

            SOAPFault fault = body.addFault();

            // Client in the SOAP 1.1 envelope namespace marks the fault as caused by the request.
            QName faultName = new QName("http://schemas.xmlsoap.org/soap/envelope/", "Client");
            fault.setFaultCode(faultName);
            fault.setFaultString(faultString);

            // Faults for getRealstoreSummary are not logged at error level, though the fault is
            // still thrown.
            if (!webMethodName.equals("getRealstoreSummary")) {
                logger_soap.error("Soap fault occurred for " + webMethodName + ": " + faultString);
            }
            throw new SOAPFaultException(fault);
        } catch (SOAPException e) {
            logger_soap.debug("Failed to create a SOAP exception for " + webMethodName + ": " + faultString + ". Stack trace follows.", e);
            throw new IllegalStateException("Failed to create a SOAP exception");
        }
    }
}
