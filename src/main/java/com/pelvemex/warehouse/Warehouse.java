/*
 * Contract for an in-memory item store queried with filters, a sort and an offset; the query
 * methods return nothing and instead fill the Page passed in, producing items through the supplied
 * WarehouseAdapter.
 */
package com.pelvemex.warehouse;

import com.pelvemex.api.rest.v310.dto.Page;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;

import java.util.Date;
import java.util.List;

public interface Warehouse<T> {

    void findItemsWithFullStats(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy,
                                OffsetByPosition offsetBy, int limit, WarehouseAdapter adapter);

    /**
     * Takes any OffsetBy subtype, so an implementation picks its paging mode from the offset's
     * runtime type.
     */
    void findItemsWithLatestStats(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy,
                                  OffsetBy<?> offsetBy, int limit, boolean forceRefresh, WarehouseAdapter adapter);

    void findItemsWithStatsAt(Page page, Date validTime, List<FilterBy> filters, SortBy sortBy,
                              OffsetBy<?> offsetBy, int limit, WarehouseAdapter warehouseAdapter, boolean topContributorRequest);

    FilterScope getFilterScope(List<FilterBy> filters);

    Object fetchItemWithLatestStat(String uuid, WarehouseAdapter warehouseAdapter);

    List<T> getFilteredItems(List<FilterBy> filters);

    void onVmConfigDeleted(List<String> vmPelvemexUuids);
}
