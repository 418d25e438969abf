package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.KeyComparator;

import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

@XStreamAlias("BaseSortedListSo")
public class BaseSortedListSo extends Deserializable
{
  /**
   * Keyed by keyComparator.getKey(obj), so paging walks values in key order and two objects with
   * equal keys occupy one entry.
   */
  protected TreeMap fullList;
  protected Comparator comparator;
  protected KeyComparator keyComparator;
  public InParamSo inParam = new InParamSo();

  public BaseSortedListSo()
  {
    init(null);
  }

  public BaseSortedListSo(InParamSo inParam)
  {
    this.inParam = inParam;
    // The order comes from getComparator(), which returns null here, so keys use their natural
    // ordering unless a subclass overrides it.
    init(getComparator());
  }

  public BaseSortedListSo(InParamSo inParam, Comparator comparator, KeyComparator keyComparator)
  {
    this.inParam = inParam;
    this.comparator = comparator;
    this.keyComparator = keyComparator;
    init(comparator);
  }

  protected void init(Comparator comparator)
  {
    if (comparator == null)
    {
      fullList = new TreeMap();
    }
    else
    {
      // Without a comparator the TreeMap needs keys that implement Comparable.
      fullList = new TreeMap(comparator);
    }
  }

  /**
   * Return the comparator portion that this list sorts by. Note that you can not use this
   * to perform equality comparisons on Object; equality is based on the key. This internal
   * comparator is used to keep the TreeMap of all objects sorted.
   *
   * @return Comparator
   */
  public Comparator getComparator()
  {
    return null;
  }

  public void add(Object obj)
  {
    // keyComparator is set only by the three-argument constructor, and it must be set before add
    // is called. Adding an object with an existing key replaces the earlier object.
    fullList.put(keyComparator.getKey(obj), obj);
  }

  /**
   * Fills in the pageList from the full list based on the pagination parameters, startIndex and count.
   *
   * @param pageList
   *          the list to fill
   * @return this object
   */
  protected BaseSortedListSo fillPageList(List pageList)
  {
    long totalToBeFetched = BaseListSo.evaluatePaginationParams(inParam, fullList.size());
    BaseListSo.fillPageList(fullList.values(), pageList, inParam == null ? 0 : inParam.offset, totalToBeFetched);
    return this;
  }
}
