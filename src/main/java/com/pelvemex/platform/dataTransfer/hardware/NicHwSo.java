/*
 * Carries one member NIC of a bond for XStream transfer: its role, carrier, duplex and its own
 * copy of a port. The NIC status is worked out once, from the port, when the full constructor
 * runs.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;
import com.pelvemex.util.Util;

@XStreamAlias("NicHwSo")
public class NicHwSo extends Deserializable
{
    public static final String NIC_ROLE_ACTIVE = "Active";
    public static final String NIC_ROLE_SLAVE  = "Slave";
	public PortHwSo port;
	public String role;
	public String carrier;
	public String duplex;
	public String status; // this status depends on port status
	
	/**
	 * A port with speed above zero counts as OK. Otherwise the port's own status is used, or
	 * "unknown" when that status is null. With no port, the result is the "nic port is null" text.
	 */
	protected String portToStatus()
	{
		String status = "Unknown, nic port is null.";
		if( port != null )
		{
			if( port.speed > 0 )
				status = Util.UPPERCASE_OK_STATUS;
			else
			{
				status = port.status;
				if(status == null) status = "unknown";
			}
		}
		
		return status;
	}

	public NicHwSo() 
	{
	}

	public NicHwSo(String role, String carrier, String duplex, PortHwSo port) 
	{
		this.role = role;
		this.carrier = carrier;
		this.duplex = duplex;
		if( port != null )
		{
			// The port is copied with clone, so later changes to the caller's PortHwSo do not
			// reach this NIC.
			this.port = port.clone();
		}
		
		// This must come after the port is assigned, because portToStatus reads this.port.
		this.status = portToStatus();
	}
}
