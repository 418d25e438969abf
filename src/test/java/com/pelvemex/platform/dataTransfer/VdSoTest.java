/*
 * Checks that VdSo sorts virtual disks by the field a sort request names: getKeyComparator gives
 * the key it compares on, and getComparator orders two disks by that key.
 */
package com.pelvemex.platform.dataTransfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvemex.util.Util;

import org.junit.Test;

public class VdSoTest {

    @Test
    public void virtualDisksSortByTheirNameOrTheirId() {
        VdSo first = new VdSo();
        first.v = "a-disk";
        first.vi = "z-uuid";
        VdSo second = new VdSo();
        second.v = "b-disk";
        second.vi = "a-uuid";

        assertEquals("a-disk", VdSo.getKeyComparator(Util.VD_NAME_FIELD, "ASC").getKey(first));
        assertEquals("z-uuid", VdSo.getKeyComparator(Util.VD_ID_FIELD, "ASC").getKey(first));
        // The two fields order this pair oppositely: by name a-disk comes before b-disk, by id
        // z-uuid comes after a-uuid, so one pair yields both signs.
        assertTrue(first.getComparator(Util.VD_NAME_FIELD, "ASC").compare(first, second) < 0);
        assertTrue(first.getComparator(Util.VD_ID_FIELD, "ASC").compare(first, second) > 0);
    }

    @Test
    public void aSortOrderInSmallLettersSortsTheSameWay() {
        VdSo first = new VdSo();
        first.v = "a-disk";
        VdSo second = new VdSo();
        second.v = "b-disk";
        // Lower-case asc is expected to sort ascending just as ASC does.
        assertTrue(VdSo.getKeyComparator(Util.VD_NAME_FIELD, "asc").compare(first, second) < 0);
    }
}
