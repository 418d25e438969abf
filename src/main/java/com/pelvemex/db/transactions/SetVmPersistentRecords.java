/*
 * Inserts a VM persistent record into vm_persistent in the performance database, optionally
 * skipping a duplicate and optionally replacing the VM's newest-generation row. Both public
 * methods set the checkExist and persistGeneration flags and call execute(). executeImpl then runs
 * its steps in a fixed order: duplicate check, removal of the newest-generation row with its
 * generation carried over, and finally the INSERT. The object works on its own VmPersistentRecord
 * built from the constructor argument, and that record is what gets returned.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.VmPersistentRecord;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

public class SetVmPersistentRecords extends DatabaseTransaction<VmPersistentRecord> {
    private static final Logger logger = Logger.getLogger("transactions");

    /**
     * Finds the VM's rows whose generation_ts equals the VM's maximum; both placeholders take the
     * same VM uuid.
     */
    private static final String SQL_SELECT_TEMPLATE = ("SELECT * FROM vm_persistent WHERE vm_pelvemex_uuid = ? AND generation_ts = " +
            "(SELECT MAX(generation_ts) FROM vm_persistent WHERE vm_pelvemex_uuid = ? )").intern();

    /**
     * Built once when the class loads, with the column list and the placeholder list both taken
     * from RAW_COLUMNS.
     */
    private static final String SQL_INSERT_TEMPLATE = "INSERT INTO vm_persistent (" + DatabaseTransaction.joinColumns(VmPersistentRecord.RAW_COLUMNS) +
            ") VALUES ( " + DatabaseTransaction.generatePSPlaceholders(VmPersistentRecord.RAW_COLUMNS) + ")";

    private static final String SQL_DELETE_TEMPLATE = "DELETE FROM vm_persistent WHERE id = ?".intern();
  
    private static final String SQL_CHECK_EXIST_TEMPLATE = "SELECT id FROM vm_persistent WHERE vm_pelvemex_uuid = ? AND sample_ts = ?".intern();

    protected VmPersistentRecord record;
    /**
     * When true, the VM's newest-generation row is deleted and its generation is copied onto the
     * record before the insert.
     */
    protected boolean persistGeneration = false;
    /**
     * When true, a record that already has a matching row is skipped entirely.
     */
    protected boolean checkExist = false;

    public SetVmPersistentRecords(VmPersistentRecord record) {
        assert (record != null) : "record is null";
        // Builds a separate record from the argument; later changes to the caller's object do not
        // affect what gets written.
        this.record = new VmPersistentRecord(record);
    }

    public VmPersistentRecord insertRecord(boolean checkExist) throws PersistenceException {
        this.checkExist = checkExist;
        this.persistGeneration = false;
        return execute();
    }

    public VmPersistentRecord insertRecordPersistGeneration(boolean checkExist) throws PersistenceException {
        this.checkExist = checkExist;
        this.persistGeneration = true;
        return execute();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvemex.db.DatabaseOperation#executeImpl()
     */
    @Override
    protected VmPersistentRecord executeImpl() throws SQLException, PersistenceException {
        // The duplicate check runs first, so a duplicate returns null before anything is deleted
        // or inserted.
        if (this.checkExist) {
            PreparedStatement checkExistSt = prepareStatement(this.record.hasRowQuery());
            this.record.populateHasRowStatement(checkExistSt);
            ResultSet rs = checkExistSt.executeQuery();
            if (rs.next()) {
                logger.debug("Duplicate VM persisent record - sample_ts:"
                        + this.record.getSample_ts() + " pelvemex_uuid:"
                        + this.record.getVmPelvemexUuid());
                return null;
            }
        }
        if (this.persistGeneration) {
            PreparedStatement selectStatement = prepareStatement(SQL_SELECT_TEMPLATE);
            selectStatement.setString(1, this.record.getVmPelvemexUuid());
            selectStatement.setString(2, this.record.getVmPelvemexUuid());
            ResultSet rs = selectStatement.executeQuery();
            // Rows are turned into records by GetVmPersistentRecords.processingResult. If several
            // rows share the newest generation_ts, only the first is replaced.
            List<VmPersistentRecord> exisitingRecords = GetVmPersistentRecords.processingResult(rs);
            if (CollectionUtils.isNotEmpty(exisitingRecords)) {
                VmPersistentRecord existing = exisitingRecords.get(0);
                PreparedStatement deleteStatement = prepareStatement(SQL_DELETE_TEMPLATE);
                deleteStatement.setLong(1, existing.getId());
                // The old row is removed by id and its generation value moves to the new record.
                // For example, an existing generation of 3 means the inserted row also has
                // generation 3.
                deleteStatement.executeUpdate();
                this.record.setGeneration(existing.getGeneration());
            } else {
                logger.debug("No records for VM '" + this.record.getVmPelvemexUuid()
                        + "' in database.");
            }
        }

        PreparedStatement st = prepareStatement(SQL_INSERT_TEMPLATE);
        this.record.populatePreparedStatement(st, null);
        int inserted = st.executeUpdate();
        // An insert count other than 1 is only logged. Unlike the other data point writers,
        // nothing is thrown and the record is still returned.
        if (inserted != 1) {
            logger.error("Insert VmPersistentRecord failed:" + this.record.toString());
        }

        return this.record;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelvemex.db.DatabaseOperation#whichDatabase()
     */
    @Override
    protected DatabaseOperation.DatabaseId whichDatabase() {
        return DatabaseOperation.DatabaseId.PerformanceDatabase;
    }
}
