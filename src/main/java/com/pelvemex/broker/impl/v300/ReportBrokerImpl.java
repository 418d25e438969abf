/*
 * Provides the v300 report broker with fixed answers: validateRequest rejects every filter, the
 * entity lookup, search and each string report method return null, and the alerts list report
 * throws UnsupportedApiException. No argument is read and no state is kept.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;
import com.pelvemex.api.rest.v300.broker.ReportBroker;

import java.io.Writer;
import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class ReportBrokerImpl extends BaseManagedEntityBroker<ManagedEntity> implements ReportBroker {

    @Override
    public ManagedEntity getManagedEntity(Uuid meUuid) throws PelvemexException {
        return null;
    }

    @Override
    public List<ManagedEntity> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
        return null;
    }

    @Override
    public boolean validateRequest(ReportFilterSpec filter) {
        // Returns false for any filter, including null, so a caller that validates first treats
        // every request as invalid.
        return false;
    }

    @Override
    public String getVmListReport(ReportFilterSpec filter) {
        return null;
    }

    @Override
    public String getVmTrendDataReport(String pelvemexUuid, ReportFilterSpec filter) {
        return null;
    }

    @Override
    public String getDatastoreTrendDataReport(ReportFilterSpec filter) {
        return null;
    }

    @Override
    public String getVmstoreListReport(ReportFilterSpec filter) throws PelvemexException {
        return null;
    }

    @Override
    public void getAlertsListReport(ReportFilterSpec filter, Writer writer) throws PelvemexException,
            UnsupportedApiException {
        // Throws before writing anything, leaving the supplied writer untouched.
        throw new UnsupportedApiException();
    }
}
