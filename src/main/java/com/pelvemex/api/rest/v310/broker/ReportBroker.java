package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

import java.io.Writer;

public interface ReportBroker {
    /**
     * Both methods write to the caller's Writer and return nothing. The entity arrives as a
     * String and the filter as a ReportFilterSpec.
     */
    void getTrendDataReport(String entity,
                            ReportFilterSpec reportFilterSpec,
                            Writer reportWriter) throws PelvemexException, UnsupportedApiException;

    void getListReport(String entity,
                       ReportFilterSpec reportFilterSpec,
                       Writer reportWriter) throws PelvemexException, UnsupportedApiException;
}
