/*
 * Carries one network bond for XStream transfer: its name, address, type, parent reference and
 * member NICs. updateOverallAllStatus reads the NICs in nicList and stores their combined health
 * in nicsSatus, so it must run after the list is filled.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.Deserializable;
import com.pelvemex.util.Util;

import java.util.ArrayList;

@XStreamAlias("NetBondHwSo")
public class NetBondHwSo extends Deserializable
{
	public String locator;
	public String status;
	public String bondName;
	public String ipAddress;
	public int bondType;
	public int parentType;
	public String parentId;
	/**
	 * This starts as "" and stays so until updateOverallAllStatus runs.
	 */
	public String nicsSatus = ""; // summary status of all nics in the bond
	public String macAddress = "";
	
	public ArrayList<NicHwSo> nicList;

	public NetBondHwSo() 
	{
		this.nicList = new ArrayList<NicHwSo>();
	}
	
	public NetBondHwSo(String locator, String status, String bondName, String ipAddress,
			int bondType, int parentType, String parentId, String macAddress) 
	{
		this.nicList = new ArrayList<NicHwSo>();

		this.locator = locator;
		this.status = status;
		this.bondName = bondName;
		this.ipAddress = ipAddress;
		this.bondType = bondType;
		this.parentType = parentType;
		this.parentId = parentId;
		this.macAddress = macAddress;
	}
	
	/**
	 * Builds one line for each NIC whose status Util does not count as OK, in the form "locator:
	 * status". If no line is built, it stores Util.UPPERCASE_OK_STATUS instead, and that also
	 * happens when nicList is null or empty.
	 */
	public void updateOverallAllStatus()
	{
		if( nicList == null )
		{
			nicsSatus = "";
		}
		
		String separator = "";
		StringBuffer status = new StringBuffer("");		
		if( nicList != null )
		{
			for( NicHwSo nicHwSo : nicList )
			{
				if( !Util.isHardwareStatusOk( nicHwSo.status ) )
				{
					status.append(separator);
					// A NIC without a port is still reported, under the name "Unknown NIC port".
					status.append( nicHwSo.port == null ? "Unknown NIC port" : nicHwSo.port.locator);
					status.append(": ");
					status.append(nicHwSo.status);
	
					// The separator is empty before the first problem line and "\n" after it, so
					// lines are joined with no leading newline.
					if( separator.isEmpty() )
					{
						separator = "\n";
					}
				}
			}
		}
		
		if( status.toString().isEmpty() )
		{
			nicsSatus = Util.UPPERCASE_OK_STATUS;
		}
		else
		{
			nicsSatus = status.toString();
		}
	}
}
