/*
 * Holds a record of source, message, severity, state, comment and id strings plus a creation time,
 * and builds comparators for sorting lists of such records by a named field. getComparator maps a
 * field-name constant from Util to an anonymous BaseComparator. That comparator compares the
 * chosen field and applies the requested sort order. An unrecognized name yields null.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.api.sorting.comparator.ComparatorFactory;
import com.pelvemex.util.Util;

import java.util.Comparator;
import java.util.Date;

@XStreamAlias("NtSo")
public class NtSo extends Deserializable  implements ComparatorFactory {
    public String id;
    public String s;    // source
    public String m;    // msg
    public String sv;    // severity

    public String st;    // state
    public String cm;    // comments
    public Date ct;      // creation time

    @Override
    public synchronized Comparator getComparator(String sortFieldName, final String sortOrder) {
        if (sortFieldName == null) {
            return null;
        }
        Comparator comp = null;

        // Source
        if (sortFieldName.equals(Util.SOURCE_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    // If either item or its source is null, the comparison returns 0, so such an
                    // item compares equal to every other item.
                    if (item1 != null && item2 != null && item1.s != null && item2.s != null) {
                        // The comparison ignores case: "alpha" against "Beta" gives a negative
                        // value, so with ASC "alpha" sorts first, and with any other order it
                        // sorts after "Beta".
                        compValue = item1.s.compareToIgnoreCase(item2.s);

                        // Only an exact match with the ASC enum name keeps ascending order. Any
                        // other string, including a lowercase "asc", reverses it, and a null
                        // sortOrder throws NullPointerException here once both fields are
                        // non-null.
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };

            // Msg
        } else if (sortFieldName.equals(Util.MSG_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    // The message comparison follows the same null, case and order rules as the
                    // source branch.
                    if (item1 != null && item2 != null && item1.m != null && item2.m != null) {
                        compValue = item1.m.compareToIgnoreCase(item2.m);

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };

            // State
        } else if (sortFieldName.equals(Util.STATE_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    // State strings are compared as text, so the order is alphabetical rather than
                    // any lifecycle sequence.
                    if (item1 != null && item2 != null && item1.st != null && item2.st != null) {
                        compValue = item1.st.compareToIgnoreCase(item2.st);

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };

            // Severity
        } else if (sortFieldName.equals(Util.SEVERITY_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    // Severity is also compared alphabetically ignoring case, so its order depends
                    // on how the values are spelled, not on their rank.
                    if (item1 != null && item2 != null && item1.sv != null && item2.sv != null) {
                        compValue = item1.sv.compareToIgnoreCase(item2.sv);

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };

            // Comments
        } else if (sortFieldName.equals(Util.COMMENT_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    // Comment fields that are null, like missing items, fall through to 0 as in
                    // the other branches.
                    if (item1 != null && item2 != null && item1.cm != null && item2.cm != null) {
                        compValue = item1.cm.compareToIgnoreCase(item2.cm);

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };

            // Creation Time
        } else if (sortFieldName.equals(Util.CREATION_TIME_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    if (item1 != null && item2 != null && item1.ct != null && item2.ct != null) {
                        // Dates are compared by epoch milliseconds; Long.compare returns -1, 0 or
                        // 1, so negating it for descending order cannot overflow.
                        compValue = Long.compare(item1.ct.getTime(), item2.ct.getTime());

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };

            // Id
        } else if (sortFieldName.equals(Util.ID_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = 0;
                    if (item1 != null && item2 != null && item1.id != null && item2.id != null) {
                        // Ids are compared as text, so "10" sorts before "9" in ascending order.
                        compValue = item1.id.compareToIgnoreCase(item2.id);

                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }

                    return compValue;
                }
            };
        }

        // Null here means no comparator matched the field name, and callers receive it unchanged.
        return comp;
    }
}
