package com.pelvemex.util;

import java.net.InetAddress;

import org.apache.commons.lang.StringUtils;

/**
 * This class has the commonly used host related methods
 */
public class HostUtil {
    public static final String HOST_CANNOT_BE_RESOLVED_MESSAGE = "Host cannot be resolved: ";
    public static final String HOST_NAME_OR_IP_ADDRESS_MUST_BE_SPECIFIED_MESSAGE = "Host name or IP address must be specified";

    /**
     * Check whether the given hostname is valid or not.
     * Host is valid if it can be resolved into IP address using DNS or name service
     * successfully. If the host cannot be resolved, then it is considered as an
     * invalid host name.
     *
     * @param hostName
     * @throws Exception If the given hostname is blank or cannot be resolved into an IP address.
     */
    public static void validateHost(String hostName) throws Exception {
        // Blank input (null, empty or whitespace) is rejected before any lookup is attempted.
        if (StringUtils.isBlank(hostName)) {
            throw new Exception(HOST_NAME_OR_IP_ADDRESS_MUST_BE_SPECIFIED_MESSAGE);
        }
        try {
            // A literal IP address is only checked for format. A name goes through DNS or the name
            // service, so this call can block.
            InetAddress.getByName(hostName);
        } catch (Exception any) {
            // Any lookup failure is reported with the host name, and the original exception is
            // kept as the cause.
            throw new Exception(HOST_CANNOT_BE_RESOLVED_MESSAGE + hostName, any);
        }
    }

    /**
     * Check whether ipConfig field is valid or not
     *
     * @param ipConfigField
     * @param fieldName
     * @throws Exception If ipConfig field cannot be resolved into an IP address.
     */
    public static void validateIpConfigField(String ipConfigField, String fieldName) throws Exception {
        try {
            validateHost(ipConfigField);
        } catch (Exception ex) {
            // Only the message is carried over, prefixed with the field name, e.g. "Netmask field
            // does not have a valid value: ...". The cause is dropped.
            throw new Exception(fieldName + " field does not have a valid value: " + ex.getMessage());
        }
    }

    /**
     * Check whether portNumer is integer, and is within portRange
     *
     * @param portNumber, port number
     * @param rangeStart lower bound of port range
     * @param rangeEnd upper bound of port range
     */
    public static void validatePortRange(String portNumber, int rangeStart, int rangeEnd) throws Exception {
        int port;
        // first check whether portNumber is integer
        try {
            // A null, empty or space-padded string fails to parse and is reported as a format
            // error.
            port = Integer.parseInt(portNumber);
        } catch (NumberFormatException ne) {
            throw new Exception("Port number is not in valid format.");
        }

        // check whether port number is within port range
        if (port < rangeStart || port > rangeEnd) {
            throw new Exception("Port number " + portNumber + " is out of range of [" + rangeStart + ", "
                    + rangeEnd + "]");
        }
    }

    /**
     * Check whether IP configuration arguments are valid or not
     *
     * @param ip
     * @param gateway
     * @param netmask
     * @param vlanId
     * @throws Exception, If any of the ipConfig fields is not valid
     */
    public static void validateIpConfig(String ip, String gateway, String netmask, String vlanId) throws Exception {
        // The IP address and netmask are required and are checked in this order, so only the first
        // failure is reported. The gateway and VLAN are checked only when they are not blank.
        validateIpConfigField(ip, "IP address");
        validateIpConfigField(netmask, "Netmask");
        if (!StringUtils.isBlank(gateway)) {
            validateIpConfigField(gateway, "Gateway");
        }
        if (!StringUtils.isBlank(vlanId)) {
            validateVlanId(vlanId);
        }
    }

    /**
     * Check whether VLAN Id is an integer in range [0, 4094] or not
     *
     * @param vlanId
     * @throws Exception VLAN Id is null, empty, not an integer, or not in range of [0, 4094]
     */
    public static void validateVlanId(String vlanId) throws Exception {
        final int mendatoryVlanIdMin = 0;
        final int mendatoryVlanIdMax = 4094;
        // Only null and empty are caught here. Whitespace-only input reaches parseInt and fails as
        // a format error.
        if (vlanId == null || vlanId.isEmpty()) {
            throw new Exception("VLAN ID is empty.");
        }
        int vlanIdNumber;
        // first check whether vlanId is an integer
        try {
            vlanIdNumber = Integer.parseInt(vlanId);
        } catch (NumberFormatException nfe) {
            throw new Exception("VLAN ID is not in proper format, please specify an integer ranged from " +
               mendatoryVlanIdMin + " to " + mendatoryVlanIdMax + ".");
        }
        // check whether VLAN Id number is within [0, 4094]
        if (vlanIdNumber < mendatoryVlanIdMin || vlanIdNumber > mendatoryVlanIdMax) {
            throw new Exception("VLAN ID " + vlanId + " is out of range of [" + mendatoryVlanIdMin + ", "
                    + mendatoryVlanIdMax + "]");
        }
    }

}
