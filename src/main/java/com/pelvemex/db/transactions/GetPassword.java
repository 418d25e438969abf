package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads a local user's crypted password; null when the user has no row. The name is looked up
 * lower-cased, as SetPassword stores it.
 */
public class GetPassword extends DatabaseOperation<String> {
    private String username;

    public GetPassword(String username) {
        this.username = username;
    }

    @Override
    protected String executeImpl() throws SQLException {
        PreparedStatement st = prepareStatement("SELECT password FROM local_users WHERE username = ?");
        st.setString(1, username.toLowerCase());
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            return rs.getString("password");
        }
        return null;
    }
}
