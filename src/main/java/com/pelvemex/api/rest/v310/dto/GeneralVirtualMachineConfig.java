/*
 * Describes a virtual machine for XML transfer. Its name, identifiers, host, times, status and
 * power state are written as attributes, and its files are written as a nested element list. A
 * copy constructor duplicates another instance field by field, and toString delegates to
 * Util.toString.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class GeneralVirtualMachineConfig extends PelvemexObject{
    private String name;
    private String uuid;
    private String hostName;
    /**
     * Stored as a primitive long, so an unset time reads as 0 rather than null and is still
     * written as an attribute.
     */
    private long createTime;
    private long updateTime;
    private String status;
    private String powerState;
    private List<GeneralVirtualFileConfig> files;

    public GeneralVirtualMachineConfig(){

    }

    /**
     * A shallow copy: files is assigned the same List object, so adding or removing files through
     * either instance is seen by both. Passing null throws NullPointerException.
     */
    public GeneralVirtualMachineConfig(GeneralVirtualMachineConfig c){
        name = c.name;
        uuid = c.uuid;
        hostName = c.hostName;
        createTime = c.createTime;
        updateTime = c.updateTime;
        status = c.status;
        powerState = c.powerState;
        files = c.files;
    }

    @XmlAttribute
    public String getName(){ return name;}
    public void setName(String name){ this.name = name;}

    @XmlAttribute
    public String getUuid(){ return uuid; }
    public void setUuid(String uuid){ this.uuid = uuid; }

    @XmlAttribute
    public String getHostName(){ return hostName; }
    public void setHostName(String hostName){ this.hostName = hostName; }

    @XmlAttribute
    public long getCreateTime(){ return createTime; }
    public void setCreateTime(long createTime){ this.createTime = createTime; }

    @XmlAttribute
    public long getUpdateTime(){ return updateTime; }
    public void setUpdateTime(long updateTime){ this.updateTime = updateTime; }

    @XmlAttribute
    public String getStatus() { return status; }
    public void setStatus(String status){ this.status = status; }

    @XmlAttribute
    public String getPowerState(){ return powerState; }
    public void setPowerState(String powerState){ this.powerState = powerState; }

    /**
     * Written as repeated child elements rather than as an attribute, since it holds nested file
     * configs.
     */
    @XmlElement
    public List<GeneralVirtualFileConfig> getFiles() { return files; }
    public void setFiles(List<GeneralVirtualFileConfig> files) { this.files = files; }

    @Override
    public String toString() {
        return Util.toString(this);
    }
}
