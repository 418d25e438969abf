/*
 * Wraps a list of disks so that it can be handled as a BaseListSo. getList returns the field
 * itself, not a copy.
 */
package com.pelvemex.platform.dataTransfer.hardware;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.platform.dataTransfer.BaseListSo;

import java.util.ArrayList;

@XStreamAlias("DiskHwListSo")
public class DiskHwListSo extends BaseListSo 
{
	public String dummy = "";
	public ArrayList<DiskHwSo> list = new ArrayList<DiskHwSo>();

	@Override
	public ArrayList getList() 
{		
		return list;
	}
}
