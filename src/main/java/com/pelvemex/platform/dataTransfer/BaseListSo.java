package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

@XStreamAlias("BaseListSo")
public class BaseListSo extends Deserializable
{
  private final static Logger logger = Logger.getLogger("management");

  /**
   * Holds the items in insertion order until sort() reorders them in place.
   */
  protected ArrayList fullList = new ArrayList();
  public int absoluteTotalItem = 0;
  public InParamSo inParam = new InParamSo();

  public BaseListSo()
  {
    fullList = new ArrayList();
  }

  public BaseListSo(InParamSo inParam)
  {
    this.inParam = inParam;
  }

  /**
   * The result set is always sorted by the first orderBy key
   *
   * @return default uses the first order by key in inParam
   */

  public Comparator getComparator()
  {
    if (inParam == null)
    {
      return null;
    }

    // generate a comparator based on the first key in the orderBy list.
    IdValueSo orderBy = inParam.getFirstOrderBy();
    if (orderBy == null)
    {
      return null;
    }

    if (fullList == null || fullList.size() < 1)
    {
      return null;
    }

    // The comparator comes from the first element's type, so every element must be comparable by
    // that element's comparator. An empty list gives null, and then sort() leaves the order
    // unchanged.
    Object obj = fullList.get(0);
    if (obj instanceof ComparatorFactory)
    {
      return ((ComparatorFactory) obj).getComparator(orderBy.id, orderBy.n);
    }
    else
    {
      return null;
    }
  }

  /**
   * Returns a comparator for the given field and order. The default implementation returns null.
   *
   * @param fieldName
   *          - the field to sort by
   * @param orderBy
   *          - the sort order
   * @return the comparator, or null if sorting is not supported
   */
  public Comparator getComparator(String fieldName, String orderBy)
  {
    return null;
  }

  /**
   * Verifies and modify the pagination parameters. Returns the actual item count to be fetched from the result list.
   *
   * @param inParam
   *          pagination parameters to verify and modify if needed.
   * @param totalItem
   *          count of total items
   * @return total number of items to be fetched from the returned list
   */
  public static long evaluatePaginationParams(InParamSo inParam, long totalItem)
  {
    if (inParam == null)
    {
      return 0;
    }

    // A negative offset means start from the first item. A negative totalItem means all items, and
    // a totalItem above the actual count is lowered to it.
    inParam.offset = inParam.offset < 0 ? 0 : inParam.offset;
    if (inParam.totalItem < 0)
    {
      inParam.totalItem = totalItem;
    }
    else if (inParam.totalItem > totalItem)
    {
      inParam.totalItem = totalItem; // correct the total item to reflect the reality
    }

    // A negative pageSize means no page limit. Example: 10 items, offset 4, pageSize 3 gives
    // min(10 - 4, 3) = 3 items. An offset past the end gives a negative count, and then no items
    // are copied.
    long pageSize = inParam.pageSize < 0 ? inParam.totalItem : inParam.pageSize;
    inParam.pageSize = inParam.pageSize;
    long totalToBeFetched = inParam.totalItem - inParam.offset;
    if (totalToBeFetched > pageSize)
    {
      totalToBeFetched = pageSize;
    }
    return totalToBeFetched;
  }

  public List sort()
  {
    return sort(getComparator());
  }

  protected List sort(Comparator comparator)
  {
    // Sorts fullList in place and returns that same list, not a copy.
    if (comparator != null)
    {
      Collections.sort(fullList, comparator);
    }
    return fullList;
  }

  public List getFullList()
  {
    return fullList;
  }

  public void add(Object obj)
  {
    fullList.add(obj);
  }

  public ArrayList getList()
  {
    return null;
  }

  /**
   * The target page comes from getList(), which returns null here, so subclasses override it to
   * supply the list.
   */
  public BaseListSo fillPageList()
  {
    return fillPageList(getList());
  }

  /**
   * Fills in the pageList from the full list based on the pagination parameters, startIndex and count.
   *
   * @param pageList
   *          the list to fill
   * @return this object
   */
  public BaseListSo fillPageList(List pageList)
  {
    long totalToBeFetched = evaluatePaginationParams(inParam, fullList.size());
    fillPageList(fullList, pageList, inParam == null ? 0 : inParam.offset, totalToBeFetched);
    return this;
  }

  /**
   * Fills a page list based on offset and totalToBeFetched.
   */
  protected static void fillPageList(Collection fullList, List pageList, long offset, long totalToBeFetched)
  {
    // The page must start empty; leftover items are cleared and the event is logged only at trace
    // level.
    if (pageList.size() != 0)
    {
      logger.trace("Programming error: list should be empty");
      pageList.clear();
    }
    long iRow = 0;
    long fetchedItemCount = 0;
    for (Object so : fullList)
    {
      // Skips the first offset items, copies at most totalToBeFetched items, and stops iterating
      // once the page is full.
      if (iRow < offset)
      {
        iRow++;
      }
      else if (fetchedItemCount < totalToBeFetched)
      {
        fetchedItemCount++;
        pageList.add(so);
      }
      else
      {
        break;
      }
    }
  }

  /**
   * Mirrors the value into inParam so both copies agree; a null inParam is skipped.
   */
  public void setAbsoluteTotalItem(int absoluteTotalItem)
  {
    this.absoluteTotalItem = absoluteTotalItem;
    if (inParam != null)
    {
      inParam.absoluteTotalItem = absoluteTotalItem;
    }
  }
}
