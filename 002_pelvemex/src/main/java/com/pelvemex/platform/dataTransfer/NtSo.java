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
                    String s1 = item1 == null ? null : item1.s;
                    String s2 = item2 == null ? null : item2.s;
                    if (s1 != null && s2 != null) {
                        compValue = s1.compareToIgnoreCase(s2);
                    } else if (s1 != null || s2 != null) {
                        compValue = s1 == null ? -1 : 1;
                    }

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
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
                    String m1 = item1 == null ? null : item1.m;
                    String m2 = item2 == null ? null : item2.m;
                    if (m1 != null && m2 != null) {
                        compValue = m1.compareToIgnoreCase(m2);
                    } else if (m1 != null || m2 != null) {
                        compValue = m1 == null ? -1 : 1;
                    }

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

                    int compValue = 0;
                    String st1 = item1 == null ? null : item1.st;
                    String st2 = item2 == null ? null : item2.st;
                    if (st1 != null && st2 != null) {
                        compValue = st1.compareToIgnoreCase(st2);
                    } else if (st1 != null || st2 != null) {
                        compValue = st1 == null ? -1 : 1;
                    }

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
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
                    String sv1 = item1 == null ? null : item1.sv;
                    String sv2 = item2 == null ? null : item2.sv;
                    if (sv1 != null && sv2 != null) {
                        compValue = sv1.compareToIgnoreCase(sv2);
                    } else if (sv1 != null || sv2 != null) {
                        compValue = sv1 == null ? -1 : 1;
                    }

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

                    int compValue = 0;
                    String cm1 = item1 == null ? null : item1.cm;
                    String cm2 = item2 == null ? null : item2.cm;
                    if (cm1 != null && cm2 != null) {
                        compValue = cm1.compareToIgnoreCase(cm2);
                    } else if (cm1 != null || cm2 != null) {
                        compValue = cm1 == null ? -1 : 1;
                    }

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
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
                    Date ct1 = item1 == null ? null : item1.ct;
                    Date ct2 = item2 == null ? null : item2.ct;
                    if (ct1 != null && ct2 != null) {
                        // Long.compare returns -1, 0 or 1, so the negation below cannot overflow.
                        // It also avoids subtracting raw millisecond values.
                        compValue = Long.compare(ct1.getTime(), ct2.getTime());
                    } else if (ct1 != null || ct2 != null) {
                        compValue = ct1 == null ? -1 : 1;
                    }

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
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
                    String id1 = item1 == null ? null : item1.id;
                    String id2 = item2 == null ? null : item2.id;
                    if (id1 != null && id2 != null) {
                        compValue = id1.compareToIgnoreCase(id2);
                    } else if (id1 != null || id2 != null) {
                        compValue = id1 == null ? -1 : 1;
                    }

                    if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                        return compValue;
                    } else {
                        return -compValue;
                    }
                }
            };
        }

        return comp;
    }
}
