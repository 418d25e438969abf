/*
 * Carries the inputs of the GET APIs: a time window and limit for top queries, an object type and
 * selectors, paging counters and an ordered list of IdValueSo sort keys. getFirstOrderBy hands out
 * the first sort key, and equals(InParamSo) compares two inputs field by field. As a
 * Deserializable, every reference field not marked OptionalField must be non-null when readResolve
 * runs.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Inputs of the GET APIs.
 */
@XStreamAlias("InParamSo")
public class InParamSo extends Deserializable {

    // ----------- TOP Queries Param ----------------------------------

    public String metric;

    public Date pageStartTimestamp;
    public Date pageEndTimestamp;

    /**
     * The totalDuration default of 168 is seven times the pageDuration default of 24.
     */
    public int pageDuration = 24;
    public int totalDuration = 168;

    public Date startTimestamp;
    public Date endTimestamp;
    public Date atTimestamp;

    public int limit = 5;

    // ----------- GET API Generic Param ------------------------------

    public String objType;


    // ----------- GET API for a single object ------------------------
    public String id;

    public String parentId;

    public String name;

    public long offset = 0;
    //pageSize = -1 when all records
    public int pageSize = -1;
    public long totalItem = -1;
    public long absoluteTotalItem = 0;
    public long absoluteTotalSecondItem = 0;
    public String pageId;

    /**
     * Setting this list to null makes getFirstOrderBy return null but makes equals throw
     * NullPointerException.
     */
    public List<IdValueSo > orderByList = new ArrayList<IdValueSo> ();

    /**
     * Returns the first sort key, or null when the list is null or empty; later entries are
     * ignored here.
     */
    public IdValueSo getFirstOrderBy () {
    	if (orderByList == null || orderByList.size() == 0) {
   		return null;
    	}
    	
	return orderByList.get(0);
    }
    
    /**
     * Overloads rather than overrides Object.equals, so collections and Object-typed calls still
     * use identity. Each group means both null or both equal, since && binds tighter than ||, and
     * Dates compare by getTime. absoluteTotalSecondItem is not compared, orderByList is compared
     * only by size, and a null argument throws NullPointerException.
     */
    public boolean equals(InParamSo inParamSo) {
		return
		(metric==null && inParamSo.metric==null || metric != null && metric.equals(inParamSo.metric)) &&
		(pageStartTimestamp==null && inParamSo.pageStartTimestamp == null || pageStartTimestamp != null && inParamSo.pageStartTimestamp != null && pageStartTimestamp.getTime() == inParamSo.pageStartTimestamp.getTime()) &&
		(pageEndTimestamp==null && inParamSo.pageEndTimestamp == null || pageEndTimestamp != null && inParamSo.pageEndTimestamp != null && pageEndTimestamp.getTime() == inParamSo.pageEndTimestamp.getTime()) &&
		(pageDuration == inParamSo.pageDuration) &&
		(totalDuration == inParamSo.totalDuration) &&
		(startTimestamp==null && inParamSo.startTimestamp == null || startTimestamp != null && inParamSo.startTimestamp != null && startTimestamp.getTime() == inParamSo.startTimestamp.getTime()) &&
		(endTimestamp==null && inParamSo.endTimestamp == null || endTimestamp != null && inParamSo.endTimestamp != null && endTimestamp.getTime() == inParamSo.endTimestamp.getTime()) &&
		(atTimestamp==null && inParamSo.atTimestamp == null || atTimestamp != null && inParamSo.atTimestamp != null && atTimestamp.getTime() == inParamSo.atTimestamp.getTime()) &&
		(limit == inParamSo.limit) &&
		(objType==null && inParamSo.objType == null || objType != null && objType.equals(inParamSo.objType)) &&
		(id==null && inParamSo.id == null || id != null && id.equals(inParamSo.id)) &&
		(parentId==null && inParamSo.parentId == null || parentId != null && parentId.equals(inParamSo.parentId)) &&
		(name==null && inParamSo.name == null || name != null && name.equals(inParamSo.name)) && (offset == inParamSo.offset) && (pageSize == inParamSo.pageSize) && (totalItem == inParamSo.totalItem) && (absoluteTotalItem == inParamSo.absoluteTotalItem) &&
		(pageId==null && inParamSo.pageId == null || pageId != null && inParamSo.pageId != null && pageId.equals(inParamSo.pageId)) &&
		orderByList.size() == inParamSo.orderByList.size();
	}
}
