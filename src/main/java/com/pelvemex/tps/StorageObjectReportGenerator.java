/*
 * Dumps storage-object rows into gzip files and writes a JSON summary of counts into a given
 * directory. Each generateReportFor method first stores a file name and a query in the instance
 * fields and then calls the inherited execute(). Because executeImpl reads those fields, calls on
 * one instance must not overlap. generateStorageObjectBasicInfoForTPS works apart from that path
 * and reads its counts from a StorageObjectRepository, which tests can replace through a static
 * setter.
 */
package com.pelvemex.tps;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.repository.StorageObjectRepository;
import com.pelvemex.repository.impl.DBStorageObjectRepository;
import com.pelvemex.tso.State;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPOutputStream;

import org.apache.log4j.Logger;

public class StorageObjectReportGenerator extends DatabaseTransaction<Object> {
    @SuppressWarnings("hiding")
    private static final Logger logger = Logger.getLogger("tps");
    public static final String ALL_LIVE_STORAGE_OBJECTS_JSON_FILENAME = "allLiveStorageObjects.json";
    public static final String ALL_EXPIRED_STORAGE_OBJECTS_JSON_FILENAME = "allExpiredStorageObjects.json";
    public static final String ALL_DELETED_STORAGE_OBJECTS_JSON_FILENAME = "allDeletedStorageObjects.json";
    public static final String ALL_STORAGE_OBJECTS_BASIC_FILENAME = "allStorageObjectsBasicCountInfo.json";
    /**
     * JDBC fetch size hint: rows are pulled in batches of up to 1,000 rather than all at once.
     */
    private static final int MAX_NUMBER_OF_RECORDS_TO_LOAD = 1_000;
    
    /**
     * Static, so a repository set by a test applies to every instance until it is set back to
     * null.
     */
    private static StorageObjectRepository testStorageObjectRepository = null;
    
    private final File uiDirectory;
    /**
     * Both fields are filled by a generateReportFor method just before execute() and carry the
     * output name and the query into executeImpl.
     */
    private String fileName = "";
    private String sql = "";

    public StorageObjectReportGenerator(File directory) {
        uiDirectory = directory;
    }

    void generateReportForLiveObjects() throws PersistenceException{
        fileName = ALL_LIVE_STORAGE_OBJECTS_JSON_FILENAME;
        sql = DBStorageObjectRepository.getStorageObjectByStateQuery(State.ACTIVE, null, null, false);
        execute();
    }

    void generateReportForExpiredObjects() throws PersistenceException{
        fileName = ALL_EXPIRED_STORAGE_OBJECTS_JSON_FILENAME;
        sql = DBStorageObjectRepository.getExpiredStorageObjectsQuery(null, null);
        execute();
    }

