/*
 * Declares a broker that turns a parsed XML DOM Document into an SraResponse and reports two
 * version strings.
 */
package com.pelvemex.api.rest.v310.broker;

import com.pelvemex.api.rest.v310.dto.PelvemexException;
import com.pelvemex.api.rest.v310.dto.domain.beans.recovery.SraResponse;

import org.w3c.dom.Document;

public interface SraBroker {
	SraResponse sraRequestHandler(Document document) throws PelvemexException;

	String getSraVersion();

	String getSrmVersion();
}
