/*
 * Reads and stores the appliance's user agreement, an enabled flag plus a message, through the
 * ApplianceManagerImpl singleton, converting between config and DTO with ApplianceAdapter.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.v310.broker.UserAgreementBroker;
import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.UserAgreement;
import com.pelvemex.broker.impl.v310.adapter.ApplianceAdapter;
import com.pelvemex.platform.config.ApplianceConfigException;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.config.model.ApplianceUserAgreementConfig;

public class UserAgreementBrokerImpl implements UserAgreementBroker {

    @Override
    public UserAgreement getUserAgreement() throws PelvemexException {

        // A fresh DTO is returned even when the adapter yields null, so callers always get an
        // object, with defaults in that case.
        UserAgreement ua = new UserAgreement();

        // first get the stored user agreement from the appliance manager

        ApplianceUserAgreementConfig ualocal = ApplianceManagerImpl.getInstance().getUserAgreement();

        UserAgreement userAgreementInfo = ApplianceAdapter.userAgreementToDto(ualocal);
        if (userAgreementInfo != null) {
            ua.setEnabled(userAgreementInfo.getIsEnabled());
            ua.setMessage(userAgreementInfo.getMessage());
        }
        return ua;

    }

    @Override
    public void updateUserAgreement(UserAgreement userAgreement) throws PelvemexException {
        // Built straight from the DTO; an ApplianceConfigException on save becomes a
        // PelvemexException carrying its text.
        ApplianceUserAgreementConfig config = new ApplianceUserAgreementConfig(userAgreement.getIsEnabled(), userAgreement.getMessage());

        try {
            ApplianceManagerImpl.getInstance().setUserAgreement(config);
        } catch (ApplianceConfigException ex) {
            throw new PelvemexException("Error saving user agreement configuration: " + ex.toString());
        }
    }

}
