/*
 * Declares reading and replacing one UserAgreement; both calls can fail with PelvemexException.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAgreement;

public interface UserAgreementBroker {
	UserAgreement getUserAgreement() throws PelvemexException;

	void updateUserAgreement(UserAgreement userAgreement) throws PelvemexException;
}
