/*
 * Produces snapshot reports in the UI directory in two forms. generateForSUB gives a
 * WriteSnapshotsPhoneHomeReport writer file names, a row limit and a sort column for the live and
 * deleted snapshot dumps, then logs the elapsed time. generateForTPS writes one JSON line with two
 * counts: the live snapshot ids from the snapshot inventory, and the records in the snapshots
 * table of the performance database.
 */
package com.pelvemex.tps;

import com.google.gson.Gson;
import com.pelvemex.collector.SnapshotInventoryImpl;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.transactions.GetDatabaseTableInfo;
import com.pelvemex.db.transactions.WriteSnapshotsPhoneHomeReport;
import com.pelvemex.platform.model.SnapshotGlobalIdWrapper;
import com.pelvemex.util.Constants;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

import org.apache.log4j.Logger;

public class AllSnapshotsReportGenerator 
{
    private static final Logger logger = Logger.getLogger("tps");
    public static final String ALL_SNAPSHOTS_JSON_FILENAME = "allSnapshots.json";
    public static final String ALL_SNAPSHOTS_DELETED_JSON_FILENAME = "allSnapshotsDeleted.json";
    public static final String ALL_SNAPSHOTS_BASIC_JSON_FILENAME = "allSnapshotsBasic.json";

    /**
     * Read from a property, with 50000 as the default.
     */
    public static final int MAX_NUM_SNAPSHOT_TO_DUMP = Constants.getAsInt("pelvemex.snapshot.inventory.pervm.batch.max", 50000);

    private final File uiDirectory;

    public AllSnapshotsReportGenerator(File directory) 
    {
        this.uiDirectory = directory;
    }
    
    /**
     * write live and deleted snapshots to allSnapshots.json and
     * allSnapshotsDeleted.json
     *
     * @throws Exception
     */
    public void generateForSUB() throws Exception
    {
        long start = System.currentTimeMillis();
        // The deleted-snapshot dump is capped by this property, 500000 by default; the live dump
        // gets null in that position.
        int limit = Constants.getAsInt("pelvemex.etph.dump.deleted.snapshots.limit", 500000);
        WriteSnapshotsPhoneHomeReport writer = new WriteSnapshotsPhoneHomeReport(this.uiDirectory);
        writer.dumpLiveSnapshots(ALL_SNAPSHOTS_JSON_FILENAME, null, "creation_ts");
        writer.dumpDeletedSnapshots(ALL_SNAPSHOTS_DELETED_JSON_FILENAME, limit, "db_last_update_ts");
        // Integer division truncates, so 2500 ms of work is logged as 2 seconds.
        logger.debug("Generated " + ALL_SNAPSHOTS_JSON_FILENAME +
            " file successfully. The total time is " +
            ((System.currentTimeMillis() - start)/1000) + " seconds");
    }

    /**
     * write the number of live snapshots and of all snapshots to allSnapshotsBasic.json
     *
     * @throws Exception
     */
    public void generateForTPS() throws Exception 
    {
        PrintWriter allSSsPrinter = null;
        File allSSsFile = null;

        SnapshotTableBasicInfo info = new SnapshotTableBasicInfo();

        try 
        {
            allSSsFile = new File(this.uiDirectory, ALL_SNAPSHOTS_BASIC_JSON_FILENAME);
            // PrintWriter on a File truncates existing content and throws FileNotFoundException if
            // the file cannot be created.
            allSSsPrinter = new PrintWriter(allSSsFile);

            List<SnapshotGlobalIdWrapper> allLiveSnapshotIDs = SnapshotInventoryImpl.getInstance().getAllSnapshotIds();
            // Checked only when assertions are enabled; otherwise a null list fails on size() with
            // a NullPointerException.
            assert (allLiveSnapshotIDs != null) : "allLiveSnapshotIDs should not be null.";
            info.numOfLiveSnapshots = allLiveSnapshotIDs.size();

            // try to free some memory for big list logic below and allow gc to reclaim unused objects.
            allLiveSnapshotIDs = null;
            
            // count all entries in snapshots table
            info.numOfAllSnapshots = new GetDatabaseTableInfo("snapshots",
                    DatabaseOperation.DatabaseId.PerformanceDatabase, false).getTableRecordNumbers();

            // Gson writes the two counts as one object, for example
            // {"numOfLiveSnapshots":3,"numOfAllSnapshots":5}.
            allSSsPrinter.println(info.toJson());
            logger.debug("Generated " + ALL_SNAPSHOTS_BASIC_JSON_FILENAME + " file successfully.");
        } 
        finally 
        {
            if (allSSsPrinter != null) 
            {
                try 
                {
                    allSSsPrinter.close();
                } 
                catch (Exception e) 
                {
                    // do nothing
                    ;
                }
            }
        }
    }

    /**
     * Holds the two counts only so Gson can serialize them; both fields are long, although the
     * live count comes from an int list size.
     */
    class SnapshotTableBasicInfo 
    {
        long numOfLiveSnapshots;
        long numOfAllSnapshots;

        String toJson() 
        {
            return new Gson().toJson(this);
        }
    }
}
