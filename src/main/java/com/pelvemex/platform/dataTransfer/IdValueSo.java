/*
 * Pairs an id with a name held in n, marshalled by XStream as IdValueSo. It offers two ways to
 * sort such pairs by Util.NAME_FIELD or Util.ID_FIELD. getKeyComparator returns a key extractor
 * built on BaseStringKeyComparator, and getComparator compares the items directly. Both return
 * null for a null or unrecognised field name. As a Deserializable, an instance checked by
 * readResolve must have both id and n non-null.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.BaseStringKeyComparator;
import com.pelvemex.api.sorting.KeyComparator;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;
import com.pelvemex.util.Util;

import java.util.Comparator;

@XStreamAlias("IdValueSo")
public class IdValueSo extends Deserializable implements ComparatorFactory {
    public IdValueSo () {
    }

    public IdValueSo (String uuid, String name) {
        id = uuid;
        n = name;
    }

    /**
     * Both fields are public and are read directly by the comparators; the two-argument
     * constructor stores its name argument in n.
     */
    public String id;
    public String n;

    /**
     * Static and synchronized on the class; the lock covers only creating the comparator, not its
     * later use.
     */
    public static synchronized KeyComparator getKeyComparator (final String keyFieldName, final String sortOrder) {
        if (keyFieldName == null) {
            return null;
        }

        if (keyFieldName.equals (Util.NAME_FIELD)) {
            return new BaseStringKeyComparator(keyFieldName, sortOrder) {
                @Override
                public Object getKey(Object obj) {
                    // use IdValueSo's n as the key
                    IdValueSo item = (IdValueSo) obj;
                    // A null item or a null field gives the empty string as the key instead of
                    // null.
                    if (item != null && item.n != null) {
                        return item.n;
                    } else {
                        return "";
                    }
                }
            };
        }

        if (keyFieldName.equals (Util.ID_FIELD)) {
            return new BaseStringKeyComparator(keyFieldName, sortOrder) {
                @Override
                public Object getKey(Object obj) {
                    // use IdValueSo's id as the key
                    IdValueSo item = (IdValueSo) obj;
                    if (item != null && item.id != null) {
                        return item.id;
                    } else {
                        return "";
                    }
                }
            };
        }

        return null;
    }

    @Override
    public synchronized Comparator getComparator (final String sortFieldName,
                                                  final String sortOrder) {
        if (sortFieldName == null) {
            return null;
        }

        if (sortFieldName.equals (Util.NAME_FIELD)) {
            return new BaseComparator (sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    IdValueSo item1 = (IdValueSo)obj1;
                    IdValueSo item2 = (IdValueSo)obj2;

                    // Returns 0 when either item or its name is null, so such items count as equal
                    // to anything.
                    if (item1 == null || item2 == null || item1.n == null || item2.n == null) {
                        return 0;
                    }

                    // The comparison ignores case: "alpha" against "Beta" is negative, so alpha
                    // comes first for ASC. Any other sortOrder, including "asc", reverses the
                    // order, and a null sortOrder throws NullPointerException here.
                    int compValue = item1.n.compareToIgnoreCase (item2.n);
                    if (sortOrder.equals (BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };
        }

        if (sortFieldName.equals (Util.ID_FIELD)) {
            return new BaseComparator (sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    IdValueSo item1 = (IdValueSo)obj1;
                    IdValueSo item2 = (IdValueSo)obj2;

                    // Uses the same null rule and ordering as the name comparator, applied to id.
                    if (item1 == null || item2 == null || item1.id == null || item2.id == null) {
                        return 0;
                    }

                    int compValue = item1.id.compareToIgnoreCase (item2.id);
                    if (sortOrder.equals (BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };
        }

        return null;
    }

}
