/*
 * Runs bean validation through ValidationUtil, with rejection() returning the
 * ValidationException's message and failing the test when a bean is accepted. Each test first
 * checks that the message names only the bad field, then corrects that field and expects the bean
 * to pass.
 */
package com.pelvemex.api.rest.util.validation;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvemex.api.rest.v310.dto.domain.beans.connectivity.PingTestRequest;
import com.pelvemex.api.rest.v310.dto.domain.beans.hardware.ApplianceEmail;

import javax.validation.ValidationException;

import org.junit.Test;

public class ValidationUtilTest {

    /**
     * The return after fail is never reached, but the compiler needs it because fail is an
     * ordinary method call.
     */
    private static String rejection(Object bean) {
        try {
            ValidationUtil.ensureJsr303Valid(bean);
        } catch (ValidationException e) {
            return e.getMessage();
        }
        fail("accepted " + bean);
        return null;
    }

    @Test
    public void pingRequestWithSourceIpOutOfRangeIsRejected() {
        PingTestRequest request = new PingTestRequest();
        request.setHostName("vmstore-1.example");
        // 256 is outside an IPv4 octet's range of 0 to 255, so only sourceIP is reported; 255 then
        // passes.
        request.setSourceIP("10.0.0.256");
        String message = rejection(request);
        assertTrue(message, message.startsWith("sourceIP ") && !message.contains("hostName"));

        request.setSourceIP("10.0.0.255");
        ValidationUtil.ensureJsr303Valid(request);
    }

    @Test
    public void emptyAndMalformedEmailAddressesAreRejected() {
        ApplianceEmail email = new ApplianceEmail();
        email.setFromEmail("");
        String message = rejection(email);
        assertTrue(message, message.startsWith("fromEmail "));

        email.setFromEmail("admin@vmstore.example");
        // A semicolon-separated list that contains a non-address is rejected, while the
        // comma-separated list of two addresses below passes.
        email.setToEmail("ops@example.com; not an address");
        message = rejection(email);
        assertTrue(message, message.startsWith("toEmail ") && !message.contains("fromEmail"));

        email.setToEmail("ops@example.com, oncall@example.com");
        ValidationUtil.ensureJsr303Valid(email);
    }
}
