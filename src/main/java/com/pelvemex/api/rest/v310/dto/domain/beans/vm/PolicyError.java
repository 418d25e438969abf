package com.pelvemex.api.rest.v310.dto.domain.beans.vm;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A policy that a VM does not meet.
 */
@XmlRootElement
public class PolicyError extends PelvemexObject {
}
