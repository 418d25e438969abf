/*
 * XStream list wrapper whose getList returns the list field itself, not a copy; dummy starts as an
 * empty string.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("IdValueListSo")
public class IdValueListSo extends BaseListSo {
	public String dummy = "";
	public ArrayList<IdValueSo> list = new ArrayList<>();

	@Override
	public ArrayList getList() {
		return list;
	}
}
