/*
 * Declares report generation from a ReportFilterSpec: a boolean validity check, four reports
 * returned as Strings, and an alerts report written to a Writer.
 */
package com.pelvemex.api.rest.v300.broker;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v110.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;

import java.io.Writer;

public interface ReportBroker {
    
    public boolean validateRequest(ReportFilterSpec filterSpec);
 
    public String getVmListReport(ReportFilterSpec filterSpec) throws PelvemexException;
    
    public String getVmTrendDataReport(String vmUuid, ReportFilterSpec filterSpec) throws PelvemexException;
    public String getDatastoreTrendDataReport(ReportFilterSpec filterSpec) throws PelvemexException;
    public String getVmstoreListReport(ReportFilterSpec filterSpec) throws PelvemexException;

    /**
     * Writes into the given Writer instead of returning a String, and can also throw
     * UnsupportedApiException.
     */
    public void getAlertsListReport(ReportFilterSpec filterSpec, Writer writer) throws PelvemexException, UnsupportedApiException;
}
