/*
 * Loads vCenter configuration rows from system_vcenters, filtered by host, by id or not at all
 * depending on the constructor used, and returns them with passwords decrypted. executeImpl picks
 * the query, builds one VcenterConfigSo per row and replaces its password with DbPasswordUtil's
 * decrypted value before adding it.
 */
package com.pelvemex.db.transactions;

import com.google.gson.JsonSyntaxException;
import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.DbPasswordUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class GetVcenterConfig extends DatabaseOperation<List<VcenterConfigSo>> {

    String byName = null;
    /**
     * -1 marks that no id was given; any negative id passed in also falls through to returning
     * every row.
     */
    int byId = -1;

    public GetVcenterConfig() { // Return all
    }

    public GetVcenterConfig(String name) {
        byName = name;
    }

    public GetVcenterConfig(int id) {
        byId = id;
    }

    @Override
    protected List<VcenterConfigSo> executeImpl() throws SQLException, PersistenceException {
        PreparedStatement st;
        // A name takes precedence over an id, though each constructor sets only one of them.
        if (byName != null) {
            st = prepareStatement("SELECT * FROM system_vcenters WHERE host = ? ORDER BY id");
            st.setString(1, byName);
        } else if (byId >= 0) {
            st = prepareStatement("SELECT * FROM system_vcenters WHERE id = ?");
            st.setInt(1, byId);
        } else {
            st = prepareStatement("SELECT * FROM system_vcenters order by id ASC");
        }

        ResultSet rs = st.executeQuery();

        ArrayList<VcenterConfigSo> vCenterConfigList = new ArrayList<>();
        VcenterConfigSo vCenterConfig = null;

        while (rs.next()) {
            try {
                vCenterConfig = new VcenterConfigSo(rs.getInt("id"),
                        rs.getString("host"), rs.getString("username"),
                        rs.getString("password"),
                        rs.getString("hypervisortype"),
                        rs.getString("mountpoint"), rs.getString("region"),
                        rs.getString("otherconfigs"),
                        rs.getString("hypervisoruuid"));
            } catch (JsonSyntaxException e) {
                // A row whose construction throws JsonSyntaxException is dropped and the loop
                // moves on, so the list can be shorter than the result set.
                continue;
            }

            // The password column goes to the constructor as read, then is replaced in place by
            // the decrypted value.
            vCenterConfig.password = DbPasswordUtil.decryptHypervisorMgrPassword(vCenterConfig.password);

            vCenterConfigList.add(vCenterConfig);
        }

        return vCenterConfigList;
    }
}
