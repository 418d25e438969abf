package com.pelvemex.api.rest.v300.dto.domain.beans.repl;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Data related to the virtual replication setting.
 */
@XmlRootElement
public class VirtualMachineReplicationConfig extends
        com.pelvemex.api.rest.v110.dto.domain.beans.repl.VirtualMachineReplicationConfig
{
    // indicate if this replication config is the system default replication policy
    private boolean isSystemDefault;

    /**
     * Both flags are primitives, so they are always marshalled and default to false. The "Is" in
     * the getter names makes the attribute names isSystemDefault and isDisabled.
     */
    private boolean isDisabled;

    @XmlAttribute
    public boolean getIsSystemDefault()
    {
        return isSystemDefault;
    }

    public void setIsSystemDefault(final boolean value)
    {
        isSystemDefault = value;
    }

    @XmlAttribute
    public boolean getIsDisabled()
    {
        return isDisabled;
    }

    public void setIsDisabled(final boolean value)
    {
        isDisabled = value;
    }
}
