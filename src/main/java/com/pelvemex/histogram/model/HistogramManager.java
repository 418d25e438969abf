package com.pelvemex.histogram.model;

import java.util.List;

/**
 * Cache histogram data for the histogram graph to render during refresh.
 */
public interface HistogramManager {
    /**
     * @return Histogram of the datastore
     */
    public Histogram getDataStoreHistogram();

    /**
     * @return List of the histograms of all the vms
     */
    public List<Histogram> getVmHistograms();

    /**
     * @return Histogram of the vm with the given uuid
     */
    public Histogram getVmHistogram(String vmPelvemexUuid);
}
