/*
 * Dumps one key/value table to a single JSON file for a phone-home report. configData and
 * globalVars each put a table and its key column into shared fields and then call execute, whose
 * executeImpl reads those fields. Both write to the same directory and file name, and FileWriter
 * truncates, so the later call replaces the earlier output.
 */
package com.pelvemex.db.transactions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.SystemConfigKey;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class to write out all system configuration data to a file.
 */
public class WriteConfigPhoneHomeReport extends DatabaseTransaction {
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    private File directory;
    private String fileName;
    private String tableName;
    private String keyColumn;

    public WriteConfigPhoneHomeReport(File directory, String fileName, DatabaseOperation.DatabaseId id) {
        this.directory = directory;
        this.fileName = fileName;
        // setDatabase picks the database that both dumps read from.
        setDatabase(id);
    }

    public void configData() throws PersistenceException {
        tableName = "system_config";
        keyColumn = "name";
        execute();
    }

    public void globalVars() throws PersistenceException {
        tableName = "global_vars";
        keyColumn = "variable";
        execute();
    }

    @Override
    protected Object executeImpl() throws SQLException {
        FileWriter fileWriter = null;

        try {

            StringBuilder sb = new StringBuilder();
            // The table and column names come only from configData and globalVars, and are
            // concatenated into the SQL text.
            PreparedStatement statement = prepareStatement("SELECT " + keyColumn + ",value FROM " + tableName);
            ResultSet rs = statement.executeQuery();
            // Rows (a,1) and (b,2) give { "system_config" : { "a" : "1", "b" : "2"} }; an empty
            // table gives the outer object around an empty inner one.
            sb.append("{ \"").append(tableName).append("\" : { ");
            boolean first = true;

            while (rs.next()) {
                String name = rs.getString(keyColumn);
                String value = rs.getString("value");

                // Only non-empty values of keys accepted by SystemConfigKey.isPasswordKey are
                // masked; null and empty values are written as they are.
                if (value != null && !value.equals("") && SystemConfigKey.isPasswordKey(name)) {
                    // Hide password entries from our usage report.
                    value = "<password_obscured>";
                }

                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }

                // Gson quotes and escapes both; a null is written as the text null.
                sb.append(JSON.toJson(String.valueOf(name))).append(" : ");
                sb.append(JSON.toJson(String.valueOf(value)));
            }

            sb.append("} }\n");

            fileWriter = new FileWriter(new File(directory, fileName));
            fileWriter.write(sb.toString());
            fileWriter.close();
            fileWriter = null;
        } catch (IOException e) {
            // The IOException is rewrapped, keeping only its message, because executeImpl declares
            // only SQLException.
            throw new SQLException("FileWriter failed: " + e.getMessage());
        } finally {
            try {
                if (fileWriter != null) {
                    fileWriter.close();
                }

                fileWriter = null;
            } catch (IOException e) {
            }
        }

        return null;
    }
}
