/*
 * Looks up one named variable in global_vars with a bound parameter and returns the first row's
 * value, or null when no row matches.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads one value from the global_vars table; null when the variable has no row.
 */
public class GetGlobalVar extends DatabaseOperation<String> {
    private String variable;

    public GetGlobalVar(String variable) {
        this.variable = variable;
    }

    /**
     * Same lookup against the database chosen by databaseId through setDatabase.
     */
    public GetGlobalVar(String variable, DatabaseOperation.DatabaseId databaseId) {
        this.variable = variable;
        this.setDatabase(databaseId);
    }

    @Override
    protected String executeImpl() throws SQLException {
        PreparedStatement st = prepareStatement("SELECT value FROM global_vars WHERE variable = ?");
        st.setString(1, variable);
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            // A SQL NULL value also gives null, so callers cannot tell it from a missing row.
            return rs.getString("value");
        }
        return null;
    }
}
