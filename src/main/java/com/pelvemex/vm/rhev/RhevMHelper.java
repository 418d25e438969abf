/*
 * Adds a pelvemex permissions section to an OVF XML string. The OVF is parsed into a DOM with
 * external entity and DTD loading turned off, and an xmlns:pelvemex declaration is set on the root
 * element. A Section typed pelvemex:PelvemexSystemSection_Type is built, holding one VmPermission
 * element per permission. That section is appended to the first child of the first document node
 * whose xsi:type is ovf:VirtualSystem_Type, and the document is serialized back to a string. Every
 * failure surfaces as RhevException.
 */
package com.pelvemex.vm.rhev;

import com.pelvemex.util.Log;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Merges RHEV VM permissions into an OVF document as a custom pelvemex section.
 */
public class RhevMHelper
{
    // Logger
    private static final Logger logger = Logger.getLogger("rhev");

    // Namespace prefix and element/attribute names
    public static final String TINRI_PREFIX = "pelvemex";
    /**
     * Written on each Role, User and Group element as pelvemex:id and pelvemex:name.
     */
    public static final String ID = TINRI_PREFIX + ":id";
    public static final String NAME = TINRI_PREFIX + ":name";
    public static final String VM_PERMISSION_CONFIG_KEY = "VmPermissions";

    // Namespace URL
    public static final String PELVEMEX_URL = "http://www.vendor.example";

    public static String populatePermissionsToOVF(String ovfString, List<RhevVmPermission> permissions)
            throws RhevException
    {
        // Assertions only run when enabled. Without them a null permissions list reaches
        // CollectionUtils.isEmpty, which treats null as empty, and the OVF is returned unchanged.
        assert (StringUtils.isNotBlank(ovfString)) : " OVF string is blank";
        assert (permissions != null) : "permissions is null";

        if (CollectionUtils.isEmpty(permissions))
        {
            return ovfString;
        }

        try
        {
            // setFeature throws ParserConfigurationException when the chosen parser lacks a
            // feature; the broad catch below turns that into a RhevException.
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs from the OVF
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilderFactory.setXIncludeAware(false);
            documentBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            Document document = documentBuilder.parse(new InputSource(new StringReader(ovfString)));
            // The factory is not namespace-aware by default. Prefixed names such as "xsi:type" and
            // "pelvemex:id" are therefore handled as plain strings, and the literal prefixes in the
            // OVF must match.
            Element docElement = document.getDocumentElement();

            // Build xml to append
            docElement.setAttribute("xmlns:pelvemex", PELVEMEX_URL);

            // The section is built before the target node is found; if there is no VirtualSystem,
            // it is dropped and the method throws.
            Element pelvemexSystem = document.createElement("Section");
            pelvemexSystem.setAttribute("xsi:type", "pelvemex:PelvemexSystemSection_Type");
            pelvemexSystem.setAttribute("ovf:required", "false");

            Element vmPermissions = document.createElement(VM_PERMISSION_CONFIG_KEY);
            pelvemexSystem.appendChild(vmPermissions);

            for (RhevVmPermission permission : permissions)
            {
                Element vmPermission = document.createElement("VmPermission");

                // Role, User and Group are each optional. A permission with none of them still
                // yields an empty VmPermission element, so the number of VmPermission children
                // equals the list size.
                if (permission.getRole() != null)
                {
                    Element role = document.createElement("Role");
                    role.setAttribute(ID, permission.getRole().getId());
                    role.setAttribute(NAME, permission.getRole().getName());
                    vmPermission.appendChild(role);
                }

                if (permission.getUser() != null)
                {
                    Element user = document.createElement("User");
                    user.setAttribute(ID, permission.getUser().getId());
                    user.setAttribute(NAME, permission.getUser().getName());
                    vmPermission.appendChild(user);
                }

                if (permission.getGroup() != null)
                {
                    Element group = document.createElement("Group");
                    group.setAttribute(ID, permission.getGroup().getId());
                    group.setAttribute(NAME, permission.getGroup().getName());
                    vmPermission.appendChild(group);
                }

                vmPermissions.appendChild(vmPermission);
            }

            // Fetch the VirtualSystem in order to append the permissions to it.
            Node envelope = document.getFirstChild();
            NodeList children = envelope.getChildNodes();
            Node virtualSystem = null;
            for (int i = 0; i < children.getLength(); i++)
            {
                Node child = children.item(i);
                if (child != null && child.getNodeType() == Node.ELEMENT_NODE)
                {
                    Node typeAttribute = child.getAttributes().getNamedItem("xsi:type");
                    if (typeAttribute != null && typeAttribute.getNodeValue().equals("ovf:VirtualSystem_Type"))
                    {
                        virtualSystem = child;
                        break;
                    }
                }
            }

            if (virtualSystem != null)
            {
                virtualSystem.appendChild(pelvemexSystem);

                // Build the OVF string with updated permissions
                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                // A Transformer created without a stylesheet copies the DOM as is. The output is
                // therefore the parsed OVF plus the new xmlns attribute and section, written with
                // the transformer's default output settings.
                Transformer transformer = transformerFactory.newTransformer();
                DOMSource domSource = new DOMSource(document);
                StringWriter writer = new StringWriter();
                StreamResult result = new StreamResult(writer);

                transformer.transform(domSource, result);
                return writer.getBuffer().toString();
            }
            else
            {
                throw new RhevException("Can not find ovf:VirtualSystem_Type in OVF.");
            }
        }
        catch (Throwable e)
        {
            // The RhevException thrown above for a missing VirtualSystem passes through as is.
            // Anything else, including Errors, is logged with a backtrace and wrapped, using
            // toString when the message is blank, as with a bare NullPointerException.
            if (e instanceof RhevException)
            {
                throw (RhevException) e;
            }

            logger.error("populatePermissionsToOVF failed" + Log.backtrace(e));
            throw new RhevException(
                    "Failed to populate permission to OVF file. Reason: " + (StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.toString()));
        }
    }
}
