/*
 * Writes an estimate of B-tree index bloat for one database as JSON lines for a phone-home report.
 * dumpBloatRatioInfo stores the file name and calls execute, whose executeImpl runs
 * TALBE_BLOAT_RATIO_SQL. Each result row is copied into one reused BloatRatio, and its Gson form
 * is written as a line. The query works from PostgreSQL catalog statistics rather than scanning
 * the indexes, and returns at most 40 indexes, highest bloat ratio first.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;

public class WriteDatabaseBloatRatioPhoneHomeReport extends DatabaseOperation<Object> {

    /**
     * Public report file names; this class itself only uses the name passed to dumpBloatRatioInfo.
     */
    public static final String CONF_BLOAT_RATIO_FILE = "confBloatRatio.json".intern();
    public static final String PERF_BLOAT_RATIO_FILE = "perfBloatRatio.json".intern();

    private File directory;
    private String fileName;
    private BloatRatio bloatRatio;

    /**
     * For each valid B-tree index on an ordinary table, estimates the pages it needs from its
     * tuple count, per-tuple width from pg_stats, alignment (8 on 64-bit builds, else 4) and block
     * size, both packed full (est_pages) and at the fill factor, 90 unless set in reloptions
     * (est_pages_ff). Extra figures compare relpages with est_pages, bloat figures with
     * est_pages_ff. With 8192-byte blocks, relpages 100 and est_pages_ff 80, bloat_size is 8192*20
     * = 163840 and bloat_ratio is 100*20/100 = 20.0. ORDER BY 7 sorts on bloat_ratio.
     */
    public static final String TALBE_BLOAT_RATIO_SQL = ("SELECT tblname, idxname, bs*(relpages)::bigint AS real_size, bs*(relpages-est_pages)::bigint AS extra_size, "
            + "100 * (relpages-est_pages)::float / relpages AS extra_ratio, bs*(relpages-est_pages_ff) AS bloat_size, 100 * (relpages-est_pages_ff)::float / relpages AS bloat_ratio FROM ( SELECT "
            + "coalesce(1 + ceil(reltuples/floor((bs-pageopqdata-pagehdr)/(4+nulldatahdrwidth)::float)), 0 ) AS est_pages, coalesce(1 + ceil(reltuples/floor((bs-pageopqdata-pagehdr)*fillfactor/(100*(4+nulldatahdrwidth)::float))), 0 ) AS est_pages_ff, bs, nspname, table_oid, tblname, idxname, relpages, fillfactor, is_na FROM "
            + "( SELECT maxalign, bs, nspname, tblname, idxname, reltuples, relpages, relam, table_oid, fillfactor, ( index_tuple_hdr_bm + maxalign - CASE WHEN index_tuple_hdr_bm%maxalign = 0 THEN maxalign ELSE index_tuple_hdr_bm%maxalign END + nulldatawidth + maxalign - CASE WHEN nulldatawidth = 0 THEN 0 WHEN nulldatawidth::integer%maxalign = 0 THEN maxalign ELSE nulldatawidth::integer%maxalign END )::numeric AS nulldatahdrwidth, pagehdr, pageopqdata, is_na FROM "
            + "( SELECT i.nspname, i.tblname, i.idxname, i.reltuples, i.relpages, i.relam, a.attrelid AS table_oid, current_setting('block_size')::numeric AS bs, fillfactor, CASE WHEN version() ~ 'mingw32' OR version() ~ '64-bit|x86_64|ppc64|ia64|amd64' THEN 8 ELSE 4 END AS maxalign, 24 AS pagehdr, 16 AS pageopqdata, CASE WHEN max(coalesce(s.null_frac,0)) = 0 THEN 2 ELSE 2 + (( 32 + 8 - 1 ) / 8) END AS index_tuple_hdr_bm, sum( (1-coalesce(s.null_frac, 0)) * coalesce(s.avg_width, 1024)) AS nulldatawidth, max( CASE WHEN a.atttypid = 'pg_catalog.name'::regtype THEN 1 ELSE 0 END ) > 0 AS is_na FROM "
            + "pg_attribute AS a JOIN ( SELECT nspname, tbl.relname AS tblname, idx.relname AS idxname, idx.reltuples, idx.relpages, idx.relam, indrelid, indexrelid, indkey::smallint[] AS attnum, coalesce(substring( array_to_string(idx.reloptions, ' ') from 'fillfactor=([0-9]+)')::smallint, 90) AS fillfactor FROM pg_index JOIN pg_class idx ON idx.oid=pg_index.indexrelid JOIN pg_class tbl ON tbl.oid=pg_index.indrelid JOIN pg_namespace ON pg_namespace.oid = idx.relnamespace WHERE pg_index.indisvalid AND tbl.relkind = 'r' AND idx.relpages > 0 ) AS i ON a.attrelid = i.indexrelid JOIN pg_stats AS s ON s.schemaname = i.nspname AND ((s.tablename = i.tblname AND s.attname = pg_catalog.pg_get_indexdef(a.attrelid, a.attnum, TRUE)) OR (s.tablename = i.idxname AND s.attname = a.attname)) JOIN pg_type AS t ON a.atttypid = t.oid "
            + "WHERE a.attnum > 0 GROUP BY 1, 2, 3, 4, 5, 6, 7, 8, 9 ) AS s1 ) AS s2 JOIN pg_am am ON s2.relam = am.oid WHERE am.amname = 'btree' ) AS sub ORDER BY 7 desc, 1, 2 limit 40;").intern();

    /**
     * The id goes into the databaseId field inherited from DatabaseOperation; the asserts run only
     * when assertions are enabled.
     */
    public WriteDatabaseBloatRatioPhoneHomeReport(File directory, DatabaseId databaseId) {
        assert directory != null : "directory is null";
        assert databaseId != null : "databaseId is null";
        this.directory = directory;
        this.databaseId = databaseId;
        bloatRatio = new BloatRatio();
    }

    /**
     * The file name is held in a field because execute takes no arguments; the result is whatever
     * execute returns from executeImpl, which is null.
     */
    public Object dumpBloatRatioInfo(String fileName) throws SQLException, PersistenceException {
        assert StringUtils.isNotBlank(fileName) : "fileName is blank";
        this.fileName = fileName;
        return execute();
    }

    @Override
    protected Object executeImpl() throws SQLException {
        Writer writer = null;
        FileOutputStream output = null;

        try {
            // The file is created or truncated before the query runs, and the writer uses the
            // platform default charset.
            output = new FileOutputStream(new File(directory, fileName));
            writer = new OutputStreamWriter(output);

            StringBuilder statement = null;
            String sql = null;
            PreparedStatement st = null;
            ResultSet rs = null;

            statement = new StringBuilder(TALBE_BLOAT_RATIO_SQL);
            sql = statement.toString();
            logger.debug("Query bloat ratio information for ETPH: " + sql);
            st = prepareStatement(sql);
            rs = st.executeQuery();

            // Each row overwrites every field of the shared BloatRatio before it is serialized, so
            // nothing carries over from the previous row; an empty result leaves an empty file.
            while (rs.next()) {
                bloatRatio.setDataPoint(rs);
                writer.write(bloatRatio.toString() + "\n");
            }
            writer.close();
        } catch (IOException e) {
            // The IOException is rewrapped, keeping only its message, because executeImpl declares
            // only SQLException.
            throw new SQLException("FileWriter failed: " + e.getMessage());
        } finally {
            // These closes run on every path; after the close in the try block they have no
            // effect, and their failures are only logged, so they never replace an exception
            // already thrown.
            try {
                if (writer != null) {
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
        return null;
    }

    /**
     * Holds one result row; Gson writes its fields under their own names, e.g.
     * {"tblname":"t","idxname":"t_pkey","real_size":819200,…,"bloat_ratio":20.0}.
     */
    private static class BloatRatio {
        private String tblname;
        private String idxname;
        private long real_size;
        private long extra_size;
        private double extra_ratio;
        private long bloat_size;
        private double bloat_ratio;

        public String getTblname() {
            return tblname;
        }

        public void setTblname(String tblname) {
            this.tblname = tblname;
        }

        public String getIdxname() {
            return idxname;
        }

        public void setIdxname(String idxname) {
            this.idxname = idxname;
        }

        public long getReal_size() {
            return real_size;
        }

        public void setReal_size(long real_size) {
            this.real_size = real_size;
        }

        public long getExtra_size() {
            return extra_size;
        }

        public void setExtra_size(long extra_size) {
            this.extra_size = extra_size;
        }

        public double getExtra_ratio() {
            return extra_ratio;
        }

        public void setExtra_ratio(double extra_ratio) {
            this.extra_ratio = extra_ratio;
        }

        public long getBloat_size() {
            return bloat_size;
        }

        public void setBloat_size(long bloat_size) {
            this.bloat_size = bloat_size;
        }

        public double getBloat_ratio() {
            return bloat_ratio;
        }

        public void setBloat_ratio(double bloat_ratio) {
            this.bloat_ratio = bloat_ratio;
        }

        /**
         * Reads all seven columns by the aliases in TALBE_BLOAT_RATIO_SQL, so renaming an alias
         * there breaks the lookup here.
         */
        public void setDataPoint(ResultSet rs) throws SQLException {
            tblname = rs.getString("tblname");
            idxname = rs.getString("idxname");
            real_size = rs.getLong("real_size");
            extra_size = rs.getLong("extra_size");
            extra_ratio = rs.getDouble("extra_ratio");
            bloat_size = rs.getLong("bloat_size");
            bloat_ratio = rs.getDouble("bloat_ratio");
        }

        @Override
        public String toString() {
            return new Gson().toJson(this);
        }
    }
}
