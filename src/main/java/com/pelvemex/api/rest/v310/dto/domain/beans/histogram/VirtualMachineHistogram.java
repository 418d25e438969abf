/*
 * Gives BaseHistogram an XML root element for virtual-machine samples, adding no fields.
 */
package com.pelvemex.api.rest.v310.dto.domain.beans.histogram;

import com.pelvemex.api.rest.annotations.Undocumented;

import javax.xml.bind.annotation.XmlRootElement;

@Undocumented
@XmlRootElement
public class VirtualMachineHistogram extends BaseHistogram {
}
