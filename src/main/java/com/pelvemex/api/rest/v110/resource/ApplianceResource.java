/*
 * Serves the v110 REST endpoints that read and change appliance settings: platform properties,
 * hardware and operational info, network, alerting, upgrade, and SNMP users and trap targets. Each
 * handler gets an ApplianceBroker from the inherited responseProvider under the PLATFORM entity
 * type code, makes one or a few broker calls, and returns the broker's DTO or nothing. A
 * PelvemexException from the broker becomes a thrown WebApplicationException with HTTP 500 and an
 * ErrorCodes value. The exceptions are the four action= POST handlers, which wrap that exception
 * in a Response and return normally. Several write handlers reject bad input with 400 before the
 * write: an empty container, a path/body mismatch, or a non-null validate result. The SNMP user
 * and target deletes and updates look the entity up first and answer 400 when the broker returns
 * null for it.
 */
package com.pelvemex.api.rest.v110.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.UnpublishedApi;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.ErrorCodes;
import com.pelvemex.api.rest.v110.broker.ApplianceBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.Request;
import com.pelvemex.api.rest.v110.dto.Response;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.domain.Appliance;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceDns;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceEmail;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceIp;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSupport;
import com.pelvemex.api.rest.v110.dto.domain.beans.ApplianceSyslogForwarding;
import com.pelvemex.api.rest.v110.dto.domain.beans.alerts.ApplianceAlertCounts;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceCustomizationInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceFailedComponents;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceIpmi;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceLacp;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceOperationalInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.hardware.ApplianceUpgradeInfo;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmp;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpTarget;
import com.pelvemex.api.rest.v110.dto.domain.beans.snmp.ApplianceSnmpUser;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;

/**
 * Every route in this class lives under /v110/appliance/{uuid}. The qs quality values rank JSON
 * (1) above XML (0.5) in content negotiation, for responses and request bodies alike.
 */
