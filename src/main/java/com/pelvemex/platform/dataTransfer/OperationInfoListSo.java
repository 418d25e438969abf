/*
 * Holds a list of OperationInfoSo entries under an XStream alias; getList hands back the same live
 * list rather than a copy.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("OperationInfoListSo")
public class OperationInfoListSo extends BaseListSo {
    public String dummy = "";
    public ArrayList <OperationInfoSo> list = new ArrayList<OperationInfoSo>();

    @Override
    public ArrayList getList() {
        return list;
    }
}
