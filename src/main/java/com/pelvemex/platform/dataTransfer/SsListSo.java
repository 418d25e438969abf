/*
 * Holds SsSo items on top of BaseListSo. The copy constructors add a new SsSo copy of each source
 * item, and purge trims the inherited fullList to the first inParam.totalItem entries.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("SsListSo")
public class SsListSo extends BaseListSo {

	public String dummy = "";
	public ArrayList<SsSo> list = new ArrayList<>();

	public SsListSo() {
	}

	public SsListSo(SsListSo list) {
		this(list.getFullList());
	}

	public SsListSo(List<SsSo> list) {
		for (SsSo ssSo : list) {
			SsSo newSsSo = new SsSo(ssSo);
			add(newSsSo);
		}
	}

	@Override
	public ArrayList<SsSo> getList() {
		return list;
	}

	/**
	 * This trims only when totalItem is positive and below absoluteTotalItem. For example,
	 * totalItem 10 with 25 items keeps the first 10; itemToCopy is capped at fullList.size().
	 */
	public void purge() {
		if (inParam.totalItem > 0 && inParam.totalItem < absoluteTotalItem) {
			ArrayList<SsSo> purgedList = new ArrayList<>();
			long itemToCopy = inParam.totalItem;
			if (inParam.totalItem > fullList.size()) {
				itemToCopy = fullList.size();
			}
			for (int i = 0; i < itemToCopy; i++) {
				purgedList.add((SsSo) fullList.get(i));
			}
			fullList.clear();
			fullList.addAll(purgedList);
		}
	}
}