    void generateReportForDeletedObjects() throws PersistenceException {
        fileName = ALL_DELETED_STORAGE_OBJECTS_JSON_FILENAME;
        sql = DBStorageObjectRepository.getStorageObjectByStateQuery(State.DELETED, null, null, true);
        execute();
    }
    
    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        Writer writer = null;
        FileOutputStream output = null;
        try {
            // The name gets a ".gz" suffix, e.g. allLiveStorageObjects.json.gz, and an existing
            // file of that name is overwritten.
            output = new FileOutputStream(new File(uiDirectory, fileName + ".gz"));
            writer = new OutputStreamWriter(new GZIPOutputStream(output), "UTF-8");
            logger.debug("Query objects for ETPH: " + sql);
            PreparedStatement st = getPreparedStatement(sql);
            st.setFetchSize(MAX_NUMBER_OF_RECORDS_TO_LOAD);
            ResultSet rs = st.executeQuery();

            while (rs.next()) {
                // Each row's data column is written as text followed by a newline, giving one
                // record per line; a null column value throws and ends the dump.
                Object obj = rs.getObject("data");
                writer.write(obj.toString() + "\n");
            }
        } catch (Exception e) {
            // Any failure, including I/O errors, leaves as an SQLException that carries only the
            // message text.
            throw new SQLException("FileWriter failed: " + e.getMessage());
        } finally {
            // NOTE: ordering of close calls matters - streams opened in sequence are closed in
            // reverse sequence. Closing the underlying stream first would leave the writer unable
            // to flush, and the gzip file would miss its trailing bytes.
            try {
                if (writer != null) {
                    // Closing the writer also finishes the gzip trailer and closes the file
                    // stream; the separate output.close covers the case where the writer was never
                    // built.
                    writer.close();
                }
                writer = null;
            } catch (Throwable e) {
                logger.debug("Close writer failed:" + Log.backtrace(e));
            }

            try {
                if (output != null) {
                    output.close();
                }
                output = null;
            } catch (Throwable e) {
                logger.debug("Close output stream failed:" + Log.backtrace(e));
            }
        }
        // No value is returned; the gzip file is the result.
        return null;
    }

    /**
     * Generates live, expired and deleted storage object counts and the live vvol count in
     * allStorageObjectsBasicCountInfo.json
     * 
     * @throws Exception
     */
    public void generateStorageObjectBasicInfoForTPS() throws Exception
    {
        PrintWriter allTsoPrinter = null;
        File allTsoFile = null;
        StorageObjectTableBasicInfo info = new StorageObjectTableBasicInfo();

        try
        {
            allTsoFile = new File(uiDirectory, ALL_STORAGE_OBJECTS_BASIC_FILENAME);
            allTsoPrinter = new PrintWriter(allTsoFile);
            /*
             * Output format:
             *
             * {
             *  "liveTSOCount": <count>,
             *  "expiredTSOCount": <count>,
             *  "deletedTSOCount": <count>,
             *  "liveVvolCount": <count>
            *  }
             */
            info.liveTSOCount = getStorageObjectRepository().getStorageObjectCountByState(State.ACTIVE, null, false)
                    .intValue();
            // The expired count is derived: the ACTIVE count with the final flag true minus the
            // live count, e.g. 120 minus 100 gives 20. Each count is narrowed by intValue before
            // it is stored in a long field.
            info.expiredTSOCount = getStorageObjectRepository().getStorageObjectCountByState(State.ACTIVE, null, true).intValue()
                    - info.liveTSOCount;
            info.deletedTSOCount = getStorageObjectRepository().getStorageObjectCountByState(State.DELETED, null, true).intValue();
            info.liveVvolCount = getStorageObjectRepository().getStorageObjectCountByState(State.ACTIVE, "vvol", false)
                    .intValue();
            // Gson writes the four fields by name, e.g.
            // {"liveTSOCount":100,"expiredTSOCount":20,"deletedTSOCount":5,"liveVvolCount":40};
            // PrintWriter does not throw on write errors.
            allTsoPrinter.println(info.toJson());

            logger.debug("Generated " + ALL_STORAGE_OBJECTS_BASIC_FILENAME + " file successfully.");
        } catch (Exception e) {
            // Repository or file failures are rethrown as SQLException with only the message text.
            throw new SQLException("FileWriter failed: " + e.getMessage());
        } finally {
            if (allTsoPrinter != null) {
                try {
                    allTsoPrinter.close();
                } catch (Exception e) {
                    // ignore close errors
                }
            }
        }
    }
    
    @VisibleForTesting
    StorageObjectRepository getStorageObjectRepository() {
        // A test repository, when set, takes precedence over
        // DBStorageObjectRepository.getInstance().
        if (testStorageObjectRepository != null) {
            return testStorageObjectRepository;
        }
        return DBStorageObjectRepository.getInstance();
    }
    
    @VisibleForTesting
    static void setStorageObjectRepository(StorageObjectRepository repository) {
        testStorageObjectRepository = repository;
    }
    
    @VisibleForTesting
    PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return prepareStatement(sql);
    }
    
    /**
     * Holder whose field names become the JSON keys of the summary file.
     */
    class StorageObjectTableBasicInfo {
        long liveTSOCount;
        long expiredTSOCount;
        long deletedTSOCount;
        long liveVvolCount;

        String toJson() {
            return new Gson().toJson(this);
        }

    }// StorageObjectTableBasicInfo
}// StorageObjectReportGenerator