@Path("/v110/appliance")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ApplianceResource extends Resource
{

    /**
     * Identifier argument handed to most of the error builders below. getFailedComponents and the
     * SNMP user, target and action handlers pass other values, such as an empty string, a
     * username, a target id or a host.
     */
    protected static String DEFAULT_IDENTIFIER = "default";
    
    /**
     * Action names this resource exposes through Resource.ActionEnumType. UNDEFINED is the
     * constant getUndefinedAction reports.
     */
    public static enum Action implements Resource.ActionEnumType
    {
        UNDEFINED, //default.
        CREATE_IP_CONFIG,
        MODIFY_IP_CONFIG,
        DELETE_IP_CONFIG;

        /**
         * Gives code that holds only the ActionEnumType interface a fallback constant of this
         * enum.
         */
        @Override
        public Enum<?> getUndefinedAction()
        {
            return UNDEFINED;
        }
    }

    /**
     * Hands Resource the Action enum class, so inherited code that works with action enums sees
     * UNDEFINED plus the three IP-config actions for this resource.
     */
    @Override
    protected Class<Action> getActionEnumClass()
    {
        return Action.class;
    }

    /**
     * Standalone entry point that builds an instance outside any container. It prints whatever the
     * inherited getEnum returns for the camel-case name createIpConfig and calls no broker.
     */
    public static void main(String[] args)
    {
        ApplianceResource pr = new ApplianceResource();
        ActionEnumType e = pr.getEnum("createIpConfig");
        System.out.println("ActionEnumType: " + e);
    }

    /**
     * Returns the broker's platform list for the paging parameters read through the inherited
     * getPageRequestParams. A failure is reported under the Appliance name with
     * DEFAULT_IDENTIFIER.
     */
    @GET
    @Path("/{uuid}")
    public List<Appliance> getPlatforms(@PathParam("uuid") String uuid) throws WebApplicationException
    {
        try
        {
            // The broker is looked up on each request and downcast to ApplianceBroker. Every
            // handler repeats this lookup: some do it inside the try, others before it, where only
            // the later broker calls are covered by the PelvemexException catch.
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getPlatforms(this.getPageRequestParams());
        }
        catch (PelvemexException e)
        {
            // The built WebApplicationException is thrown, not returned, so the client sees a 500
            // carrying FAILED_TO_FIND_DEFAULT_ENITY with the PelvemexException as its cause.
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    Appliance.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    @PUT
    @Path("/{uuid}")
    public void updatePlatform(@Context HttpServletRequest request, @PathParam("uuid") String uuid, Request<Appliance> platformContainer)
    {
        // Rejects a missing body or an empty container with 400 TE_CONTAINER_EMPTY before any
        // broker is fetched, so the update below only runs with a non-empty container.
        if (platformContainer == null || platformContainer.isEmpty()) throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST,
                ErrorCodes.TE_CONTAINER_EMPTY, Appliance.class.getSimpleName());

        // Fetched outside the try. Only the update call's PelvemexException is logged and then
        // mapped to 500 ERROR_MODIFYING_PROPERTIES.
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try
        {
            // Passes the container's entity and its properties set as two separate arguments,
            // rather than the whole container.
            broker.updatePlatform(platformContainer.getEntity(), platformContainer.getPropertiesSet());
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error modifying properties of Platform", e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    Appliance.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * The single-DTO GET handlers share one shape. Each fetches the broker and returns one DTO,
     * and maps a PelvemexException to 500 FAILED_TO_FIND_DEFAULT_ENITY naming that DTO's simple
     * class name, here "ApplianceInfo", so the error tells which section failed.
     */
    @GET
    @Path("/{uuid}/info")
    public ApplianceInfo getApplianceInfo(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getInfo();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceInfo.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's operational info, reported as ApplianceOperationalInfo when the broker
     * fails.
     */
    @GET
    @Path("/{uuid}/operationalStatus")
    public ApplianceOperationalInfo getApplianceOpStatus(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getOperationalInfo();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceOperationalInfo.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's customization info, reported as ApplianceCustomizationInfo when the
     * broker fails.
     */
    @GET
    @Path("/{uuid}/customizationInfo")
    public ApplianceCustomizationInfo getApplianceCustomizationInfo(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getApplianceCustomizationInfo();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceCustomizationInfo.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Unlike the other getters, this one hands the broker a freshly constructed Appliance and
     * returns whatever object the broker gives back. A failure is reported under the ApplianceIp
     * name, not Appliance.
     */
    @GET
    @Path("/{uuid}/ips")
    public Appliance getConfigIps(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            Appliance appliance = new Appliance();
            return broker.getConfigIps(appliance);
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceIp.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's DNS configuration, reported as ApplianceDns on failure.
     */
    @GET
    @Path("/{uuid}/dns")
    public ApplianceDns getDns(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getDnsConfiguration();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceDns.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's auto-support configuration, reported as ApplianceSupport on failure.
     */
    @GET
    @Path("/{uuid}/support")
    public ApplianceSupport getAutoSupport(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getAutoSupportConfiguration();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSupport.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's email configuration, reported as ApplianceEmail on failure.
     */
    @GET
    @Path("/{uuid}/emailalerts")
    public ApplianceEmail getEmailAlerts(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getEmailConfiguration();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceEmail.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's upgrade info, reported as ApplianceUpgradeInfo on failure.
     */
    @GET
    @Path("/{uuid}/upgradeInfo")
    public ApplianceUpgradeInfo getUpgradeInfo(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getUpgradeInfo();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceUpgradeInfo.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Failures are not thrown here. They are wrapped in the returned Response, so this method
     * always returns normally for a PelvemexException.
     */
    @POST
    @Path("/{uuid}/action=upgrade")
    public Response startUpgrade(@Context HttpServletRequest request, @PathParam("uuid") String uuid)
    {
        // Assigned on both paths, so the single return sees either an empty Response for success
        // or one wrapping a 500 built with UPGRADE_FAILED and empty message arguments.
        Response tbr;
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // The empty Response is created only after startUpgrade returns. A PelvemexException
            // skips its creation and goes to the catch.
            broker.startUpgrade();
            tbr = new Response();
        }
        catch (PelvemexException e)
        {
            tbr = new Response(createWebAppExceptionFromThrowableWith(e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.UPGRADE_FAILED, "", ""));
        }
        return tbr;
    }
    /**
     * Same pattern as startUpgrade: a PelvemexException is carried inside the Response instead of
     * escaping as an exception.
     */
    @POST
    @Path("/{uuid}/action=testSNMP")
    public Response testSNMP(@Context HttpServletRequest request, @PathParam("uuid") String uuid, Request<ApplianceSnmp> platformContainer)
    {
        // The entity from the request container goes straight to the broker's SNMP test. The
        // outcome travels in tbr as in startUpgrade, wrapping TEST_SNMP_FAILED on failure.
        Response tbr;
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.testSNMP(platformContainer.getEntity());
            tbr = new Response();
        }
        catch (PelvemexException e)
        {
            tbr = new Response(createWebAppExceptionFromThrowableWith(e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.TEST_SNMP_FAILED, "", ""));
        }
        return tbr;
    }

    /**
     * Third handler in the Response-wrapping style. Success yields an empty Response, and a
     * PelvemexException yields a Response holding a 500 with TEST_SYSLOG_FORWARDING_FAILED.
     */
    @POST
    @Path("/{uuid}/action=testSyslogForwarding")
    public Response testSyslogForwarding(@Context HttpServletRequest request, @PathParam("uuid") String uuid,
            Request<ApplianceSyslogForwarding> platformContainer)
    {
        Response tbr;
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.testSyslogForwarding(platformContainer.getEntity());
            tbr = new Response();
        }
        catch (PelvemexException e)
        {
            tbr = new Response(createWebAppExceptionFromThrowableWith(e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.TEST_SYSLOG_FORWARDING_FAILED, "", ""));
        }
        return tbr;
    }

    /**
     * Returns the broker's LACP configuration, reported as ApplianceLacp on failure.
     */
    @GET
    @Path("/{uuid}/lacp")
    public ApplianceLacp getLacpConfiguration(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getLacpConfiguration();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceLacp.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's IPMI configuration, reported as ApplianceIpmi on failure.
     */
    @GET
    @Path("/{uuid}/ipmi")
    public ApplianceIpmi getIpmiConfiguration(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getIpmiConfiguration();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceIpmi.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's syslog-forwarding configuration. The same DTO type is the body accepted
     * by testSyslogForwarding.
     */
    @GET
    @Path("/{uuid}/syslogForwarding")
    public ApplianceSyslogForwarding getSyslogForwardingConfiguration(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getSyslogForwardingConfig();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSyslogForwarding.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's alert counts, reported as ApplianceAlertCounts on failure.
     */
    @GET
    @Path("/{uuid}/alertCounts")
    public ApplianceAlertCounts getAlertCounts(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getAlertCounts();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceAlertCounts.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }
    /**
     * Same mapping as the other getters, except the identifier argument is an empty string instead
     * of DEFAULT_IDENTIFIER.
     */
    @GET
    @Path("/{uuid}/failedComponents")
    public ApplianceFailedComponents getFailedComponents(@PathParam("uuid") String uuid)
    {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getFailedComponents();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceFailedComponents.class.getSimpleName(), "");
        }
    }

    /**
     * Logs the request path with the uuid at debug level, then returns the broker's SNMP
     * configuration.
     */
    @GET
    @Path("/{uuid}/snmp")
    public ApplianceSnmp getSnmpConfiguration(@PathParam("uuid") String uuid)
    {
        restApiLogger.debug(String.format("GET /snmp/{%s}", uuid));
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getSnmpConfiguration();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSnmp.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * The body goes through validate() and then updateSnmpConfig inside one try, so the update
     * runs only when validation returns without throwing.
     */
    @PUT
    @Path("/{uuid}/snmp")
    public void updateSnmpConfiguration(@Context HttpServletRequest request, @PathParam("uuid") String uuid, ApplianceSnmp snmpConfig)
    {
        restApiLogger.debug(String.format("PUT {%s}/snmp ", uuid));
        // The body's toString is logged before validation, so the debug line shows the
        // configuration exactly as received.
        restApiLogger.debug("    " + snmpConfig.toString());
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try
        {
            //Validate the entity
            snmpConfig.validate();

            broker.updateSnmpConfig(snmpConfig);
        }
        catch (PelvemexException e)
        {
            // A PelvemexException from either validation or the update ends up here and is reported
            // as a 500.
            restApiLogger.error("Error modifying SNMP configuration.", e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.ERROR_MODIFYING_PROPERTIES,
                    ApplianceSnmp.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Wraps the user list in a Response instead of returning it bare. It logs the list at debug
     * level and any failure at error level before mapping it to 500.
     */
    @GET
    @Path("/{uuid}/snmpUser")
    public Response getSnmpUsers(@PathParam("uuid") String uuid)
    {
        restApiLogger.debug(String.format("GET {%s}/snmpUser", uuid));
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            List<ApplianceSnmpUser> users = broker.getSnmpUsers();
            restApiLogger.debug("SNMP users: " + users.toString());
            return new Response(users);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error retrieving SNMP users.", e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSnmpUser.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's result for the username unchanged. A null result is what the delete,
     * update and target handlers treat as a missing user. createSnmpTarget and updateSnmpTarget
     * call this method directly, so its logging and 500 mapping also apply there.
     */
    @GET
    @Path("/{uuid}/snmpUser/{username}")
    public ApplianceSnmpUser getSnmpUser(@PathParam("uuid") String uuid, @PathParam("username") String username)
    {
        restApiLogger.debug("GET /snmpUser/{" + username + "}");
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getSnmpUser(username);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error retrieving SNMP user " + username, e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSnmpUser.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Looks the user up first, so an unknown name gets 400 SNMP_CONFIG_ENTITY_NOT_FOUND instead of
     * reaching deleteSnmpUser. A broker failure in either call becomes 500 DELETE_SNMP_USER_FAILED
     * naming the username.
     */
    @DELETE
    @Path("/{uuid}/snmpUser/{username}")
    public void deleteSnmpUser(@PathParam("uuid") String uuid, @PathParam("username") String username)
    {
        restApiLogger.debug("DELETE /snmpUser/{" + username + "}");
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            ApplianceSnmpUser existingUser = broker.getSnmpUser(username);
            if (existingUser != null)
                broker.deleteSnmpUser(username);
            else // specify a non-existing user
            {
                // WebApplicationException is not a PelvemexException, so the catch below lets this
                // 400 pass through unchanged.
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND,
                        ApplianceSnmpUser.class.getSimpleName(), DEFAULT_IDENTIFIER);
            }
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error deleting SNMP user " + username, e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.DELETE_SNMP_USER_FAILED, username,"");
        }
    }

    /**
     * Creation goes through the broker's updateSnmpUser, the same call the PUT handler uses. Here
     * no lookup is made before writing.
     */
    @POST
    @Path("/{uuid}/snmpUser")
    public void createSnmpUser(@Context HttpServletRequest request, @PathParam("uuid") String uuid, ApplianceSnmpUser user)
    {
        restApiLogger.debug("POST /snmpUser");
        restApiLogger.debug("    " + user.toString());
        // validate(false) returns a ready-made WebApplicationException or null rather than
        // throwing. A non-null result is logged and rethrown unchanged before any broker is
        // fetched.
        WebApplicationException exception = user.validate(false);
        if (exception != null)
        {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.updateSnmpUser(user);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Error creating SNMP user " + user.getUsername(), e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.CREATE_SNMP_USER_FAILED, user.getUsername(),"");
        }
    }

    /**
     * Checks run in a fixed order: path and body names match, then validate(false), then the user
     * exists. Only after all three does the broker write happen.
     */
    @PUT
    @Path("/{uuid}/snmpUser/{username}")
    public void updateSnmpUser(@Context HttpServletRequest request, @PathParam("uuid") String uuid, @PathParam("username") String username, ApplianceSnmpUser user)
    {
        restApiLogger.debug("PUT /snmpUser/{" + username + "}");
        restApiLogger.debug("    " + user.toString());
        // String.equals is case-sensitive. A path username of admin with a body username of Admin
        // fails with 400 SNMP_INVALID_REQUEST, and so does a body with no username, since
        // equals(null) is false.
        if (!username.equals(user.getUsername()))
        {
            restApiLogger.debug("username in body is different than in request parameter.");
            throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_INVALID_REQUEST, "username", "username in body is different than in request parameter.");
        }
        // Validation runs only after the names match and uses the same false argument as
        // createSnmpUser.
        WebApplicationException exception = user.validate(false);
        if (exception != null)
        {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            // The lookup makes PUT update-only. An unknown username gets 400 instead of being
            // created, which only POST does through the same broker call.
            ApplianceSnmpUser existingUser = broker.getSnmpUser(username);
            if (existingUser != null)
                broker.updateSnmpUser(user);
            else // specify a non-existing user
            {
                // Thrown from inside the try but not caught by it, since it is not a
                // PelvemexException.
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, "ApplianceConfigSnmpUser", "");
            }
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Failed to update SNMP user " + username + " information.", e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.UPDATE_SNMP_USER_FAILED, username,"");
        }
    }

    /**
     * Returns the target list wrapped in a Response. createSnmpTarget reads this same broker list
     * to enforce its one-target limit.
     */
    @GET
    @Path("/{uuid}/snmpTarget")
    public Response getSnmpTargets(@PathParam("uuid") String uuid)
    {
        restApiLogger.debug(String.format("GET {%s}/snmpTarget", uuid));
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            List<ApplianceSnmpTarget> targets = broker.getSnmpTargets();
            return new Response(targets);
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSnmpTarget.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Returns the broker's target for the path id as is. A null result is what the delete and
     * update handlers treat as a missing target.
     */
    @GET
    @Path("/{uuid}/snmpTarget/{targetid}")
    public ApplianceSnmpTarget getSnmpTarget(@PathParam("uuid") String uuid, @PathParam("targetid") String id)
    {
        restApiLogger.debug("GET /snmpTarget/{" + id + "}");
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getSnmpTarget(id);
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    ApplianceSnmpTarget.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Mirrors deleteSnmpUser: look the target up, then call deleteTrapTarget only when it is
     * found. Here the broker is fetched before the try.
     */
    @DELETE
    @Path("/{uuid}/snmpTarget/{targetid}")
    public void deleteSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid, @PathParam("targetid") String id)
    {
        restApiLogger.debug("DELETE /snmpTarget/{" + id + "}");
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        ApplianceSnmpTarget target = null;
        try
        {
            target = broker.getSnmpTarget(id);
            if (target != null)
            {
                broker.deleteTrapTarget(id);
            }
            else // specify a non-existing target
            {
                // Not a PelvemexException, so this 400 is not converted into
                // DELETE_SNMP_TARGET_FAILED by the catch below.
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpTarget.class.getSimpleName(), DEFAULT_IDENTIFIER);
            }
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.DELETE_SNMP_TARGET_FAILED, id,"");
        }
    }

    /**
     * Order is validate, then the target-count limit, then the user check, then the write. An
     * invalid body is therefore rejected before any broker call is made.
     */
    @POST
    @Path("/{uuid}/snmpTarget")
    public void createSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid, ApplianceSnmpTarget target)
    {
        restApiLogger.debug("POST /snmpTarget");
        restApiLogger.debug("    " + target.toString());
        WebApplicationException exception = target.validate(false);
        if (exception != null)
        {
            restApiLogger.error(exception.toString());
            throw exception;
        }

        // Looked up outside the try. The WebApplicationExceptions thrown inside the try pass
        // through the PelvemexException catch unchanged.
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try
        {
            // do not allow more than one target
            List<ApplianceSnmpTarget> targets = broker.getSnmpTargets();
            // With one existing target the size is 1, so the request fails with 400
            // MAX_SNMP_TARGET_LIMIT_REACHED naming the new host. Only an empty list lets creation
            // continue.
            if (targets.size() > 0)
            {
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.MAX_SNMP_TARGET_LIMIT_REACHED, target.getHost());
            }
            // the user should exist already
            ApplianceSnmpUser user = this.getSnmpUser(uuid, target.getUsername());
            if (user == null) {
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
            }
            // Both new and existing targets are written through updateSnmpTarget.
            broker.updateSnmpTarget(target);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Failed to create SNMP trap target " + target.getHost(), e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.CREATE_SNMP_TARGET_FAILED, target.getHost(),"");
        }
    }

    /**
     * Checks run in order: path id matches body id, validate(true) passes, the target exists, the
     * referenced user exists. Only then is the target written.
     */
    @PUT
    @Path("/{uuid}/snmpTarget/{targetid}")
    public void updateSnmpTarget(@Context HttpServletRequest request, @PathParam("uuid") String uuid, @PathParam("targetid") String id, ApplianceSnmpTarget target)
    {
        restApiLogger.debug("PUT /snmpTarget/{" + id + "}");
        restApiLogger.debug("    " + target.toString());
        // A mismatch, including a body without an id, is answered with 400 and TE_CONTAINER_EMPTY
        // naming ApplianceSnmpTarget.
        if (!id.equals(target.getId()))
        {
            restApiLogger.debug("target id in body is different than in request parameter.");
            throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.TE_CONTAINER_EMPTY, ApplianceSnmpTarget.class.getSimpleName());
        }
        // validate gets true here and false in createSnmpTarget. Either way, a non-null result is
        // logged and thrown unchanged.
        WebApplicationException exception = target.validate(true);
        if (exception != null)
        {
            restApiLogger.error(exception.toString());
            throw exception;
        }
        // Fetched after the body checks, so a request rejected above never touches the broker.
        ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
        try
        {
            ApplianceSnmpTarget existingTarget = broker.getSnmpTarget(id);
            if (existingTarget == null)
            {
                // Thrown inside the try but not a PelvemexException, so the client receives this
                // 400 rather than UPDATE_SNMP_TARGET_FAILED.
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_CONFIG_ENTITY_NOT_FOUND, ApplianceSnmpTarget.class.getSimpleName(), "");
            }
            // the user should exist already
            ApplianceSnmpUser user = this.getSnmpUser(uuid, target.getUsername());
            if (user == null) {
                throw createWebAppException(HttpServletResponse.SC_BAD_REQUEST, ErrorCodes.SNMP_USER_NOT_FOUND, target.getUsername());
            }
            broker.updateSnmpTarget(target);
        }
        catch (PelvemexException e)
        {
            restApiLogger.error("Failed to update SNMP trap target " + id + " information.", e);
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.UPDATE_SNMP_TARGET_FAILED, id,"");
        }
    }

    @UnpublishedApi
    @GET
    @Path("/{uuid}/timezones")
    public List<String> getTimezones(@PathParam("uuid") String uuid) throws WebApplicationException {
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            return broker.getTimezones();
        }
        catch (PelvemexException e)
        {
            throw createWebAppExceptionFromThrowableWith(e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.FAILED_TO_FIND_DEFAULT_ENITY,
                    Appliance.class.getSimpleName(), DEFAULT_IDENTIFIER);
        }
    }

    /**
     * Handler in the Response-wrapping style. The ApplianceEmail body goes straight to
     * testAlertEmail, and a failure is wrapped with the same error code testSNMP uses.
     */
    @POST
    @Path("/{uuid}/action=testEmail")
    public Response testEmail(@PathParam("uuid") String uuid, ApplianceEmail email)
    {
        Response tbr;
        try
        {
            ApplianceBroker broker = (ApplianceBroker) responseProvider.getBroker(ManagedEntity.EntityTypeCode.PLATFORM.value(), this);
            broker.testAlertEmail(email);
            tbr = new Response();
        }
        catch (PelvemexException e)
        {
            tbr = new Response(createWebAppExceptionFromThrowableWith(e,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ErrorCodes.TEST_SNMP_FAILED, "", ""));
        }
        return tbr;
    }

    /**
     * Reports IID110, which corresponds to the v110 prefix in the class path.
     */
    @Override
    public RestApi.Version getVersion() {
        return RestApi.Version.IID110;
    }
}
