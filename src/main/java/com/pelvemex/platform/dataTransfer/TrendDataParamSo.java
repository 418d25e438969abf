/*
 * Query parameters for trend data: the object's identity, the trend type, and a start and end
 * timestamp. Paging defaults to an interval of 600, an offset of 0 and a page size of 1008.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Date;

@XStreamAlias("TrendDataParamSo")
public class TrendDataParamSo extends Deserializable {
    public String objType;
    public String id;
    public String parentId;
    public String trendType;
    public Date startTimestamp;
    public Date endTimestamp;
    public int interval = 600;
    public int offset = 0;
    public int pageSize = 1008;

    public TrendDataParamSo() {
    }
}
