package com.pelvemex.broker.impl.v110;

import com.pelvemex.api.rest.BrokerFactory;
import com.pelvemex.api.rest.ResourceContext;
import com.pelvemex.api.rest.v110.broker.ManagedEntityBroker;
import com.pelvemex.api.rest.v110.dto.ManagedEntity;

/**
 * This factory class returns the appropriate API broker based on type code. A new API broker MUST be added to this
 * class, or else the API will not be exposed by the server to the client.
 */
public class VmsBrokerImplFactory implements BrokerFactory {

    /**
     * Builds a new broker on every call; nothing is cached. Type codes not listed below give null.
     */
    public ManagedEntityBroker<? extends ManagedEntity> getBroker(ManagedEntity.EntityTypeCode typeCode) {
        ManagedEntityBroker<? extends ManagedEntity> result = null;
        // A null typeCode throws NullPointerException at this switch rather than reaching the
        // default branch.
        switch (typeCode) {
        case ALERTS:

            result = new AlertBrokerImpl();
            break;
        case DATA_STORE:
            result = new DatastoreBrokerImpl();
            break;
        case PLATFORM:
            // PLATFORM is served by ApplianceBrokerImpl.
            result = new ApplianceBrokerImpl();
            break;
        case VIRTUAL_MACHINE:
            result = new VirtualMachineBrokerImpl();
            break;
        case VIRTUAL_DISK:
            result = new VirtualDiskBrokerImpl();
            break;
        case SNAPSHOT:
            result = new SnapshotBrokerImpl();
            break;
        // JOB is served by TaskBrokerImpl.
        case JOB:
            result = new TaskBrokerImpl();
            break;
        case LICENSE:
            result = new LicenseBrokerImpl();
            break;
        case SESSION:
            result = new SessionBrokerImpl();
            break;
        case USER_ACCOUNT:
            result = new UserAccountBrokerImpl();
            break;
        case VMSTORE:
            result = new VmStoreBrokerImpl();
            break;
        case AUTO_SUPPORT:
            result = new AutoSupportBrokerImpl();
            break;
        default:
            // Return null for any type code which is unsupported.
            break;

        }

        return result;
    }

    @Override
    public Object getBroker(String entityTypeCode, ResourceContext resourceContext) {
        ManagedEntity.EntityTypeCode typeCode = ManagedEntity.EntityTypeCode.getType(entityTypeCode);
        ManagedEntityBroker<? extends ManagedEntity> result = getBroker(typeCode);

        // The session context is set even when no broker matched and null is returned.
        resourceContext.setApiSessionContext();

        return result;
    }
}
