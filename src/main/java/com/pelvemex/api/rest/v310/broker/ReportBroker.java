package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

import java.io.Writer;

public interface ReportBroker {
    /**
     * Both methods write to the caller's Writer and return nothing. The filter arrives both as a
     * String and as a ReportFilterSpec.
     */
    void getTrendDataReport(String filterSpec,
                            ReportFilterSpec reportFilterSpec,
                            Writer reportWriter) throws PelvemexException, UnsupportedApiException;

    void getListReport(String filterSpec,
                       ReportFilterSpec reportFilterSpec,
                       Writer reportWriter) throws PelvemexException, UnsupportedApiException;
}
