/*
 * Carries a snapshot uuid and a list of destination paths. Both are exposed as XML attributes
 * through the getters, and toString renders the object as JSON with Gson.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.cinder;

import com.google.gson.Gson;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@Undocumented
public class CinderCloneSpec extends PelvemexObject {

    private List<String> destinationPaths;

    private String pelvemexSnapshotUuid;

    /**
     * Returns the stored list itself, and the setter keeps the caller's list, so changes made on
     * either side show up in this object.
     */
    @XmlAttribute
    public List<String> getDestinationPaths() {
        return destinationPaths;
    }

    /**
     * Gson in toString reads the field directly, so its JSON key is destinationPaths too.
     */
    public void setDestinationPaths(List<String> destinations) {
        this.destinationPaths = destinations;
    }

    @XmlAttribute
    public String getPelvemexSnapshotUuid() {
        return pelvemexSnapshotUuid;
    }

    public void setPelvemexSnapshotUuid(String pelvemexSnapshotUuid) {
        this.pelvemexSnapshotUuid = pelvemexSnapshotUuid;
    }

    @Override
    public String toString() {
        // A new Gson instance per call serializes fields by reflection, including inherited ones.
        // By default it skips null fields, so an unset snapshot uuid produces no key.
        return new Gson().toJson(this);
    }

}
