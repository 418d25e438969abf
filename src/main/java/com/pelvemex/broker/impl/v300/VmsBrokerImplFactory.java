/*
 * Picks the version 300 broker for an entity type code and, on the resource-aware path, also sets
 * the API session context on the given ResourceContext. The two-argument getBroker delegates to
 * the one-argument one, so both share a single type-to-broker mapping.
 */
package com.pelvemex.broker.impl.v300;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.v110.broker.ManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;

/**
 * Version 300 broker factory; also sets the API session context.
 */
public class VmsBrokerImplFactory implements BrokerFactory {

	/**
	 * Creates a new broker object on every call; nothing is cached or shared between callers.
	 */
	public ManagedEntityBroker<? extends ManagedEntity> getBroker(String entityTypeCode) {
		ManagedEntity.EntityTypeCode etc = ManagedEntity.EntityTypeCode.getType(entityTypeCode);
		switch (etc) {
		case DATA_STORE: {
			return new DatastoreBrokerImpl();
		}
		case PLATFORM:
			return new ApplianceBrokerImpl();
		case VIRTUAL_MACHINE:
			return new VirtualMachineBrokerImpl();
		case VIRTUAL_DISK:
			return new VirtualDiskBrokerImpl();
		case SNAPSHOT:
			return new SnapshotBrokerImpl();
		case JOB:
			return new TaskBrokerImpl();
		case LICENSE:
			return new LicenseBrokerImpl();
		case SESSION:
			return new SessionBrokerImpl();
		case USER_ACCOUNT:
			return new UserAccountBrokerImpl();
		case VMSTORE:
			return new VmStoreBrokerImpl();
		case ALERTS:
			return new AlertBrokerImpl();
		case AUTO_SUPPORT:
			return new AutoSupportBrokerImpl();
		case USER_ROLE:
			return new UserRoleBrokerImpl();
		// Type codes without a case here get null, not an exception.
		default:
			return null;
		}
	}

	@Override
	public Object getBroker(String entityTypeCode, ResourceContext resource) {
		ManagedEntityBroker<? extends ManagedEntity> result = getBroker(entityTypeCode);
		// The session context is set even when no broker matched and null is returned.
		resource.setApiSessionContext();
		return result;
	}

}
