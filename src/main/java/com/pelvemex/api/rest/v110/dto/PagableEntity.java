/*
 * Contract for a source that returns one page of items for a PageFilterSpec, reports its overall
 * total and can be refreshed.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

public interface PagableEntity {
    public List<? extends PelvemexObject> getItemList(PageFilterSpec filterSpec) throws PelvemexException;

    public int getAbsoluteTotal();

    public void refresh() throws PelvemexException;

}
