/*
 * Both report methods throw UnsupportedApiException at once, without reading the entity or filter
 * and without writing anything to the writer.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.UnsupportedApiException;
import com.pelvemex.api.rest.v310.broker.ReportBroker;
import com.pelvemex.api.rest.v310.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v310.dto.PelvemexException;

import java.io.Writer;

/**
 * 
 * The reports are not implemented currently
 *
 */
public class ReportBrokerImpl implements ReportBroker {

    @Override
    public void getTrendDataReport(String entity, ReportFilterSpec filter, Writer writer) throws PelvemexException, UnsupportedApiException {
        throw new UnsupportedApiException();

    }

    @Override
    public void getListReport(String entity, ReportFilterSpec filter, Writer writer) throws PelvemexException, UnsupportedApiException {
        throw new UnsupportedApiException();

    }

}
