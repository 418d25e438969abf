/*
 * Bundles a preferred replication IP, a list of replication IPs, a port and a passphrase into one
 * JAXB root element. The class only stores these values: it does not check that the preferred IP
 * appears in the list, and it does not copy the list it is given.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.repl;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class VAAIDatastoreReplInfo extends PelvemexObject
{

    // These information are needed in order to replicate the VAAI Datastore.
    private String replPreferredIp;
    private List<String> replIps;
    private int replPort;
    private String replPassphrase;

    public VAAIDatastoreReplInfo()
    {
    }

    @XmlAttribute
    public String getReplPreferredIp()
    {
        return replPreferredIp;
    }

    public void setReplPreferredIp(
            final String replPreferredIp)
    {
        this.replPreferredIp = replPreferredIp;
    }

    @XmlAttribute
    public List<String> getReplIps()
    {
        return replIps;
    }

    public void setReplIps(
            final List<String> replIps)
    {
        // Stores the caller's list reference, so later changes the caller makes to that list show
        // through getReplIps.
        this.replIps = replIps;
    }

    @XmlAttribute
    public int getReplPort()
    {
        return replPort;
    }

    public void setReplPort(
            final int replPort)
    {
        this.replPort = replPort;
    }

    @XmlAttribute
    public String getReplPassphrase()
    {
        return replPassphrase;
    }

    public void setReplPassphrase(
            final String replPassphrase)
    {
        this.replPassphrase = replPassphrase;
    }

}
