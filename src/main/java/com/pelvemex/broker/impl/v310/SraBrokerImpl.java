/*
 * Receives an SRA request as a parsed XML DOM document, reads the command name and version strings
 * from its Command elements, and dispatches to the matching SraManager operation. For each
 * command, a private helper walks the parameters element named by SraParameterTagName and builds
 * the argument the manager call expects: target groups, replication params, prepare-failover/sync
 * params or a raw support string. Malformed parameters and manager failures thrown as SraException
 * or IOException are returned as an SraErrorResponse, while an empty document, a missing command
 * name or an unsupported command throws PelvemexException. The SRA and SRM versions live in static
 * fields that any request carrying them overwrites, so all instances share the most recent values.
 * A successful response gets the audit events of the current API session's operation attached as
 * its log.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.ApiSessionContext;
import com.pelvemex.api.rest.v310.broker.SraBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraError;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraErrorResponse;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraResponse;
import com.pelvemex.recovery.RecoveryManager;
import com.pelvemex.recovery.RecoveryManagerImpl;
import com.pelvemex.recovery.SraException;
import com.pelvemex.recovery.SraManager;
import com.pelvemex.recovery.SraManagerImpl;
import com.pelvemex.recovery.model.sra.PrepareFailoverSyncDevice;
import com.pelvemex.recovery.model.sra.PrepareFailoverSyncParams;
import com.pelvemex.recovery.model.sra.ReplicationDevice;
import com.pelvemex.recovery.model.sra.ReplicationParams;
import com.pelvemex.svg.manager.ServiceGroupManagerImpl;
import com.pelvemex.svg.model.ServiceGroup;
import com.pelvemex.svg.model.ServiceGroupManager;
import com.pelvemex.svg.model.capability.srm.SrmFailoverConfig;
import com.pelvemex.util.Constants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of APIs for services invoked via REST calls by Pelvemex SRA writers.
 */
public class SraBrokerImpl implements SraBroker {
    protected static Logger logger = Logger.getLogger("restapi");

    /**
     * Supported SRA request commands name.
     */
    protected enum SraCommandName {
        /**
         * Each constant carries the command name as it arrives in the request's Name element;
         * lookup ignores case, so these spellings only need to match letter for letter.
         */
        DISCOVER_ARRAYS("discoverArrays"),
        DISCOVER_DEVICES("discoverDevices"),
        SYNC_ONCE("syncOnce"),
        QUERY_SYNC_STATUS("querySyncStatus"),
        TEST_FAILOVER_START("testFailoverStart"),
        TEST_FAILOVER_STOP("testFailoverStop"),
        PREPARE_FAILOVER("prepareFailover"),
        FAILOVER("failover"),
        PREPARE_REVERSE_REPLICATION("prepareReverseReplication"),
        REVERSE_REPLICATION("reverseReplication"),
        PREPARE_RESTORE_REPLICATION("prepareRestoreReplication"),
        RESTORE_REPLICATION("restoreReplication"),
        SUPPORT("support"),
        /**
         * Written in lower case, but because getCommandNameType compares with equalsIgnoreCase a
         * request may send "QueryReplicationSettings" or any other casing.
         */
        QUERY_REPLICATION_SETTINGS("queryreplicationsettings");

        private String name = "";

        private SraCommandName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        /**
         * Linear scan over all constants comparing the wire name without regard to case, e.g.
         * "DISCOVERARRAYS" yields DISCOVER_ARRAYS. Returns null for an unknown name and for null
         * input, since equalsIgnoreCase(null) is false; the handler turns that null into a "not
         * supported" PelvemexException.
         */
        public static SraCommandName getCommandNameType(String name) {
            for (SraCommandName commandName : SraCommandName.values()) {
                if (commandName.name.equalsIgnoreCase(name)) {
                    return commandName;
                }
            }
            return null;
        }
    }

