/*
 * Holds a list of NtSo items; getList returns that same live list, so callers changing it change
 * this object.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("NtListSo")
public class NtListSo extends BaseListSo {
    public String dummy = "";
    public ArrayList <NtSo> list = new ArrayList<NtSo>();

    @Override
    public ArrayList getList() {
        return list;
    }
}
