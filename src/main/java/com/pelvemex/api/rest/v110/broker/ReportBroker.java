/*
 * Declares report generation that returns each report as a String built from a ReportFilterSpec;
 * validateRequest returns a boolean and declares no exception, while the report methods may throw
 * PelvemexException.
 */
package com.pelvemex.api.rest.v110.broker;

import com.pelvemex.api.rest.v110.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;

public interface ReportBroker {

    public boolean validateRequest(ReportFilterSpec reportFilterSpec);

    public String getVmListReport(ReportFilterSpec filterParams) throws PelvemexException;

    public String getVmTrendDataReport(
            String uuid,
            ReportFilterSpec filterParams)
            throws PelvemexException;

    public String getDatastoreTrendDataReport(
            ReportFilterSpec filterParams)
            throws PelvemexException;

}
