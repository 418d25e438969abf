package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvemex.api.rest.v310.dto.UserAgreement;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.persist.PersistenceService;
import com.pelvemex.platform.config.ApplianceManagerImpl;
import com.pelvemex.platform.config.persist.PersistedApplianceConfig;

import java.io.StringReader;

import javax.xml.bind.JAXB;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The console's EULA acceptance (Thrift setConsoleOobStates / isEulaAccepted) and the login
 * agreement that REST /userAgreement sets and reads.
 */
public class UserAgreementBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @Test
    public void acceptedEulaAndTheLoginAgreementAreKept() throws Exception {
        PelvemexSystem system = new PelvemexSystem();
        boolean eulaAccepted = system.isEulaAccepted();
        boolean oobCompleted = system.isConsoleOobCompleted();
        try {
            system.setConsoleStates(false, false);
            assertFalse(system.isEulaAccepted());
            system.setConsoleStates(true, false);
            assertTrue(system.isEulaAccepted());
            assertFalse(system.isConsoleOobCompleted());
        } finally {
            // the databases are shared with this machine's server
            system.setConsoleStates(eulaAccepted, oobCompleted);
        }

        // the appliance manager loads its settings when this controller becomes primary; it registers
        // its type with the JSON-DB once, when built, and another test may have replaced the JSON-DB since
        ApplianceManagerImpl.getInstance();
        PersistenceService.getInstance().register(PersistedApplianceConfig.class, 2 * 1024, 2);
        ApplianceManagerImpl.getInstance().onServerStart();
        UserAgreementBrokerImpl broker = new UserAgreementBrokerImpl();
        UserAgreement agreement = new UserAgreement();
        agreement.setEnabled(true);
        agreement.setMessage("Authorized use only.");
        broker.updateUserAgreement(agreement);

        UserAgreement read = broker.getUserAgreement();
        assertTrue(read.getIsEnabled());
        assertEquals("Authorized use only.", read.getMessage());
    }

    @Test
    public void anEnabledAgreementIsReadFromXmlAsEnabled() {
        UserAgreement agreement = JAXB.unmarshal(new StringReader("<userAgreement isEnabled=\"true\"/>"), UserAgreement.class);
        assertTrue(agreement.getIsEnabled());
    }
}
