package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Retrieves values from the global_vars table for the given variable name if it
 * exists in the table. The result is returned as a Map where the variable names
 * are the keys and the values as returned in the global_vars table are the
 * values of the map.
 */
public class GetGlobalVars extends DatabaseOperation<Map<String, String>> {

    /**
     * Column names of global_vars, used both in the where clause and when reading results.
     */
    private static final String VARIABLE = "variable";

    private static final String VALUE = "value";

    private List<String> variableNames;

    /**
     * @param databaseId
     *            - ConfigurationDatabase or PerformanceDatabase
     * @param variableNames
     *            - list of keys for retrieving values from global_vars table
     */
    public GetGlobalVars(List<String> variableNames, DatabaseOperation.DatabaseId databaseId) {
        this.variableNames = variableNames;
        // The database is chosen here through setDatabase rather than by overriding whichDatabase.
        this.setDatabase(databaseId);
    }

    @Override
    protected Map<String, String> executeImpl() throws SQLException {
        StringBuilder statement = new StringBuilder();
        statement.append("SELECT * FROM global_vars");
        // Names not present in the table are simply missing from the returned map.
        DatabaseOperation.appendWhereIn(statement, VARIABLE, variableNames);

        PreparedStatement st = prepareStatement(statement.toString());
        ResultSet rs = st.executeQuery();
        Map<String, String> result = new HashMap<>();
        // A null result set yields an empty map.
        if (rs == null) {
            return result;
        }

        while (rs.next()) {
            // If a variable has several rows, later rows overwrite earlier values in the map.
            result.put(rs.getString(VARIABLE), rs.getString(VALUE));
        }
        return result;
    }
}
