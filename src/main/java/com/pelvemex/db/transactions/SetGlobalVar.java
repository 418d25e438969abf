/*
 * Stores a named value in global_vars as an upsert: executeImpl first updates the row for the
 * variable and, only when no row changed, inserts a new one. It returns null because it produces
 * no result.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class SetGlobalVar extends DatabaseTransaction {
    private String variable;
    private String value;

    public SetGlobalVar(String variable, String value) {
        this.variable = variable;
        this.value = value;
    }

    @Override
    protected Object executeImpl() throws SQLException {
        PreparedStatement updatePS = prepareStatement("UPDATE global_vars SET value = ? WHERE variable = ?");
        updatePS.setString(1, value);
        updatePS.setString(2, variable);
        int rowsChanged = updatePS.executeUpdate();

        // Zero rows updated means the variable has no row yet, so the value must be inserted.
        if (rowsChanged == 0) {
            PreparedStatement insertPS = prepareStatement("INSERT INTO global_vars (variable, value) VALUES (? , ?)");
            insertPS.setString(1, variable);
            insertPS.setString(2, value);
            insertPS.executeUpdate();
        }
        return null;
    }
}
