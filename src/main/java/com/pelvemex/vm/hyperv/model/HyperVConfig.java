/*
 * Holds a boolean access flag and seven limits as a plain bean whose getters and setters store and
 * return values unchanged, with no checks or conversion.
 */
package com.pelvemex.vm.hyperv.model;

import com.pelvemex.api.rest.util.Util;

public class HyperVConfig
{
	/**
	 * A primitive, so it reads false until its setter is called.
	 */
	private boolean allowRemoteShellAccess;

	/**
	 * Boxed like the other six limits, so each reads null until set and callers must handle null
	 * before unboxing.
	 */
	private Long maxTimeoutMs;

	private Long idleTimeoutMs;

	private Long maxConcurrentUsers;

	private Long maxShellRunTimeMs;

	private Long maxProcessesPerShell;

	private Long maxMemoryPerShellMB;

	private Long maxShellsPerUser;

	public boolean isAllowRemoteShellAccess()
	{
		return allowRemoteShellAccess;
	}

	public void setAllowRemoteShellAccess(boolean allowRemoteShellAccess)
	{
		this.allowRemoteShellAccess = allowRemoteShellAccess;
	}

	public Long getMaxTimeoutMs()
	{
		return maxTimeoutMs;
	}

	public void setMaxTimeoutMs(Long maxTimeoutms)
	{
		this.maxTimeoutMs = maxTimeoutms;
	}

	public Long getIdleTimeoutMs()
	{
		return idleTimeoutMs;
	}

	public void setIdleTimeoutMs(Long idleTimeout)
	{
		this.idleTimeoutMs = idleTimeout;
	}

	public Long getMaxConcurrentUsers()
	{
		return maxConcurrentUsers;
	}

	public void setMaxConcurrentUsers(Long maxConcurrentUsers)
	{
		this.maxConcurrentUsers = maxConcurrentUsers;
	}

	public Long getMaxShellRunTimeMs()
	{
		return maxShellRunTimeMs;
	}

	public void setMaxShellRunTimeMs(Long maxShellRunTimems)
	{
		this.maxShellRunTimeMs = maxShellRunTimems;
	}

	public Long getMaxProcessesPerShell()
	{
		return maxProcessesPerShell;
	}

	public void setMaxProcessesPerShell(Long maxProcessesPerShell)
	{
		this.maxProcessesPerShell = maxProcessesPerShell;
	}

	public Long getMaxMemoryPerShellMB()
	{
		return maxMemoryPerShellMB;
	}

	public void setMaxMemoryPerShellMB(Long maxMemoryPerShellMB)
	{
		this.maxMemoryPerShellMB = maxMemoryPerShellMB;
	}

	public Long getMaxShellsPerUser()
	{
		return maxShellsPerUser;
	}

	public void setMaxShellsPerUser(Long maxShellsPerUser)
	{
		this.maxShellsPerUser = maxShellsPerUser;
	}

	@Override
	public String toString()
	{
		// Passes this whole object to Util.toString; no fields are formatted here.
		return Util.toString(this);
	}
}
