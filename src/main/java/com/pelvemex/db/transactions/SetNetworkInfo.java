/*
 * Replaces the stored system IP entries for one interface id, or for all of them, with the given
 * set. It deletes the matching system_ips rows first and then inserts one row per entry, skipping
 * cluster addresses.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.NetworkInfo;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;

public class SetNetworkInfo extends DatabaseTransaction {
    /**
     * -1 means no filter, so the delete clears the whole table.
     */
    private int nicTypeInt = -1; // Get all
    private Set<NetworkInfo> networkInfoSet;

    public SetNetworkInfo(int nicTypeInt, Set<NetworkInfo> networkInfoSet) {
        this.nicTypeInt = nicTypeInt;
        this.networkInfoSet = networkInfoSet;
    }

    @Override
    protected Object executeImpl() throws SQLException {
        String str = "DELETE FROM system_ips";
        // Example: 2 gives DELETE FROM system_ips WHERE vif_id = 2. Each inserted row still takes
        // its vif_id from its own entry.
        if (nicTypeInt != -1) {
            str += " WHERE vif_id = " + nicTypeInt;
        }
        PreparedStatement st1 = prepareStatement(str);
        st1.executeUpdate();
        for (NetworkInfo info : networkInfoSet) {
            // Ignore Cluster IP in persistence
            if (info.getIpType().equalsIgnoreCase("cluster")) {
                logger.debug("Ignore the cluster IP in persistence: " + info);
                continue;
            }
            PreparedStatement st2 = prepareStatement("INSERT INTO system_ips (ip, netmask, gateway, vif_id, vlan_id, service_type) VALUES (? , ? , ? , ? , ?, ?)");
            st2.setString(1, info.getIpAddress());
            st2.setString(2, info.getNetmask());
            st2.setString(3, info.getGateway());
            st2.setInt(4, info.getVifId());
            // A missing VLAN is stored as SQL NULL.
            if (info.getVlanId() != null) {
                st2.setInt(5, info.getVlanId());
            } else {
                st2.setNull(5, Types.INTEGER);
            }
            st2.setInt(6, info.getServiceType());
            st2.executeUpdate();
        }
        return null;
    }
}
