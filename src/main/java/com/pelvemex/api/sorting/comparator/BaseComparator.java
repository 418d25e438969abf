package com.pelvemex.api.sorting.comparator;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Base Comparator class that takes in a named field to sort on
 * 
 */
public class BaseComparator implements Comparator {

    /**
     * Valid sort types
     */
    public enum Sort {
        /**
         * The _ABS types compare absolute values of numeric fields; for all other values they
         * behave like ASC or DESC.
         */
        ASC, DESC, ASC_ABS, DESC_ABS;

        /**
         * Case-insensitive lookup that returns null for unknown names, unlike toSortType, which
         * falls back to DESC.
         */
        public static Sort fromString(String sortOrder) {
            for (Sort type : Sort.values()) {
                if (type.name().equalsIgnoreCase(sortOrder)) {
                    return type;
                }
            }
            return null;
        }

        /**
         * Lookup Sort name given an sort type as a string
         * 
         * @param s sort type name
         * @return the matching Sort, or DESC if blank or unknown
         */
        public static final Sort toSortType(String s) {
            // Note: Default to DESC
            Sort sortOrder = DESC;

            if (StringUtils.isBlank(s)) {
                return sortOrder;
            }

            try {
                // The name is upper-cased first, so "asc" matches ASC as it does in fromString.
                sortOrder = Sort.valueOf(s.trim().toUpperCase());
            } catch (Exception e) {
                // leave as is
            }
            return sortOrder;
        }

        /**
         * @return true if this is an ascending sort type
         */
        public boolean isAscending() {
            return (this == ASC || this == ASC_ABS) ? true : false;
        }
    }

    // Default Sort values
    private Sort sort;
    private String fieldName;
    private String sortOrder;

    /**
     * Constructor to create a Base Comparator with a Comparator fieldName and sortOrder
     * 
     * @param fieldName name of the field to sort on
     * @param sortOrder sort type name
     */
    public BaseComparator(String fieldName, String sortOrder) {
        this.fieldName = fieldName;
        this.sortOrder = sortOrder;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public int compare(Object obj1, Object obj2) {
        // Default to DESC
        sort = Sort.toSortType(sortOrder);

        int compValue = 0;

        // Don't perform sorting when one object is null
        if (obj1 == null || obj2 == null)
            return compValue;

        // Look up the named field value on each object
        Object obj1Val = ComparatorReflectUtil.getComparatorFieldValue(obj1, fieldName);
        Object obj2Val = ComparatorReflectUtil.getComparatorFieldValue(obj2, fieldName);

        // Manipulate List if that is the objectVal being sorted by
        if (obj1Val instanceof List) {
            // Lists compare by their first element, and an empty list counts as null; obj2Val is
            // cast to List whenever obj1Val is one.
            obj1Val = (((List) obj1Val).isEmpty()) ? null : (((List) obj1Val).get(0));
            obj2Val = ((obj2Val == null) || (((List) obj2Val).isEmpty())) ? null : (((List) obj2Val).get(0));
        }

        if (obj1Val == null && obj2Val == null) {
            return 0;
        } else if (obj1Val != null && obj2Val == null) {
            // A null field value sorts first when ascending and last when descending; e.g. under
            // ASC, non-null against null returns 1.
            return isAscending() ? 1 : -1;
        } else if (obj1Val == null && obj2Val != null) {
            return isAscending() ? -1 : 1;
        } else if (obj1Val.equals(obj2Val)) {
            // Objects are equal
            return compValue;
        } else {
            // Compare enums by name
            if (obj1Val instanceof Enum) {
                // Enums compare by constant name through the string branch below,
                // case-insensitively, not by declaration order.
                obj1Val = ((Enum) obj1Val).name();
                obj2Val = ((Enum) obj2Val).name();
            }

            // Only numeric types use the absolute value; dates and strings ignore the _ABS part.
            boolean isAbsSort = ((sort == Sort.ASC_ABS) || (sort == Sort.DESC_ABS));

            if (obj1Val instanceof Double) {
                if (isAbsSort == false) {
                    compValue = Double.compare(((Double) obj1Val).doubleValue(), ((Double) obj2Val).doubleValue());
                } else {
                    compValue = Double.valueOf(Math.abs(((Double) obj1Val))).compareTo(Math.abs(Double.valueOf((((Double) obj2Val)))));
                }
            } else if (obj1Val instanceof Date) {
                // Signum reduces the long millisecond difference to -1, 0 or 1, so the result fits
                // in an int without a narrowing cast.
                compValue = Long.signum(((Date) obj1Val).getTime() - ((Date) obj2Val).getTime());
            } else if (obj1Val instanceof Float) {
                if (isAbsSort == false) {
                    compValue = Float.compare(((Float) obj1Val).floatValue(), ((Float) obj2Val).floatValue());
                } else {
                    compValue = Float.valueOf(Math.abs(((Float) obj1Val)))
                        .compareTo(Math.abs(Float.valueOf((((Float) obj2Val)))));
                }
            } else if (obj1Val instanceof Long) {
                if (isAbsSort == false) {
                    compValue = Long.valueOf(((Long) obj1Val)).compareTo(Long.valueOf(((Long) obj2Val)));
                } else {
                    compValue = Long.valueOf(Math.abs(((Long) obj1Val))).compareTo(Math.abs(Long.valueOf((((Long) obj2Val)))));
                }
            } else if (obj1Val instanceof Integer) {
                if (isAbsSort == false) {
                    compValue = Integer.valueOf(((Integer) obj1Val)).compareTo(Integer.valueOf(((Integer) obj2Val)));
                } else {
                    compValue = Integer.valueOf(Math.abs(((Integer) obj1Val))).compareTo(Math.abs(Integer.valueOf((((Integer) obj2Val)))));
                }
            } else {
                // If here, default to String
                compValue = obj1Val.toString().compareToIgnoreCase(obj2Val.toString());
            }
            // Reverse the order unless sorting ascending
            return (((sort == Sort.ASC) || (sort == Sort.ASC_ABS)) == true) ? compValue : -compValue;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BaseComparator)) {
            return false;
        }
        BaseComparator other = (BaseComparator) obj;
        return StringUtils.equals(fieldName, other.fieldName) && StringUtils.equals(sortOrder, other.sortOrder);
    }

    @Override
    public int hashCode() {
        return 31 * (fieldName == null ? 0 : fieldName.hashCode()) + (sortOrder == null ? 0 : sortOrder.hashCode());
    }

    /*
     * Derives Ascending or Declining order of sorting based upon SortOrder value
     * @return true if Sorting by ASC
     */
    protected boolean isAscending() {
        if (sort == null) {
            // Substring test, so "ASC_ABS" also counts as ascending; sortOrder must be non-null on
            // this path.
            return sortOrder.contains("ASC");
        }
        return (sort == Sort.ASC || sort == Sort.ASC_ABS);
    }

    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return fieldName;
    }
}
