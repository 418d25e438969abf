/*
 * Implements the report broker contract: validateRequest returns false, and each report getter
 * returns null without reading its filter or uuid. The managed-entity lookup and search also
 * return null.
 */
package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.v110.broker.BaseManagedEntityBroker;
import com.pelvemex.api.rest.v110.broker.ReportBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;
import com.pelvemex.api.rest.v110.dto.ReportFilterSpec;
import com.pelvemex.api.rest.v110.dto.PelvemexException;
import com.pelvemex.api.rest.v110.dto.Uuid;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

public class ReportBrokerImpl extends BaseManagedEntityBroker<ManagedEntity> implements ReportBroker {

	@Override
	public boolean validateRequest(ReportFilterSpec filter) {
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

	/* ------ Methods required to keep Managed Entity brokers happy ------- */

	@Override
	public ManagedEntity getManagedEntity(Uuid meUuid) throws PelvemexException {
		return null;
	}

	@Override
	public List<ManagedEntity> searchManagedEntities(MultivaluedMap<String, String> queryParameters) {
		return null;
	}

}
