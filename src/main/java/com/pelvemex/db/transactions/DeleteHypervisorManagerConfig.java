/*
 * Deletes the system_vcenters rows whose host equals the given config's host, so every row sharing
 * that host is removed. Throws PersistenceException naming the config when no row matched.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.platform.dataTransfer.VcenterConfigSo;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DeleteHypervisorManagerConfig extends DatabaseTransaction {
    VcenterConfigSo toBeDeleted;

    public DeleteHypervisorManagerConfig(VcenterConfigSo vCenterConfig) {
        this.toBeDeleted = vCenterConfig;
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        // Only the host field of toBeDeleted is used; its id and other fields play no part in the
        // match.
        PreparedStatement st = prepareStatement("DELETE FROM system_vcenters where host = ?");
        st.setString(1, toBeDeleted.host);
        if (0 == st.executeUpdate()) {
            throw new PersistenceException("Cannot delete vCenter Config [" + toBeDeleted + "]");
        }
        return null;
    }
}
