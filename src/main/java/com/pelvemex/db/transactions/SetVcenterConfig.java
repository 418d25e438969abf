/*
 * Replaces the entire system_vcenters table with the given list: it deletes every row, then
 * inserts one row per entry. Passwords are passed through encryptHypervisorMgrPassword before
 * storage, and a blank mount point is stored as "/". Extra settings are stored as the JSON text
 * returned by toJsonOtherConfigs. An empty list leaves the table empty.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.DbPasswordUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Upsert vcenter information
 * 
 * Replaces all records
 * 
 */
public class SetVcenterConfig extends DatabaseTransaction {
    List<VcenterConfigSo> vCenterConfigList;

    public SetVcenterConfig(List<VcenterConfigSo> vCenterConfigList) {
        this.vCenterConfigList = vCenterConfigList;
    }

    @Override
    protected Object executeImpl() throws SQLException {
        // A DELETE with no WHERE clause clears all rows first, so any entry missing from the list
        // is gone afterwards.
        PreparedStatement st1 = prepareStatement("DELETE FROM system_vcenters");
        st1.executeUpdate();
        for(VcenterConfigSo info : vCenterConfigList){
            PreparedStatement st2 = prepareStatement("INSERT INTO system_vcenters (id, host,username,password,hypervisortype,mountpoint,region, otherconfigs, hypervisoruuid) VALUES (? , ? , ? , ? , ?, ?, ?, ?, ?)");
            st2.setInt(1, info.id);
            st2.setString(2, info.host);
            st2.setString(3, info.username);
            // Only the encrypted form of the password reaches the table.
            st2.setString(4, DbPasswordUtil.encryptHypervisorMgrPassword(info.password));
            st2.setString(5, info.hypervisorType);
            // A blank or null mount point defaults to "/".
            st2.setString(6, StringUtils.isBlank(info.mointPoint) ? "/" : info.mointPoint);
            st2.setString(7, info.region);
            st2.setString(8, info.toJsonOtherConfigs(true));
            st2.setString(9, info.getHypervisormanagerUuid());
            st2.executeUpdate();
        }
        return null;
    }
}
