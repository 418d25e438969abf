/*
 * Runs one test on a LocalAppliance class rule without starting the engine. The licence map is
 * loaded, then a key with the appliance model as prefix but no valid signature is saved and
 * refused with a fixed message. The SYNC evaluation licence is found inactive, started once with a
 * 30-day trial, and refused a second time.
 */
package com.pelvemex.broker.impl.v310;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.License.LicenseFeatureType;
import com.pelvemex.api.rest.v310.dto.domain.LicenseActivationState;
import com.pelvemex.db.LocalAppliance;
import com.pelvemex.license.LicenseManager;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * Licences: a key that does not carry the product's signature is refused and none is listed; each
 * evaluation trial is offered inactive and, once started, runs for 30 days and cannot start again.
 */
public class LicenseBrokerImplTest {

    @ClassRule
    public static LocalAppliance appliance = new LocalAppliance();

    @Test
    public void forgedKeyIsRefusedAndAnEvaluationTrialStartsOnce() throws Exception {
        // what the licence manager does first when this controller becomes primary
        LicenseManager.getInstance().updateLicenseMap();
        LicenseBrokerImpl broker = new LicenseBrokerImpl();

        License forged = new License();
        // The key keeps its surrounding spaces; the refusal is checked by its exact message.
        forged.setKey(" " + LocalAppliance.MODEL + "-REPL-ABCD-EF01-2345 ");
        try {
            broker.saveLicense(forged);
            fail("a key without a valid signature was accepted");
        } catch (PelvemexException e) {
            assertEquals("License key is invalid.", e.getMessage());
        }
        // A refused key adds nothing to the licence list.
        assertTrue(broker.getLicenseList().isEmpty());

        License trial = null;
        for (License eval : broker.getEvalLicenseList()) {
            if (eval.getFeature() == LicenseFeatureType.SYNC) {
                trial = eval;
            }
        }
        // trial is the last SYNC entry in the evaluation list, and it starts INACTIVE.
        assertEquals(LicenseActivationState.INACTIVE, trial.getState());

        // The feature is passed as a string, here in lower case and in upper case in the second
        // call.
        License started = broker.activateEvalLicense("sync");
        assertEquals(LicenseActivationState.ACTIVE, started.getState());
        long minutesLeft = started.getTrialPeriod().getEvalRemainingMinutes();
        // 30 days are 30 * 24 * 60 = 43200 minutes; 43199 is also accepted, since a minute can
        // turn between activation and this read.
        assertTrue("" + minutesLeft, minutesLeft == 30L * 24 * 60 || minutesLeft == 30L * 24 * 60 - 1);
        assertTrue(LicenseManager.getInstance().checkHasValidLicenseForFeature(LicenseFeatureType.SYNC));
        try {
            // Starting the same trial again throws PelvemexException.
            broker.activateEvalLicense("SYNC");
            fail("the trial started twice");
        } catch (PelvemexException expected) {
        }
    }
}
