/*
 * Wraps a list of network interfaces for serialization under the NetworkInterfaceList alias.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("NetworkInterfaceList")
public class NetworkInterfaceList extends Deserializable {
    public ArrayList<NetworkInterface> interfaces;

    public NetworkInterfaceList() {
    }

    /**
     * Copies each element through the NetworkInterface copy constructor. A null source or null
     * list leaves interfaces null, and a null element becomes an empty NetworkInterface.
     */
    public NetworkInterfaceList(NetworkInterfaceList source) {
        this();
        if (source == null) {
            return;
        }
        if (source.interfaces == null) {
            return;
        }
        this.interfaces = new ArrayList<>();
        for (NetworkInterface obj : source.interfaces) {
            this.interfaces.add(new NetworkInterface(obj));
        }
    }

    public NetworkInterfaceList(List<NetworkInterface> interfaces) {
        // Makes a shallow copy; a null argument throws NullPointerException.
        this.interfaces = new ArrayList<>(interfaces);
    }

    public List<NetworkInterface> getInterfaces() {
        return interfaces;
    }
}
