package com.pelvemex.snmp.generated;

import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOGroup;
import org.snmp4j.agent.MOServer;
import org.snmp4j.agent.mo.DefaultMOFactory;
import org.snmp4j.agent.mo.DefaultMOMutableRow2PC;
import org.snmp4j.agent.mo.DefaultMOMutableTableModel;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOColumn;
import org.snmp4j.agent.mo.MOFactory;
import org.snmp4j.agent.mo.MOTable;
import org.snmp4j.agent.mo.MOTableIndex;
import org.snmp4j.agent.mo.MOTableRowFactory;
import org.snmp4j.agent.mo.MOTableSubIndex;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.SMIConstants;
import org.snmp4j.smi.Variable;

/**
 * The managed objects of the vmstore MIB: the performance summary table, the trap variables and
 * the notifications. The MIB sits under the documentation enterprise number (RFC 5612).
 */
public class VmstoreMib implements MOGroup {

    public static final OID oidVmstoreMib = new OID(new int[] { 1, 3, 6, 1, 4, 1, 32473, 1 });

    // Notifications
    public static final OID oidVmstoreNotifications = new OID(oidVmstoreMib).append(0);
    public static final OID oidSystemError = new OID(oidVmstoreNotifications).append(1);
    public static final OID oidTestTrap = new OID(oidVmstoreNotifications).append(2);

    // Variables sent with every trap (accessible-for-notify scalars, instance .0)
    public static final OID oidTrapVars = new OID(oidVmstoreMib).append(2);
    public static final OID oidTrapVarVmstoreHostname = new OID(oidTrapVars).append(1).append(0);
    public static final OID oidTrapVarTrapSeverity = new OID(oidTrapVars).append(2).append(0);
    public static final OID oidTrapVarTrapMessageId = new OID(oidTrapVars).append(3).append(0);
    public static final OID oidTrapVarTrapMessage = new OID(oidTrapVars).append(4).append(0);

    // vmStorePerfStatsSummaryTable: one row, indexed by an Integer32 (column 1, not accessible);
    // the data columns follow from 2 on.
    public static final OID oidVmStorePerfStatsSummaryEntry = new OID(oidVmstoreMib).append(1).append(1).append(1);
    public static final OID oidVmStorePerfStatsSummaryIndex = new OID(oidVmStorePerfStatsSummaryEntry).append(1);

    public static final int colVmStorePerfStatsSummaryTimestamp = 2;
    public static final int colVmStorePerfStatsSummaryUptime = 3;
    public static final int colVmStorePerfStatsSummaryModel = 4;
    public static final int colVmStorePerfStatsSummarySwVersion = 5;
    public static final int colVmStorePerfStatsSummarySerialNumber = 6;
    public static final int colVmStorePerfStatsSummaryStatus = 7;
    /** Columns 8 to 45 are Gauge32 values, in the order SnmpMIBDataService fills them. */
    public static final int colVmStorePerfStatsSummaryNumUnreadAlerts = 8;
    public static final int colVmStorePerfStatsSummaryMirrorWriteNetworkLatency = 45;

    private MOTable<VmStorePerfStatsSummaryEntryRow, MOColumn, DefaultMOMutableTableModel<VmStorePerfStatsSummaryEntryRow>> vmStorePerfStatsSummaryEntry;

    /**
     * Builds the objects with DefaultMOFactory.
     */
    public VmstoreMib() {
        this(DefaultMOFactory.getInstance());
    }

    public VmstoreMib(MOFactory factory) {
        createVmStorePerfStatsSummaryEntry(factory);
    }

    @SuppressWarnings("unchecked")
    private void createVmStorePerfStatsSummaryEntry(MOFactory factory) {
        MOTableSubIndex[] subIndexes = new MOTableSubIndex[] {
                factory.createSubIndex(oidVmStorePerfStatsSummaryIndex, SMIConstants.SYNTAX_INTEGER, 1, 1) };
        MOTableIndex index = factory.createIndex(subIndexes, false);

        MOColumn[] columns = new MOColumn[colVmStorePerfStatsSummaryMirrorWriteNetworkLatency - 1];
        for (int i = 0; i < columns.length; i++) {
            int columnId = i + colVmStorePerfStatsSummaryTimestamp;
            int syntax;
            if (columnId < colVmStorePerfStatsSummaryStatus) {
                syntax = SMIConstants.SYNTAX_OCTET_STRING;
            } else if (columnId == colVmStorePerfStatsSummaryStatus) {
                syntax = SMIConstants.SYNTAX_INTEGER;
            } else {
                syntax = SMIConstants.SYNTAX_GAUGE32;
            }
            columns[i] = factory.createColumn(columnId, syntax, factory.createAccess(MOAccessImpl.ACCESSIBLE_FOR_READ_ONLY));
        }

        DefaultMOMutableTableModel<VmStorePerfStatsSummaryEntryRow> model = new DefaultMOMutableTableModel<>();
        model.setRowFactory(new VmStorePerfStatsSummaryEntryRowFactory());
        vmStorePerfStatsSummaryEntry = (MOTable<VmStorePerfStatsSummaryEntryRow, MOColumn, DefaultMOMutableTableModel<VmStorePerfStatsSummaryEntryRow>>) (MOTable<?, ?, ?>)
                factory.createTable(oidVmStorePerfStatsSummaryEntry, index, columns, model);
    }

    public MOTable<VmStorePerfStatsSummaryEntryRow, MOColumn, DefaultMOMutableTableModel<VmStorePerfStatsSummaryEntryRow>> getVmStorePerfStatsSummaryEntry() {
        return vmStorePerfStatsSummaryEntry;
    }

    @Override
    public void registerMOs(MOServer server, OctetString context) throws DuplicateRegistrationException {
        server.register(vmStorePerfStatsSummaryEntry, context);
    }

    @Override
    public void unregisterMOs(MOServer server, OctetString context) {
        server.unregister(vmStorePerfStatsSummaryEntry, context);
    }

    public static class VmStorePerfStatsSummaryEntryRow extends DefaultMOMutableRow2PC {
        public VmStorePerfStatsSummaryEntryRow(OID index, Variable[] values) {
            super(index, values);
        }
    }

    static class VmStorePerfStatsSummaryEntryRowFactory implements MOTableRowFactory<VmStorePerfStatsSummaryEntryRow> {
        @Override
        public VmStorePerfStatsSummaryEntryRow createRow(OID index, Variable[] values) {
            return new VmStorePerfStatsSummaryEntryRow(index, values);
        }

        @Override
        public void freeRow(VmStorePerfStatsSummaryEntryRow row) {
        }
    }
}
