/*
 * Orders licenses by ascending creation time, taken from getCreateTime().
 */
package com.pelvemex.license;

import java.util.Comparator;

public class LicenseComparator implements Comparator<License> {

    @Override
    public int compare(License l1, License l2) {
        long t1 = l1.getCreateTime().getTime();
        long t2 = l2.getCreateTime().getTime();
        // Compares the longs directly instead of subtracting, so an int cast cannot overflow.
        return t1 > t2 ? 1 : t1 == t2 ? 0 : -1;
    }
}
