/*
 * Groups a snapshot's total size with per-datastore summaries keyed by datastore uuid. JAXB cannot
 * bind a Map directly, so the map getter goes through Adapter. Adapter flattens the entries into
 * an array of KeyVal pairs on output and rebuilds a HashMap from such an array on input.
 */
package com.pelvemex.api.rest.v310.dto.domain;

import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.Uuid;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@TgcOnly
@XmlRootElement
public class SnapshotComposition extends PelvemexObject {

    @XmlType
    @Undocumented
    public static class DatastoreSnapshotSummary extends PelvemexObject {

        private Double sizeChangedMB;
        private Date arrivalTime;

        public DatastoreSnapshotSummary() {
        }

        @XmlAttribute
        public Double getSizeChangedMB() {
            return sizeChangedMB;
        }

        public void setSizeChangedMB(Double sizeChangedMB) {
            this.sizeChangedMB = sizeChangedMB;
        }

        @XmlAttribute
        public Date getArrivalTime() {
            return arrivalTime;
        }

        public void setArrivalTime(Date arrivalTime) {
            this.arrivalTime = arrivalTime;
        }
    }

    private Double totalSnapshotSize;
    /**
     * Stays null until setDsReplicaMap assigns it or addDsReplicaMap creates it.
     */
    private Map<Uuid, DatastoreSnapshotSummary> dsReplicaMap;

    public SnapshotComposition() {
    }

    @XmlAttribute
    public Double getTotalSnapshotSize() {
        return totalSnapshotSize;
    }

    public void setTotalSnapshotSize(Double totalSnapshotSize) {
        this.totalSnapshotSize = totalSnapshotSize;
    }

    @XmlJavaTypeAdapter(Adapter.class)
    public Map<Uuid, DatastoreSnapshotSummary> getDsReplicaMap() {
        return dsReplicaMap;
    }

    public void setDsReplicaMap(Map<Uuid, DatastoreSnapshotSummary> dsReplicaMap) {
        this.dsReplicaMap = dsReplicaMap;
    }

    /**
     * Creates the map on first use, so adding works on a fresh instance; a uuid already present
     * has its summary replaced, e.g. adding uuid A twice keeps only the second summary.
     */
    public void addDsReplicaMap(Uuid uuid, DatastoreSnapshotSummary val) {
        if (dsReplicaMap == null) {
            dsReplicaMap = new HashMap<>();
        }
        dsReplicaMap.put(uuid, val);
    }

    @XmlRootElement
    public static class KeyVal {
        /**
         * The private fields carry XmlElement because KeyVal has no accessors, and Adapter reads
         * and writes these fields directly.
         */
        @XmlElement
        private Uuid uuid;
        @XmlElement
        private DatastoreSnapshotSummary summary;

        public KeyVal() {

        }

        public KeyVal(Uuid uuid, DatastoreSnapshotSummary sum) {
            this.uuid = uuid;
            this.summary = sum;
        }
    }

    public static class Adapter extends XmlAdapter<KeyVal[], Map<Uuid, DatastoreSnapshotSummary>> {

        @Override
        public Map<Uuid, DatastoreSnapshotSummary> unmarshal(KeyVal[] v) throws Exception {
            Map<Uuid, DatastoreSnapshotSummary> map = new HashMap<Uuid, DatastoreSnapshotSummary>();

            // Entries are put in array order, so when two pairs share a uuid the later pair's
            // summary wins.
            for (int i = 0; i < v.length; i++) {
                map.put(v[i].uuid, v[i].summary);
            }
            return map;
        }

        @Override
        public KeyVal[] marshal(Map<Uuid, DatastoreSnapshotSummary> v) throws Exception {

            Set<Uuid> keys = v.keySet();

            int i = 0;
            // The array is sized from the map and filled in key-set iteration order, so a
            // two-entry map yields a two-element array ordered as the map iterates, which a
            // HashMap leaves unspecified.
            KeyVal[] array = new KeyVal[v.size()];

            for (Uuid key : keys) {
                array[i++] = new KeyVal(key, v.get(key));
            }
            return array;
        }
    }
}
