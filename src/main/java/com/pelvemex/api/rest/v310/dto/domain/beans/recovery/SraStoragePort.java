/*
 * A JAXB bean with one field, the port's id, written as the id attribute of the StoragePort XML
 * type; the setter accepts any value, null included.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * An address that SRM may mount the array's NFS exports through.
 */
@Undocumented
@XmlType(name = "StoragePort")
public class SraStoragePort {

    private String id;

    @XmlAttribute(name = "id")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "SraStoragePort [id=" + id + "]";
    }
}
