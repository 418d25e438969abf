/*
 * Loads every row of vm_pinned and vd_pinned into one PinningStatus, one list per table, with no
 * filter. executeImpl runs the two queries in turn and hands each result set to a public static
 * mapper, which other callers can also use on a result set with the same columns. Each mapper
 * reads rows until the set is exhausted and converts sample_ts to epoch milliseconds.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.db.PinningStatus;
import com.pelvemex.db.PinningStatusVd;
import com.pelvemex.db.PinningStatusVm;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Queries all the rows from pinning status tables (VM and vDisk) and constructs a PinningStatus object.
 */
public class GetPinningStatus extends DatabaseOperation<PinningStatus> {

    @Override
    protected PinningStatus executeImpl() throws SQLException, PersistenceException {

        PinningStatus pinningStatus = new PinningStatus();

        PreparedStatement st = prepareStatement("SELECT * FROM vm_pinned");
        ResultSet rs = st.executeQuery();
        pinningStatus.vmStatus = toPinningStatusVmList(rs);

        st = prepareStatement("SELECT * FROM vd_pinned");
        rs = st.executeQuery();
        pinningStatus.vdStatus = toPinningStatusVdList(rs);

        return pinningStatus;
    }

    public static List<PinningStatusVm> toPinningStatusVmList(ResultSet rs) throws SQLException {

        List<PinningStatusVm> psvList = new ArrayList<PinningStatusVm>();
        while (rs.next()) {
            PinningStatusVm psv = new PinningStatusVm();
            // sample_ts must be non-null, because getTimestamp returns null for SQL NULL and
            // getTime would then throw NullPointerException.
            psv.timeMillis = rs.getTimestamp("sample_ts").getTime();
            psv.vmUuid = rs.getString("vcenter_uuid");
            psv.pinnedState = rs.getInt("pinned");
            psvList.add(psv);
        }
        return psvList;
    }

    public static List<PinningStatusVd> toPinningStatusVdList(ResultSet rs) throws SQLException {

        List<PinningStatusVd> psvList = new ArrayList<PinningStatusVd>();
        while (rs.next()) {
            PinningStatusVd psv = new PinningStatusVd();
            psv.timeMillis = rs.getTimestamp("sample_ts").getTime();
            psv.vmUuid = rs.getString("vcenter_uuid");
            psv.vdUuid = rs.getString("vdisk_uuid");
            psv.pinnedState = rs.getInt("pinned");
            psvList.add(psv);
        }
        return psvList;
    }
}
