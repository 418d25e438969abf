/*
 * Request-and-result holder for trend data. The string fields identify the object and the trend
 * type and default to empty strings. list collects the TrendDataSo points, starting empty.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;

@XStreamAlias("TrendDataListSo")
public class TrendDataListSo extends BaseListSo {
    // input parameter
    public String objType = "";
    public String parentId = "";
    public String id = "";
    public String trendType = "";
    public ArrayList<TrendDataSo> list = new ArrayList<TrendDataSo>();

    public TrendDataListSo() {
    }
}
