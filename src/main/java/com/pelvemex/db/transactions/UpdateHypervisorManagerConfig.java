/*
 * Overwrites the stored hypervisor manager settings for one host: executeImpl binds the fields of
 * the supplied VcenterConfigSo to a single UPDATE keyed on host, then returns null.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;
import com.pelvemex.util.DbPasswordUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class UpdateHypervisorManagerConfig extends DatabaseTransaction {

    private VcenterConfigSo so;

    public UpdateHypervisorManagerConfig(VcenterConfigSo s) {
        so = s;
    }

    @Override
    protected VcenterConfigSo executeImpl() throws SQLException, PersistenceException {
        // The eight setString calls below must stay in the same order as these placeholders, with
        // host last for the WHERE clause.
        final PreparedStatement statement = prepareStatement("UPDATE system_vcenters SET username = ?, password = ?, "
                + "hypervisortype = ?, mountpoint = ?, region = ?, otherconfigs = ?, hypervisoruuid = ? WHERE host = ?");
        statement.setString(1, so.username);
        // The password is stored only in the form returned by
        // DbPasswordUtil.encryptHypervisorMgrPassword, not as the caller gave it.
        statement.setString(2, DbPasswordUtil.encryptHypervisorMgrPassword(so.password));
        statement.setString(3, so.hypervisorType);
        statement.setString(4, so.mointPoint);
        statement.setString(5, so.region);
        statement.setString(6, so.toJsonOtherConfigs(true));
        statement.setString(7, so.hypervisorManagerUuid);
        statement.setString(8, so.host);
        // The affected row count is ignored, so a host with no existing row changes nothing and no
        // row is added.
        statement.executeUpdate();
        return null;
    }
}
