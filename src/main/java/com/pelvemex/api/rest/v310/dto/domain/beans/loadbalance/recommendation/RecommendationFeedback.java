package com.pelvemex.api.rest.v310.dto.domain.beans.loadbalance.recommendation;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The user's comments on a recommendation.
 */
@XmlRootElement
public class RecommendationFeedback extends PelvemexObject {
}
