package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A group of ordered actions of a recommendation.
 */
@XmlRootElement
public class RecommendationActionGroup extends PelvemexObject {
}
