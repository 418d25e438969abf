package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlType;

/**
 * Marks a device operation of an SRA response as successful.
 */
@Undocumented
@XmlType(name = "Success")
public class SraSuccess {
}
