/*
 * Carries one record with an id, the text fields s, m, sv, st and cm, and a creation time ct, and
 * builds comparators for sorting such records by any one of those fields. getComparator picks the
 * field from a Util field-name constant and wraps the comparison in a BaseComparator with the
 * requested order. Each comparator treats a null item like a null value and orders nulls first.
 * Strings compare ignoring case and times compare by milliseconds. The result is negated for any
 * order other than ASC.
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

    // A null value, or a null item, sorts before any value.
    private static final Comparator<String> IGNORE_CASE_NULLS_FIRST = Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER);
    /**
     * Compares by getTime, so two dates with the same millisecond value compare as equal.
     */
    private static final Comparator<Date> TIME_NULLS_FIRST = Comparator.nullsFirst(Comparator.comparingLong(Date::getTime));

    @Override
    public synchronized Comparator getComparator(String sortFieldName, final String sortOrder) {
        if (sortFieldName == null) {
            return null;
        }
        Comparator comp = null;

        // Source
        if (sortFieldName.equals(Util.SOURCE_FIELD)) {
            // Each argument is cast to NtSo, so sorting a list holding other types throws
            // ClassCastException. Example: s values null, "b" and "A" sort as null, "A", "b" for
            // ASC, and as "b", "A", null for any other order, because negation moves nulls last.
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = IGNORE_CASE_NULLS_FIRST.compare(item1 == null ? null : item1.s,
                            item2 == null ? null : item2.s);

                    // Compared with the enum constant's name, so only the exact text ASC sorts
                    // ascending; lower-case asc and DESC both give descending.
                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };

            // Msg
        } else if (sortFieldName.equals(Util.MSG_FIELD)) {
            // Same scheme as the s branch, applied to m.
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = IGNORE_CASE_NULLS_FIRST.compare(item1 == null ? null : item1.m,
                            item2 == null ? null : item2.m);

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };

            // State
        } else if (sortFieldName.equals(Util.STATE_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = IGNORE_CASE_NULLS_FIRST.compare(item1 == null ? null : item1.st,
                            item2 == null ? null : item2.st);

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };

            // Severity
        } else if (sortFieldName.equals(Util.SEVERITY_FIELD)) {
            // sv values are ordered alphabetically ignoring case, not by any ranking of levels.
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = IGNORE_CASE_NULLS_FIRST.compare(item1 == null ? null : item1.sv,
                            item2 == null ? null : item2.sv);

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };

            // Comments
        } else if (sortFieldName.equals(Util.COMMENT_FIELD)) {
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = IGNORE_CASE_NULLS_FIRST.compare(item1 == null ? null : item1.cm,
                            item2 == null ? null : item2.cm);

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };

            // Creation Time
        } else if (sortFieldName.equals(Util.CREATION_TIME_FIELD)) {
            // ct values of 1000 ms and 2000 ms give a negative result under ASC, so the earlier
            // time comes first; a null ct comes before both.
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = TIME_NULLS_FIRST.compare(item1 == null ? null : item1.ct,
                            item2 == null ? null : item2.ct);

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };

            // Id
        } else if (sortFieldName.equals(Util.ID_FIELD)) {
            // Ignoring case, "a1" and "A1" compare equal and keep their input order under a stable
            // sort such as List.sort.
            comp = new BaseComparator(sortFieldName, sortOrder) {
                @Override
                public int compare(Object obj1, Object obj2) {
                    NtSo item1 = (NtSo)obj1;
                    NtSo item2 = (NtSo)obj2;

                    int compValue = IGNORE_CASE_NULLS_FIRST.compare(item1 == null ? null : item1.id,
                            item2 == null ? null : item2.id);

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };
        }

        // Still null when no branch matched.
        return comp;
    }
}
