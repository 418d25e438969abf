package com.pelvemex.api.rest.v310.dto.domain.beans.hyperv;

import com.google.gson.Gson;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Hyper-V configuration parameters.
 *
 */
@XmlRootElement
public class HyperVConfig extends PelvemexObject {
    /**
     * The primitive boolean defaults to false, so remote shell access stays off until set and is
     * always marshalled. The boxed Longs below stay null until set.
     */
    private boolean allowRemoteShellAccess;
    private Long idleTimeoutMs;
    private Long maxProcessesPerShell;
    private Long maxMemoryPerShellMB;
    private Long maxShellsPerUser;
    private Long maxConcurrentUsers;
    private Long maxTimeoutMs;
    private Long maxShellRunTimeMs;


    /**
     * Allow remote PowerShell on Hyper-V.
     * If this parameter is set to true, remote PowerShell is allowed.
     * When set to false, it disallows PowerShell.
     */
    @XmlAttribute
    public boolean getAllowRemoteShellAccess() {
        return allowRemoteShellAccess;
    }

    public void setAllowRemoteShellAccess(boolean allowRemoteShellAccess) {
        this.allowRemoteShellAccess = allowRemoteShellAccess;
    }



    /**
     * Max timeout for a remote PowerShell command in milliseconds.
     */
    @XmlAttribute
    public Long getMaxTimeoutMs() {
        return maxTimeoutMs;
    }

    /**
     * The Ms fields are milliseconds, so 60000 means one minute.
     */
    public void setMaxTimeoutMs(Long maxTimeoutms) {
        this.maxTimeoutMs = maxTimeoutms;
    }



    /**
     * Inactivity timeout for a remote PowerShell command in milliseconds.
     */
    @XmlAttribute
    public Long getIdleTimeoutMs() {
        return idleTimeoutMs;
    }

    public void setIdleTimeoutMs(Long idleTimeoutms) {
        this.idleTimeoutMs = idleTimeoutms;
    }




    public Long getMaxConcurrentUsers() {
		return maxConcurrentUsers;
	}

	public void setMaxConcurrentUsers(Long maxConcurrentUsers) {
		this.maxConcurrentUsers = maxConcurrentUsers;
	}



    /**
     * Max running time of a remote PowerShell command in milliseconds.
     */
    @XmlAttribute
    public Long getMaxShellRunTimeMs() {
        return maxShellRunTimeMs;
    }

    public void setMaxShellRunTimeMs(Long maxShellRunTimems) {
        this.maxShellRunTimeMs = maxShellRunTimems;
    }



    /**
     * Max number of processes per remote PowerShell session.
     */
    @XmlAttribute
    public Long getMaxProcessesPerShell() {
        return maxProcessesPerShell;
    }

    public void setMaxProcessesPerShell(Long maxProcessesPerShell) {
        this.maxProcessesPerShell = maxProcessesPerShell;
    }



    /**
     * Max memory per remote PowerShell session, in MB.
     */
    @XmlAttribute
    public Long getMaxMemoryPerShellMB() {
        return maxMemoryPerShellMB;
    }

    /**
     * The value is in megabytes, so 2048 means 2 GB.
     */
    public void setMaxMemoryPerShellMB(Long maxMemoryPerShellMB) {
        this.maxMemoryPerShellMB = maxMemoryPerShellMB;
    }



    /**
     * Max concurrent sessions allowed per user.
     */
    @XmlAttribute
    public Long getMaxShellsPerUser() {
        return maxShellsPerUser;
    }

    public void setMaxShellsPerUser(Long maxShellsPerUser) {
        this.maxShellsPerUser = maxShellsPerUser;
    }



    /**
     * Returns a JSON representation of the object.
     * @return A JSON representation of the object.
     */
   	public String toJson() {
   		// Gson reads fields rather than getters, so the JSON keys are the field names. Null Longs
   		// are left out by default.
   		return new Gson().toJson(this);
   	}

}
