/*
 * Holds one virtual disk's id, name, path and auto-alignment flag on top of the VM fields, and is
 * serialized under the XStream alias VdSo. It supplies sort logic for the id and name fields and
 * hands every other field to VmSo. getKeyComparator returns key extractors for key-based sorting.
 * getComparator returns direct pairwise comparators that compare case-insensitively.
 */
package com.pelvemex.platform.dataTransfer;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.pelvemex.api.sorting.BaseStringKeyComparator;
import com.pelvemex.api.sorting.KeyComparator;
import com.pelvemex.api.sorting.comparator.BaseComparator;
import com.pelvemex.util.Util;

import java.util.Comparator;

@XStreamAlias("VdSo")
public class VdSo extends VmSo {
    public String vi; //VD id
    public String v; //VDisk Name
    public String path;
    public boolean autoAligned;


    /**
     * A null field name returns null. Names other than VD_ID_FIELD and VD_NAME_FIELD go to VmSo's
     * comparator with the normalized sort order.
     */
    public static synchronized KeyComparator getKeyComparator(String keyFieldName, String sortOrderVal) {
        // The order is normalized before the null check, so it is computed even when null is
        // returned. The normalized value is also what the VmSo fallback receives.
        final String sortOrder = BaseComparator.Sort.toSortType(sortOrderVal).name();
        if (keyFieldName == null) {
            return null;
        } else if (keyFieldName.equals(Util.VD_ID_FIELD)) {
            // The key is the raw vi string. A null item or a null vi falls back to the base
            // comparator's own key.
            return new BaseStringKeyComparator(keyFieldName, sortOrder) {
                @Override
                public Object getKey(Object obj) {
                    VdSo item = (VdSo) obj;
                    if (item == null || item.vi == null) {
                        return super.getKey(obj);
                    }
                    return item.vi;
                }
            };
        }
        else if (keyFieldName.equals(Util.VD_NAME_FIELD)) {
            // Same pattern as the id comparator, keyed on v.
            return new BaseStringKeyComparator(keyFieldName, sortOrder) {
                @Override
                public Object getKey(Object obj) {
                    VdSo item = (VdSo) obj;
                    if (item == null || item.v == null) {
                        return super.getKey(obj);
                    }
                    return item.v;
                }
            };
        }

        else {
            return VmSo.getKeyComparator(keyFieldName, sortOrder);
        }
    }


    @Override
    public synchronized Comparator getComparator(final String sortFieldName, final String sortOrder) {
        if (sortFieldName != null) {
            if (sortFieldName.equals(Util.VD_ID_FIELD)) {
                // A null item or null id on either side makes the pair compare as equal (0).
                return new BaseComparator(sortFieldName, sortOrder) {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        VdSo vd1 = (VdSo)obj1;
                        VdSo vd2 = (VdSo)obj2;
                        if (vd1 == null || vd2 == null || vd1.vi == null || vd2.vi == null) {
                            return 0;
                        }
                        // Case is ignored, so "abc" and "ABC" compare as 0.
                        int compValue = vd1.vi.compareToIgnoreCase(vd2.vi);
                        // sortOrder is used exactly as passed, with no normalization, so only an
                        // exact match with the ASC name sorts ascending. For example, ids "A" and
                        // "b" give a negative value, so ASC puts "A" first and any other order
                        // puts "b" first.
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                };
            }

            else if (sortFieldName.equals(Util.VD_NAME_FIELD)) {
                return new BaseComparator(sortFieldName, sortOrder) {
                    @Override
                    public int compare(Object obj1, Object obj2) {
                        VdSo vd1 = (VdSo)obj1;
                        VdSo vd2 = (VdSo)obj2;
                        if (vd1 == null || vd2 == null || vd1.v == null || vd2.v == null) {
                            return 0;
                        }
                        int compValue = vd1.v.compareToIgnoreCase(vd2.v);
                        if (sortOrder.equals(BaseComparator.Sort.ASC.name())) {
                            return compValue;
                        } else {
                            return -compValue;
                        }
                    }
                };
            }
        }
        // A null field name, or any field other than id and name, is handled by VmSo's comparator.
        return super.getComparator(sortFieldName, sortOrder);
    }
}
