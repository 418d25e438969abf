/*
 * Orders replication links by creation time, oldest first, comparing millisecond values so that
 * equal times give zero.
 */
package com.pelvemex.repl;

import java.util.Comparator;

/**
 * The comparator for ReplLink objects.
 */
public class ReplLinkComparator implements Comparator<ReplLink> {

    @Override
    public int compare(ReplLink l1, ReplLink l2) {
        long t1 = l1.getCreateTime().getTime();
        long t2 = l2.getCreateTime().getTime();

        return (t1 > t2) ? 1 : ((t1 == t2) ? 0 : -1);
    }

}
