/*
 * Walks a collection with one iterator, returning successive batches of up to batchSize elements,
 * then null once the iterator is exhausted.
 */
package com.pelvemex.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class BatchedCollection<T> {

    private Iterator<T> iter_;

    private List<T> returnList_;
    private int batchSize_;
    private Collection<T> collection_;

    public BatchedCollection(Collection<T> c, int batchSize) {
        collection_ = c;
        iter_ = collection_.iterator();
        returnList_ = new ArrayList<T>();
        batchSize_ = batchSize;
    }

    public List<T> nextBatch() {
        if (!(iter_.hasNext())) {
            return null;
        }

        // The same list object is cleared and refilled on every call, so a batch the caller keeps
        // changes on the next call.
        returnList_.clear();

        while (iter_.hasNext()) {
            returnList_.add(iter_.next());
            if (returnList_.size() == batchSize_) {
                break;
            }
        }

        return returnList_;
    }

}
