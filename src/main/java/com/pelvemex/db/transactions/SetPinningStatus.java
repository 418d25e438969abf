/*
 * Replaces the whole pinning state with the given snapshot in one transaction. Both tables are
 * emptied, then one row is inserted for each VM status and each disk status, with its own
 * timestamp, uuids and state.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.PinningStatus;
import com.pelvemex.db.PinningStatusVd;
import com.pelvemex.db.PinningStatusVm;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class SetPinningStatus extends DatabaseTransaction {
    PinningStatus pinningStatus;

    public SetPinningStatus(PinningStatus pinningStatus) {
        this.pinningStatus = pinningStatus;
    }

    @Override
    protected Object executeImpl() throws SQLException, PersistenceException {
        // Emptying both tables first means a VM or disk missing from the snapshot ends up with no
        // row, which SetPinned reads as not pinned.
        PreparedStatement st = prepareStatement("DELETE FROM vm_pinned");
        st.executeUpdate();
        st = prepareStatement("DELETE FROM vd_pinned");
        st.executeUpdate();

        for (PinningStatusVm vmStatus : pinningStatus.vmStatus) {
            st = prepareStatement("INSERT INTO vm_pinned (sample_ts,vcenter_uuid,pinned) "
                    + "VALUES (? , ? , ? )");
            int pos = 1;
            // timeMillis is epoch milliseconds, turned into a SQL timestamp.
            st.setTimestamp(pos++, new Timestamp(vmStatus.timeMillis));
            st.setString(pos++, vmStatus.vmUuid);
            st.setInt(pos++, vmStatus.pinnedState);
            // An insert that reports zero rows stops the loop with a PersistenceException that
            // carries the statement text.
            if (st.executeUpdate() == 0) {
                throw new PersistenceException("Could not set pinning status: " + st.toString());
            }
        }

        for (PinningStatusVd vdStatus : pinningStatus.vdStatus) {
            st = prepareStatement("INSERT INTO vd_pinned (sample_ts,vcenter_uuid,vdisk_uuid,pinned) "
                    + "VALUES (? , ? , ?, ? )");
            int pos = 1;
            st.setTimestamp(pos++, new Timestamp(vdStatus.timeMillis));
            st.setString(pos++, vdStatus.vmUuid);
            st.setString(pos++, vdStatus.vdUuid);
            st.setInt(pos++, vdStatus.pinnedState);

            if (st.executeUpdate() == 0) {
                throw new PersistenceException("Could not set pinning status: " + st.toString());
            }
        }
        return null;
    }
}
