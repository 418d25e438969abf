package com.pelvemex.api.sorting;

import com.pelvemex.api.sorting.comparator.BaseComparator;

import java.util.Objects;

/**
 * A generic base class for specific Comparators to be based on
 */
public class BaseKeyComparator implements KeyComparator {

    /**
     * Name of the field this key comparator applies to
     */
    protected final String keyFieldName;

    /**
     * Asc or Desc sort type
     */
    protected final String sortOrder;

    public BaseKeyComparator(String keyFieldName, String sortOrder) {
        this.keyFieldName = keyFieldName;
        // Normalised to an exact enum name. Blank or unrecognised input becomes DESC, and the
        // lookup ignores case, so "asc" becomes ASC.
        this.sortOrder = BaseComparator.Sort.toSortType(sortOrder).name();
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        // The base treats every pair as equal; subclasses override with typed keys.
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseKeyComparator other = (BaseKeyComparator) obj;
        return Objects.equals(keyFieldName, other.keyFieldName)
                && Objects.equals(sortOrder, other.sortOrder);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyFieldName, sortOrder);
    }

    @Override
    public Object getKey(Object obj) {
        // A null object gets an empty-string key, so this base never returns a null key.
        if (obj == null) {
            return "";
        } else {
            return obj.toString();
        }
    }
}
