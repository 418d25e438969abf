/*
 * Contract for an item source that is fetched per PageFilterSpec, reports an overall count and can
 * be refreshed.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

public interface PagableEntity {
    public List<? extends PelvemexObject> getItemList(PageFilterSpec filterSpec) throws PelvemexException;

    public int getAbsoluteTotal();

    public void refresh() throws PelvemexException;
}
