/*
 * Reads the ip column of every system_ips row into a set, so a duplicate address appears once and
 * row order is not kept.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

public class GetIpAddresses extends DatabaseOperation<Set<String>> {
    @Override
    protected Set<String> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st = prepareStatement("SELECT ip FROM system_ips");
        ResultSet rs = st.executeQuery();
        HashSet<String> ipAddresses = new HashSet<String>();
        // An empty table yields an empty set.
        while (rs.next()) {
            ipAddresses.add(rs.getString("ip"));
        }
        return ipAddresses;
    }
}