    /**
     * SRA request parameters child tag name.
     */
    protected enum SraParameterTagName {
        /**
         * Unlike command names, these tag names are matched exactly, because DOM
         * getElementsByTagName is case-sensitive. SUPPORT has no entry here; its payload is read
         * from a Request element instead.
         */
        DISCOVER_ARRAYS("DiscoverArraysParameters"),
        DISCOVER_DEVICES("DiscoverDevicesParameters"),
        SYNC_ONCE("SyncOnceParameters"),
        QUERY_SYNC_STATUS("QuerySyncStatusParameters"),
        TEST_FAILOVER_START("TestFailoverStartParameters"),
        TEST_FAILOVER_STOP("TestFailoverStopParameters"),
        PREPARE_FAILOVER("PrepareFailoverParameters"),
        FAILOVER("FailoverParameters"),
        PREPARE_REVERSE_REPLICATION("PrepareReverseReplicationParameters"),
        REVERSE_REPLICATION("ReverseReplicationParameters"),
        RESTORE_REPLICATION("RestoreReplicationParameters"),
        PREPARE_RESTORE_REPLICATION("PrepareRestoreReplicationParameters"),
        QUERY_REPLICATION_SETTINGS("QueryReplicationSettingsParameters");

        private String value = "";

        private SraParameterTagName(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * SRA version in the "Pelvemex-SRA-<version>" format. The version is of the SRA running on SRM.
     */
    private static String sraVersion = "Pelvemex-SRA-Unknown";

    /**
     * SRM version. The version is of the SRM that sent the request to the SRA.
     */
    private static String srmVersion = "Unknown";

    /**
     * Gets the SraManager object.
     *
     * @return SraManager
     */
    protected SraManager getSraManager() {
        // Every handler step fetches the manager through this protected method instead of holding
        // a field, so a subclass can substitute another implementation for all calls at once.
        return SraManagerImpl.getInstance();
    }

    /**
     * Gets the ServiceGroupManager object.
     *
     * @return ServiceGroupManager
     */
    protected ServiceGroupManager getServiceGroupManager() {
        // Used only by getFailoverGroupId, which scans every service group returned here for each
        // target device key.
        return ServiceGroupManagerImpl.getInstance();
    }

    /**
     * Gets the RecoveryManager object.
     *
     * @return RecoveryManager
     */
    protected RecoveryManager getRecoveryManager() {
        return RecoveryManagerImpl.getInstance();
    }

    @Override
    public String getSraVersion() {
        // Static value shared by all instances: the fixed prefix plus the SraVersion of the latest
        // request that carried a non-empty one, or the initial unknown placeholder if none has.
        return sraVersion;
    }

    @Override
    public String getSrmVersion() {
        // Like getSraVersion, reflects the latest request with a non-empty SrmVersion, or
        // "Unknown" before any such request.
        return srmVersion;
    }

    /**
     * The interface to accept SRA request by providing an XML based payload.
     *
     * @param xmlDoc The XML document object with all SRA request information.
     * @return The according response from SRA XML partner.
     * @throws PelvemexException If the request is empty, incomplete or the command is not supported.
     */
    @Override
    public SraResponse sraRequestHandler(Document xmlDoc) throws PelvemexException {
        // Return error if we are still initializing!
        if (!getSraManager().isReady()) {
            // The readiness check runs before the document is looked at, so while the manager is
            // not ready even a null document gets this error response rather than a
            // PelvemexException.
            SraErrorResponse errorResponse = new SraErrorResponse();
            SraError error = new SraError();
            errorResponse.setError(error);

            error.setDescription("VMstore services are being started or restarted.");
            error.setFixHint("Wait for a few minutes and try again.");

            getRecoveryManager().logDebugMessage("SRA command response (Error): " + error.toString());
            return errorResponse;
        }

        // A null document or one with no children fails here, before any version or command
        // parsing.
        if (xmlDoc == null || !xmlDoc.hasChildNodes()) {
            throw new PelvemexException("Unable to perform SRA command request.  The request data request is empty.");
        }

        RecoveryManagerImpl.logRecoveryDebugMessage("SRA request xmlDoc: " + xmlDoc.toString());

        // Parse the sraRequest object into the according command
        // and get the command name first.
        NodeList nodeList = xmlDoc.getElementsByTagName("Command");
        // All further lookups of SraVersion, SrmVersion and Name search inside every Command
        // element, and findElementTextValue returns null when none exists, which surfaces as the
        // missing-name exception below.
        if (nodeList == null) {
            throw new PelvemexException("Unable to perform SRA command request.  "
                    + "The command element and value is not available in the data request.");
        }

        // Only a non-empty value overwrites the static field, so a request without SraVersion
        // keeps the value from an earlier request; e.g. SraVersion "2.1" sets sraVersion to the
        // fixed prefix followed by "2.1".
        String srav = findElementTextValue(nodeList, "SraVersion");
        if (StringUtils.isNotEmpty(srav)) {
            sraVersion = "Pelvemex-SRA-" + srav;
        }
        RecoveryManagerImpl.logRecoveryDebugMessage("SRA version: " + sraVersion);

        String srmv = findElementTextValue(nodeList, "SrmVersion");
        if (StringUtils.isNotEmpty(srmv)) {
            srmVersion = srmv;
        }
        RecoveryManagerImpl.logRecoveryDebugMessage("SRM version: " + srmVersion);

        // Null when no Name element exists or when its first child is missing, so an empty <Name/>
        // also ends in this exception.
        String commandText = findElementTextValue(nodeList, "Name");
        if (commandText == null) {
            throw new PelvemexException("Unable to perform SRA command request.  "
                    + "The command name is not found in the data request.");
        }

        // An unknown name yields null here; the switch is then skipped and the null response check
        // reports the command as not supported.
        SraCommandName cmdName = SraCommandName.getCommandNameType(commandText);

        SraResponse response = null;
        if (cmdName != null) {
            try {
                switch (cmdName) {
                    case DISCOVER_ARRAYS:
                        response = getSraManager().discoverArrays();
                        break;
                    case DISCOVER_DEVICES: {
                        // ArrayId and PeerArrayId are taken from the first
                        // DiscoverDevicesParameters element that has them and passed unchecked, so
                        // either may reach the manager as null.
                        nodeList = xmlDoc.getElementsByTagName(SraParameterTagName.DISCOVER_DEVICES.getValue());
                        String arrayId = findElementTextValue(nodeList, "ArrayId");
                        String peerArrayId = findElementTextValue(nodeList, "PeerArrayId");
                        response = getSraManager().discoverDevices(arrayId, peerArrayId);
                        break;
                    }
                    case TEST_FAILOVER_START: {
                        // getSrmTargetGroups never throws on a malformed request; missing
                        // parameters or devices produce an empty list, which is still passed to
                        // the manager.
                        List<SraManagerImpl.SrmTargetGroup> targetGroups = getSrmTargetGroups(xmlDoc,
                                SraParameterTagName.TEST_FAILOVER_START);
                        response = getSraManager().testFailoverStart(targetGroups);
                        break;
                    }
                    case TEST_FAILOVER_STOP: {
                        List<SraManagerImpl.SrmTargetGroup> targetGroups = getSrmTargetGroups(xmlDoc,
                                SraParameterTagName.TEST_FAILOVER_STOP);
                        response = getSraManager().testFailoverStop(targetGroups);
                        break;
                    }
                    case FAILOVER: {
                        List<SraManagerImpl.SrmTargetGroup> targetGroups = getSrmTargetGroups(xmlDoc,
                                SraParameterTagName.FAILOVER);
                        response = getSraManager().failover(targetGroups);
                        break;
                    }
                    // Shares its parser with SYNC_ONCE and QUERY_SYNC_STATUS, but for this tag the
                    // parser accepts a missing PeerArrayId.
                    case PREPARE_FAILOVER:
                        PrepareFailoverSyncParams prepareFailoverParams = getPrepareFailoverSyncParams(xmlDoc,
                                SraParameterTagName.PREPARE_FAILOVER);
                        response = getSraManager().prepareFailover(prepareFailoverParams);
                        break;
                    case PREPARE_REVERSE_REPLICATION: {
                        // getReplicationParams throws SraException on any structural error, which
                        // the catch below converts into an error response.
                        ReplicationParams replicationParams = getReplicationParams(xmlDoc,
                                SraParameterTagName.PREPARE_REVERSE_REPLICATION);
                        response = getSraManager().prepareReverseReplication(replicationParams);
                        break;
                    }
                    case REVERSE_REPLICATION: {
                        ReplicationParams replicationParams = getReplicationParams(xmlDoc,
                                SraParameterTagName.REVERSE_REPLICATION);
                        response = getSraManager().reverseReplication(replicationParams);
                        break;
                    }
                    case PREPARE_RESTORE_REPLICATION: {
                        ReplicationParams replicationParams = getReplicationParams(xmlDoc,
                                SraParameterTagName.PREPARE_RESTORE_REPLICATION);
                        response = getSraManager().prepareRestoreReplication(replicationParams);
                        break;
                    }
                    case RESTORE_REPLICATION: {
                        ReplicationParams replicationParams = getReplicationParams(xmlDoc,
                                SraParameterTagName.RESTORE_REPLICATION);
                        response = getSraManager().restoreReplication(replicationParams);
                        break;
                    }
                    case SYNC_ONCE: {
                        PrepareFailoverSyncParams prepareFailoverSyncParams = getPrepareFailoverSyncParams(xmlDoc,
                                SraParameterTagName.SYNC_ONCE);
                        response = getSraManager().syncOnce(prepareFailoverSyncParams);
                        break;
                    }
                    case QUERY_SYNC_STATUS: {
                        PrepareFailoverSyncParams prepareFailoverSyncParams = getPrepareFailoverSyncParams(xmlDoc,
                                SraParameterTagName.QUERY_SYNC_STATUS);
                        response = getSraManager().querySyncStatus(prepareFailoverSyncParams);
                        break;
                    }
                    case SUPPORT: {
                        // The payload is passed to the manager as the raw text of the single
                        // Request element, without parsing here.
                        String jsonSupportRequest = getSupportRequest(xmlDoc);
                        response = getSraManager().processSupportRequest(jsonSupportRequest);
                        break;
                    }
                    case QUERY_REPLICATION_SETTINGS: {
                        ReplicationParams replicationParams = getReplicationParams(xmlDoc,
                                SraParameterTagName.QUERY_REPLICATION_SETTINGS);
                        response = getSraManager().queryReplicationSettings(replicationParams);
                        break;
                    }
                    // Every current constant has its own case, so this branch is only reached by a
                    // constant added without one; the response stays null and the command is
                    // reported as not supported.
                    default:
                        break;
                }
            } catch (SraException e) {
                // Empty message or fix hint is replaced by "-" so the returned error never has a
                // blank field.
                SraErrorResponse errorResponse = new SraErrorResponse();
                SraError error = new SraError();
                error.setDescription(StringUtils.isEmpty(e.getMessage()) ? "-" : e.getMessage());
                error.setFixHint(StringUtils.isEmpty(e.getFixHint()) ? "-" : e.getFixHint());
                errorResponse.setError(error);
                getRecoveryManager().logDebugMessage("SRA command response (Error): " + error.toString());
                return errorResponse;
            } catch (IOException ioe) {
                // ExceptionUtils.getMessage yields the exception's short class name followed by
                // its message; the fix hint is fixed because IOException carries none.
                SraErrorResponse errorResponse = new SraErrorResponse();
                SraError error = new SraError();
                error.setDescription(ExceptionUtils.getMessage(ioe));
                error.setFixHint("System error accessing internal files, please try again later.");
                errorResponse.setError(error);
                getRecoveryManager().logDebugMessage("SRA command response (Error): " + error.toString());
                return errorResponse;
            }
        }

        // Reached for an unknown command name and also when the manager itself returns null for a
        // known command.
        if (response == null) {
            throw new PelvemexException("Unable to perform SRA command request.  "
                    + "The command " + commandText + " is not supported.");
        }

        RecoveryManagerImpl.logRecoveryDebugMessage("SRA command response: " + response.toString());
        // Get the captured log if return value is success
        if (ApiSessionContext.getApiSessionContext( ) != null) {
            String log = getSraManager().getAuditEvents(ApiSessionContext.getApiSessionContext( ).getOperationId( ));
            if (StringUtils.isNotBlank(log)) {
                response.setLog(log);
            }
        }
        return response;
    }

    /**
     * Finds the text value of the given element tag name.
     *
     * @param nodeList The node list.
     * @param tagName The found tag name.
     * @return The tag value or NULL.
     */
    protected String findElementTextValue(NodeList nodeList, String tagName) {
        // Visits the list in document order and returns the first non-null value found under any
        // item, e.g. if the first Command lacks SrmVersion but the second has it, the second's
        // value is returned. An empty or null list gives null.
        if (nodeList != null && nodeList.getLength() > 0) {
            for (int i = 0; i < nodeList.getLength(); i++) {
                // The cast holds because the lists passed in come from getElementsByTagName, which
                // contains only elements.
                Element el = (Element) nodeList.item(i);
                String textValue = getTextValue(el, tagName);
                if (textValue != null) {
                    return textValue;
                }
            }
        }
        return null;
    }

    /**
     * Gets the value for the tag name within the given XML element.
     *
     * @param ele         The XML element
     * @param tagName     The tag name
     * @return The tag value (the caller should handle null)
     */
    private String getTextValue(Element ele, String tagName) {
        // Searches all descendants, not just direct children, so a matching tag nested deeper is
        // also found; only the first match in document order is read.
        String textVal = null;
        NodeList nl = ele.getElementsByTagName(tagName);
        if (nl != null && nl.getLength() > 0) {
            Element el = (Element) nl.item(0);
            // Only the first child node is read: a text child gives its text, including
            // whitespace-only text, while an empty element gives null, and an element child gives
            // null because an Element's node value is null.
            Node firstChild = el.getFirstChild();
            if (firstChild != null) {
                textVal = firstChild.getNodeValue();
            }
        }
        return textVal;
    }

    /**
     * Reads the target device keys from the request and matches each against the SRM failover configuration of the
     * service groups to create SrmTargetGroup objects.
     */
    private List<SraManagerImpl.SrmTargetGroup> getSrmTargetGroups(Document xmlDoc, SraParameterTagName parametersTagName) {

        // Malformed input returns this list empty rather than throwing; the caller cannot tell an
        // empty device list from a missing Parameters element except through the debug log.
        List<SraManagerImpl.SrmTargetGroup> targetGroups = new ArrayList<SraManagerImpl.SrmTargetGroup>();
        NodeList parametersNodes = xmlDoc.getElementsByTagName(parametersTagName.getValue());
        if (parametersNodes.getLength() == 0) {
            // no Parameters node found
            RecoveryManagerImpl.logRecoveryDebugMessage("Invalid SRA command input, no Parameters node found");
            return targetGroups;
        }

        // Only the first parameters element with the command's tag is used; any further ones are
        // ignored.
        Node parametersNode = parametersNodes.item(0);
        if (!parametersNode.hasChildNodes()) {
            // no child nodes found for parameters node
            RecoveryManagerImpl.logRecoveryDebugMessage("Invalid SRA command input, no child nodes found for parameters node");
            return targetGroups;
        }

        NodeList targetDevicesNodes = ((Element) parametersNode).getElementsByTagName("TargetDevices");
        if (targetDevicesNodes.getLength() == 0) {
            // no TargetDevices node found
            RecoveryManagerImpl.logRecoveryDebugMessage("Invalid SRA command input, no TargetDevices node found");
            return targetGroups;
        }

        // Collects TargetDevice elements at any depth under the first TargetDevices element, in
        // document order.
        NodeList targetDeviceNodes = ((Element) targetDevicesNodes.item(0)).getElementsByTagName("TargetDevice");

        for (int i = 0; i < targetDeviceNodes.getLength(); i++) {
            Node targetDeviceNode = targetDeviceNodes.item(i);

            // Use TargetDevice key (the full unique device key) selected for the target device
            NamedNodeMap attributes = targetDeviceNode.getAttributes();
            if (attributes != null) {
                // A TargetDevice without a key attribute is skipped silently and adds no group.
                Node keyAttribute = attributes.getNamedItem("key");
                if (keyAttribute != null) {
                    String targetDeviceKey = keyAttribute.getNodeValue();
                    if (targetDeviceKey != null) {
                        // Each key triggers a full scan of all service groups, so cost grows with
                        // devices times groups.
                        String failoverGroupId = getFailoverGroupId(targetDeviceKey);
                        SraManagerImpl.SrmTargetGroup targetGroup = null;
                        // A key matching a service group's SRM target key yields a group carrying
                        // that group's id and the AVAILABLE state; otherwise the group is built
                        // from the key alone.
                        if (failoverGroupId != null) {
                            // The target device key matches the SRM failover config of a service group
                            targetGroup = new SraManagerImpl.SrmTargetGroup(failoverGroupId, targetDeviceKey,
                                    SraManagerImpl.SrmTargetGroup.SrmGroup.AVAILABLE);
                        } else {
                            // No matching service group, use the target device key only
                            targetGroup = new SraManagerImpl.SrmTargetGroup(targetDeviceKey);
                        }
                        targetGroups.add(targetGroup);
                    }
                }
            }
        }

        return targetGroups;
    }

    /**
     * Gets the SRA generated failover group id for the specified SRA target device key.
     *
     * @param targetDeviceKey The SRA target device id
     * @return The id of the matching service group, or null if none matches.
     */
    private String getFailoverGroupId(String targetDeviceKey) {

        // Returns the id of the first service group, in the collection's iteration order, whose
        // SRM target key equals the device key exactly and case-sensitively; groups without an SRM
        // failover config are skipped.
        Collection<ServiceGroup> serviceGroups = getServiceGroupManager().getServiceGroups();

        for (ServiceGroup serviceGroup : serviceGroups) {
            SrmFailoverConfig srmFailoverConfig = serviceGroup.getSrmConfig();
            if (srmFailoverConfig == null) {
                continue;
            }

            String srmTargetKey = srmFailoverConfig.getSrmTargetKey();
            if (srmTargetKey == null || !srmTargetKey.equals(targetDeviceKey)) {
                continue;
            }

            return serviceGroup.getId();
        }

        return null;
    }

    /**
     * Creates ReplicationParams using SRA Replication parameters from SRA request XML document.
     *
     * @param xmlDoc The SRA request XML document
     * @param paramsTagName The parameters tag name of the command
     * @return The replication parameters
     * @throws SraException If the request format is invalid.
     */
    private ReplicationParams getReplicationParams(Document xmlDoc, SraParameterTagName paramsTagName) throws SraException {
        // Used by the reverse, restore and query-replication-settings commands; every structural
        // problem throws SraException, so a request either yields complete parameters or none.
        ReplicationParams replicationParams = new ReplicationParams();

        NodeList nodeList = xmlDoc.getElementsByTagName(paramsTagName.getValue());
        // Exactly one parameters element for the command's tag must exist anywhere in the
        // document; zero or two both fail.
        if (nodeList == null || nodeList.getLength() != 1) {
            throw new SraException("SRA command rquires exactly one Params tag", "Check your SRA request format");
        }

        Element paramsElement = (Element) nodeList.item(0);
        String arrayId = getTextValue(paramsElement, "ArrayId");
        String peerArrayId = getTextValue(paramsElement, "PeerArrayId");

        // Both ids are required here, unlike the prepare-failover parser, where the peer id may be
        // missing.
        if (StringUtils.isEmpty(arrayId) || StringUtils.isEmpty(peerArrayId)) {
            throw new SraException("Both arrayId and peerArrayId are rquired in the SRA command", "Check your SRA request format");
        }

        replicationParams.setArrayId(arrayId);
        replicationParams.setPeerArrayid(peerArrayId);

        String devices = "Devices";
        String device = "Device";
        // Only the query-replication-settings command lists its devices under
        // SourceDevices/SourceDevice; every other caller uses Devices/Device.
        if (paramsTagName == SraParameterTagName.QUERY_REPLICATION_SETTINGS) {
            devices = "SourceDevices";
            device = "SourceDevice";
        }

        NodeList devicesNodeList = paramsElement.getElementsByTagName(devices);
        // The count covers every matching descendant of the parameters element, so a nested second
        // container also fails this check.
        if (devicesNodeList.getLength() != 1) {
            throw new SraException("SRA command rquires exactly one Devices tag", "Check your SRA request format");
        }

        Element devicesElement = (Element) devicesNodeList.item(0);

        NodeList deviceNodeList = devicesElement.getElementsByTagName(device);

        // A device without a non-empty id aborts the whole request, discarding devices already
        // parsed.
        for (int i = 0; i < deviceNodeList.getLength(); i++) {
            Element deviceElement = (Element) deviceNodeList.item(i);

            ReplicationDevice repDevice = new ReplicationDevice();

            Attr idAttr = deviceElement.getAttributeNode("id");
            if (idAttr == null || StringUtils.isEmpty(idAttr.getValue())) {
                throw new SraException("No id found for some SRA devicees", "Check your SRA request format");
            }
            repDevice.setId(idAttr.getValue());

            // Only reverse replication reads per-device settings; for other commands each device
            // carries just its id.
            if (paramsTagName == SraParameterTagName.REVERSE_REPLICATION) {
                // SraReplicationSettings may be passed for reverse replication
                NodeList replicationSettingsNodeList = deviceElement.getElementsByTagName("SraReplicationSettings");

                // Zero SraReplicationSettings elements, and also more than one, fall to the else
                // branch and are treated as no settings.
                if (replicationSettingsNodeList.getLength() == 1) {
                    Element sraReplicationSettingsElement = (Element) replicationSettingsNodeList.item(0);

                    // If the request includes hfsEnabled tag then get the hfsEanbled information
                    // Please note since the request includes hfsEnabled so the signature is skipped.
                    boolean hfsEnabled = false;
                    NodeList hfsEnabledNodeList = sraReplicationSettingsElement.getElementsByTagName("HfsEnabled");
                    if (hfsEnabledNodeList.getLength() == 1) {
                        Element hfsEnabledElement = (Element) hfsEnabledNodeList.item(0);
                        String hfsEnabledVal = hfsEnabledElement.getTextContent();
                        hfsEnabled = Boolean.valueOf(hfsEnabledVal);
                    }

                    // Without hfsEnabled a signature is required, except that a missing signature
                    // skips the device when VMware certification testing is enabled.
                    if (hfsEnabled) {
                        repDevice.setHfsEnabled(hfsEnabled);
                        RecoveryManagerImpl.logRecoveryDebugMessage("Device " + idAttr.getValue() + " has included hfsEnabled information");

                    } else {
                        Attr replicationSettingsSig = sraReplicationSettingsElement.getAttributeNode("signature");
                        // With the certification-testing flag on and no signature attribute,
                        // continue skips the device entirely: it is never added to the returned
                        // list. An attribute that is present but empty still throws.
                        if (Constants.isVMwareCertificationTestingEnabled() && replicationSettingsSig == null) {
                            continue;

                        } else if (replicationSettingsSig == null || StringUtils.isEmpty(replicationSettingsSig.getValue())) {
                            //
                            // If there is no HfdEnabled and no signature then this signature check will fail.
                            //
                            throw new SraException("No replicationSettingsSig found for this SRA device", "Check your SRA request format");
                        }
                        // set the replication settings signature
                        repDevice.setSnapshotSchedulesHash(replicationSettingsSig.getValue());

                        // Collects the text of every SnapshotSchedule at any depth, in document
                        // order; zero schedules gives an empty list that is still passed on.
                        NodeList snapshotSchedulesNodeList = sraReplicationSettingsElement.getElementsByTagName("SnapshotSchedule");
                        List<String> encodedSnapshotSchedules = new ArrayList<String>(snapshotSchedulesNodeList.getLength());
                        for (int j = 0; j < snapshotSchedulesNodeList.getLength(); j++) {
                            Element snapshotScheduleElement = (Element) snapshotSchedulesNodeList.item(j);
                            String encodedSnapshotSchedule = snapshotScheduleElement.getTextContent();
                            encodedSnapshotSchedules.add(encodedSnapshotSchedule);
                        }

                        try {
                            // set the replication settings for the snapshot schedules
                            repDevice.setReplicationSettings(encodedSnapshotSchedules);
                            RecoveryManagerImpl.logRecoveryDebugMessage("Device " + idAttr.getValue() + " has included replicationSetting information");

                        } catch (Exception ex) {
                            // Any failure from setReplicationSettings is wrapped; its message goes
                            // into the second constructor argument, the slot other calls here use
                            // for the fix hint.
                            throw new SraException("Fail to setReplicationSettings to replicationDevice. ", ex.getMessage());
                        }
                    }

                } else {
                    // There are no replicationSettings information, this is fine
                    RecoveryManagerImpl.logRecoveryDebugMessage("The reverseReplication request does not include replicationSettings information");
                }
            }

            // Devices are appended in document order, except those skipped by the continue above.
            replicationParams.getDevices().add(repDevice);
        }

        return replicationParams;
    }

    /**
     * Parses the parameters shared by PREPARE_FAILOVER, SYNC_ONCE and QUERY_SYNC_STATUS, with the
     * tag deciding which fields are optional; any structural error throws SraException.
     * PeerArrayId may be missing only for PREPARE_FAILOVER, and is then left unset rather than set
     * to an empty value. Every SourceDevice needs a non-empty id, while syncId is required only
     * for QUERY_SYNC_STATUS; for the other two tags a missing or empty syncId is simply not set.
     * For example, a syncOnce request with an empty syncId succeeds, but a querySyncStatus request
     * with the same device is rejected.
     */
    private PrepareFailoverSyncParams getPrepareFailoverSyncParams(
            Document xmlDoc, SraParameterTagName parametersTagName) throws SraException {
        PrepareFailoverSyncParams prepareFailoverSyncParams = new PrepareFailoverSyncParams();

        NodeList nodeList = xmlDoc.getElementsByTagName(parametersTagName.getValue());
        if (nodeList == null || nodeList.getLength() != 1) {
            throw new SraException(
                    "SRA command rquires exactly one Params tag",
                    "Check your SRA request format");
        }

        Element paramsElement = (Element) nodeList.item(0);
        String arrayId = getTextValue(paramsElement, "ArrayId");
        String peerArrayId = getTextValue(paramsElement, "PeerArrayId");

        if (StringUtils.isEmpty(arrayId)) {
            throw new SraException(
                    "arrayId is rquired in the SRA command",
                    "Check your SRA request format");
        }
        if (StringUtils.isEmpty(peerArrayId) && parametersTagName != SraParameterTagName.PREPARE_FAILOVER) {
            throw new SraException(
                    "peerArrayId is rquired in the SRA command",
                    "Check your SRA request format");
        }

        prepareFailoverSyncParams.setArrayId(arrayId);
        if (StringUtils.isNotEmpty(peerArrayId)) {
            prepareFailoverSyncParams.setPeerArrayid(peerArrayId);
        }

        NodeList devicesNodeList = paramsElement.getElementsByTagName("SourceDevices");
        // Counts every SourceDevices descendant, so exactly one container must exist under the
        // parameters element.
        if (devicesNodeList.getLength() != 1) {
            throw new SraException(
                    "SRA command rquires exactly one SourceDevices tag",
                    "Check your SRA request format");
        }

        Element devicesElement = (Element) devicesNodeList.item(0);

        NodeList deviceNodeList = devicesElement.getElementsByTagName("SourceDevice");

        for (int i = 0; i < deviceNodeList.getLength(); i++) {
            Element deviceElement = (Element) deviceNodeList.item(i);

            PrepareFailoverSyncDevice device = new PrepareFailoverSyncDevice();

            Attr idAttr = deviceElement.getAttributeNode("id");
            if (idAttr == null || StringUtils.isEmpty(idAttr.getValue())) {
                throw new SraException("No id found for some SRA sync source devicees",
                        "Check your SRA request format");
            }
            device.setId(idAttr.getValue());

            Attr syncIdAttr = deviceElement.getAttributeNode("syncId");
            if (syncIdAttr == null || StringUtils.isEmpty(syncIdAttr.getValue())) {
                if (parametersTagName == SraParameterTagName.QUERY_SYNC_STATUS) {
                    throw new SraException("No syncId found for some source devicees in SRA request",
                            "Check your SRA request format");
                }

            } else {
                device.setSyncId(syncIdAttr.getValue());
            }

            prepareFailoverSyncParams.getDevices().add(device);
        }

        return prepareFailoverSyncParams;
    }

    /**
     * Xml 'Request' tag is expected in the support operation request string.
     */
    private String getSupportRequest(Document xmlDoc) throws SraException {
       // Exactly one Request element must exist anywhere in the document; getTextContent
       // concatenates all descendant text, unlike getTextValue, which reads only the first child.
       NodeList nodeList = xmlDoc.getElementsByTagName("Request");
       if (nodeList.getLength() != 1) {
           throw new SraException("Invalid support request", "Rerun command with -v to see more details");
       }

       // The support request is encoded json in the 'Request' element.
       Element element = (Element) nodeList.item(0);
       return element.getTextContent();
    }

}
