package com.pelvemex.persist;

import java.util.Comparator;

/**
 * Compare 2 Updatable objects using their creation time, most recent one first.
 */
public class UpdatableComparator implements Comparator<Updatable> {
  @Override
  public int compare(Updatable updatable1, Updatable updatable2) {
    // A missing create time counts as 0, so those objects sort after every dated one.
    long t1 = updatable1.getCreateTime() != null ? updatable1.getCreateTime().getTime() : 0;
    long t2 = updatable2.getCreateTime() != null ? updatable2.getCreateTime().getTime() : 0;

    // Comparing explicitly avoids the int overflow that subtracting two longs could cause.
    return t1 < t2 ? 1 : (t1 == t2 ? 0 : -1);
  }
}
