package com.pelvemex.api.rest.v310.dto.domain.beans.recovery;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlType;

/**
 * Present in a recovery point when every VM of the group was snapshotted consistently.
 */
@Undocumented
@XmlType(name = "VmImageConsistencyEnabled")
public class SraVmImageConsistencyEnabled {
}
