package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * How many VMs have a policy error.
 */
@XmlRootElement
public class PolicyErrorStat extends PelvemexObject {
}
