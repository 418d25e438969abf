/*
 * Holds one NFS access rule as a JAXB root element. The rule has a client address range and a
 * vmstore address range, each given as low and high strings, plus an allow flag. Each getter
 * carries @XmlAttribute, so the five values marshal as attributes of the element, and isEqual
 * compares two rules by value.
 */
package com.pelvemex.sm.domain.beans.nfsaccess;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class NFSAccessConfiguration extends PelvemexObject
{
    /**
     * The low and high strings bound each range, and they are stored exactly as given, with no
     * check on format or order.
     */
    private String clientIpLow;
    private String clientIpHigh;
    private String vmstoreIpLow;
    private String vmstoreIpHigh;
    private boolean allow;

    @XmlAttribute
    public String getClientIpLow()
    {
        return this.clientIpLow;
    }

    public void setClientIpLow(String clientIpLow)
    {
        this.clientIpLow = clientIpLow;
    }

    @XmlAttribute
    public String getClientIpHigh()
    {
        return this.clientIpHigh;
    }

    public void setClientIpHigh(String clientIpHigh)
    {
        this.clientIpHigh = clientIpHigh;
    }

    @XmlAttribute
    public String getVmstoreIpLow()
    {
        return this.vmstoreIpLow;
    }

    public void setVmstoreIpLow(String vmstoreIpLow)
    {
        this.vmstoreIpLow = vmstoreIpLow;
    }

    @XmlAttribute
    public String getVmstoreIpHigh()
    {
        return this.vmstoreIpHigh;
    }

    public void setVmstoreIpHigh(String vmstoreIpHigh)
    {
        this.vmstoreIpHigh = vmstoreIpHigh;
    }

    @XmlAttribute
    public boolean getAllow()
    {
        return this.allow;
    }

    public void setAllow(boolean allow)
    {
        this.allow = allow;
    }

    /**
     * Compares all five values: the four range strings with String.equals and allow with ==. A
     * null argument returns false instead of being dereferenced.
     */
    public boolean isEqual(NFSAccessConfiguration other)
    {
        if (other == null)
        {
            return false;
        }
        return this.clientIpLow.equals(other.clientIpLow) &&
                this.clientIpHigh.equals(other.clientIpHigh) &&
                this.vmstoreIpLow.equals(other.vmstoreIpLow) &&
                this.vmstoreIpHigh.equals(other.vmstoreIpHigh) &&
                this.allow == other.allow;
    }
}
