package com.pelvemex.api.rest.v310.dto.domain.beans;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Class defining Whether or not appliance should use a snapshot of last vdisk offset instead of failing the incomplete
 * VM snapshot.
 */
@XmlType
public class ApplianceAllowSnapshotIncompleteVm extends PelvemexObject
{
    private boolean isEnabled;

    /**
     * JAXB needs this no-arg constructor to unmarshal; the flag then stays false until set.
     */
    public ApplianceAllowSnapshotIncompleteVm()
    {
    }

    public ApplianceAllowSnapshotIncompleteVm(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    /**
     * Returns bool indicating whether or not appliance uses a snapshot of the virtual disk with the last offset
     * instead of failing an incomplete VM snapshot.
     *
     * @return Returns true or false.
     */
    @XmlAttribute
    public boolean getIsEnabled()
    {
        // Exposed as the "isEnabled" attribute, after the getter name; the matching setter is
        // setIsEnabled.
        return isEnabled;
    }

    /**
     * @param isEnabled
     *
     * @pelvemex.api.posparam Whether or not appliance should use a snapshot of last vdisk offset instead of failing the
     *                      incomplete VM snapshot
     */
    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    private void setIsEnabled(boolean isEnabled)
    {
        setEnabled(isEnabled);
    }
}
