/*
 * Declares one method that supplies a set of IP address strings.
 */
package com.pelvemex.util.vmware;

import java.util.Set;

public interface DatastoreIpAddressProvider
{
    public Set<String> getIpAddresses();
}
