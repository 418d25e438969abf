/*
 * Writes each hypervisor manager config in the inherited vCenterConfigList as one new
 * system_vcenters row, binding its fields to a nine-column INSERT. DbPasswordUtil encrypts the
 * password before it is bound, and the other settings are stored as one JSON string. Rows are
 * written in list order, one statement per config, and the method returns null once all inserts
 * have run.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.DbPasswordUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Add {@link VcenterConfigSo} info to system_vcenters database.
 */
public class AddHypervisorManagerConfig extends SetVcenterConfig {
    public AddHypervisorManagerConfig(List<VcenterConfigSo> vCenterConfigList) {
        super(vCenterConfigList);
    }

    @Override
    protected Object executeImpl() throws SQLException {
        for (VcenterConfigSo info : vCenterConfigList) {
            PreparedStatement st = prepareStatement(
                    "INSERT INTO system_vcenters (id, host,username,password,hypervisortype,mountpoint,region," +
                    " otherconfigs, hypervisoruuid) VALUES (? , ? , ? , ? , ?, ?, ?, ?, ? )");
            st.setInt(1, info.id);
            st.setString(2, info.host);
            st.setString(3, info.username);
            st.setString(4, DbPasswordUtil.encryptHypervisorMgrPassword(info.password));
            st.setString(5, info.hypervisorType);
            // A null, empty or whitespace-only mount point is stored as "/".
            st.setString(6, StringUtils.isBlank(info.mointPoint) ? "/" : info.mointPoint);
            st.setString(7, info.region);
            st.setString(8, info.toJsonOtherConfigs(true));
            st.setString(9, info.hypervisorManagerUuid);
            st.executeUpdate();
        }
        return null;
    }

}
