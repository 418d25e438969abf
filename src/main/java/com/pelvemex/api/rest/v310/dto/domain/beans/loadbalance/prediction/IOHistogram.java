package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.prediction;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A histogram of the predicted IO load of a VMstore.
 */
@XmlRootElement
public class IOHistogram extends PelvemexObject {
}
