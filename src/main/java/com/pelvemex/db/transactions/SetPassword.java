/*
 * Sets the stored password hash for a local user by updating it through an updatable result set.
 * When the user is missing, it creates the row, but only for the fixed account.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.broker.impl.v110.FixedUserAccount;
import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.UserNotFoundException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SetPassword extends DatabaseTransaction {

    private String username;
    private String newCryptedPassword;

    public SetPassword(String username, String newCryptedPassword) {
        this.username = username;
        this.newCryptedPassword = newCryptedPassword;
    }

    @Override
    protected Object executeImpl() throws SQLException, UserNotFoundException {
        PreparedStatement st = prepareStatement(
                "SELECT id,password FROM local_users WHERE username = ?",
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
        // The lookup lowercases the name, so "Admin" finds the row stored as "admin".
        st.setString(1, username.toLowerCase());
        ResultSet rs = st.executeQuery();
        if (rs.next()) {
            // updateRow writes the change back through the same cursor, so no separate UPDATE
            // statement is needed.
            rs.updateString("password", newCryptedPassword);
            rs.updateRow();
        } else {
            // Only the fixed account may be created here when it does not exist yet.
            if (!FixedUserAccount.Type.PELVEMEX_CENTER.getName().equals(username)) {
                throw new UserNotFoundException(
                        "Cannot change password. Username not found: " + username);
            }
            PreparedStatement st2 = prepareStatement(
                    "INSERT INTO local_users (username, password) VALUES (?, ?)");
            // The inserted name is stored as passed, not lowercased.
            st2.setString(1, username);
            st2.setString(2, newCryptedPassword);
            st2.executeUpdate();
        }
        return null;
    }
}
