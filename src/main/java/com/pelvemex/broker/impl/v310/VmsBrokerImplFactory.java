/*
 * Turns an entity type code string into a new broker object for that kind of entity, using a
 * switch over ManagedEntity.EntityTypeCode. Any code the switch does not list gives null. The
 * public getBroker builds the broker first and then calls setApiSessionContext on the given
 * ResourceContext, so the context is updated even when no broker matches. Every call creates a
 * fresh broker instance, and nothing is cached between calls.
 */
package com.pelvemex.broker.impl.v310;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ManagedEntity;
import com.pelvemex.api.rest.ResourceContext;

/**
 * The top level factory implementation for VMStore Object broker factories
 *
 */
public class VmsBrokerImplFactory implements BrokerFactory
{

	/**
	 * Get VMStore broker specified by entity type code
	 *
	 * @param entityTypeCode
	 *            Entity type code
	 * @return specific VM store broker, such as ApplianceBroker
	 */
	private Object getBroker(String entityTypeCode)
	{
		// If getType returned null for an unrecognized code, the switch below would throw
		// NullPointerException instead of reaching default, because Java cannot switch on a null
		// enum.
		ManagedEntity.EntityTypeCode etc =
			ManagedEntity.EntityTypeCode.getType(entityTypeCode);
		switch (etc)
		{
		case DATA_STORE:
			return new DatastoreBrokerImpl();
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
		case SERVICE_GROUP:
			return new ServiceGroupBrokerImpl();
		case SRA:
			return new SraBrokerImpl();
		case GROUP_DISASTER_RECOVERY:
			return new GroupRecoveryBrokerImpl();
		case USER_AGREEMENT:
			return new UserAgreementBrokerImpl();
		case CINDER:
			return new CinderBrokerImpl();
		case DOCKER:
			return new DockerBrokerImpl();
		case PROFILER:
			return new ProfilerBrokerImpl();
		case ADMIN:
			return new AdminBrokerImpl();
		case COMPUTE_RESOURCE:
			return new ComputeResourceBrokerImpl();
		case GENERIC_INTERFACE:
			return new GenericInterfaceBrokerImpl();
		case FILE:
			return new FileBrokerImpl();
		// Enum constants with no case here, such as a newly added type, give null. Callers must
		// check for null before casting the result.
		default:
			return null;
		}
	}

	@Override
	public Object getBroker(String entityTypeCode, ResourceContext resource) {
		// The broker is resolved before the context is set. If the private lookup throws,
		// setApiSessionContext is never called, and a null resource fails only after the broker
		// has been built.
		Object result = getBroker(entityTypeCode);
		resource.setApiSessionContext();
		return result;
	}
}
