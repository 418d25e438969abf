/*
 * Writes the system's network addresses as one JSON array for a phone-home report. dataIPs calls
 * execute, whose executeImpl opens the output file and writes the admin interface object built
 * from system_config settings. It then appends one object per system_ips row whose service type is
 * not 1, and closes the array.
 */
package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseTransaction;
import com.pelvemex.db.PersistenceException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class to write out all system network addresses to a file.
 */
public class WriteDataIPsPhoneHomeReport extends DatabaseTransaction {
    private File directory;
    private String fileName;

    public WriteDataIPsPhoneHomeReport(File directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
    }

    public void dataIPs() throws PersistenceException {
        execute();
    }

    @Override
    protected Object executeImpl() throws SQLException {
        FileWriter fileWriter = null;
        BufferedWriter buf = null;

        try {
            fileWriter = new FileWriter(new File(directory, fileName));
            buf = new BufferedWriter(fileWriter);
            // The admin object's setting members each end with a comma, which stays valid JSON
            // because the fixed service_type, vif_id and vif_name members below always close the
            // object.
            buf.append("[{");

            final PreparedStatement adminAddrQuery = prepareStatement(
                    "SELECT name, value FROM system_config WHERE name IN ('platform.net.admin.ip','platform.net.admin.netmask','platform.net.admin.gateway', 'platform.net.admin.vlanId');");

            ResultSet rs = adminAddrQuery.executeQuery();

            // An admin setting with no row is left out of the object; row order does not matter
            // because each name maps to its own member.
            while (rs.next()) {
                final String name = rs.getString("name");
                final String value = rs.getString("value");

                if (name.equals("platform.net.admin.ip")) {
                    buf.append("\"ip\":\"").append(value).append("\",");
                } else if (name.equals("platform.net.admin.netmask")) {
                    buf.append("\"netmask\":\"").append(value).append("\",");
                } else if (name.equals("platform.net.admin.gateway")) {
                    buf.append("\"gateway\":\"").append(value).append("\",");
                } else if (name.equals("platform.net.admin.vlanId")) {
                    buf.append("\"vlan_id\":\"").append(value).append("\",");
                }
            }

            // The admin entry always gets service_type 1, vif_id 1 and the name admin, whatever
            // the tables hold.
            buf.append("\"service_type\":1,");
            buf.append("\"vif_id\":1,");
            buf.append("\"vif_name\":\"admin\"}");

            // The outer join keeps addresses whose vif_id matches no vif. Rows with service type 1
            // are excluded, matching the type given to the admin object above; rows with a null
            // service_type are dropped too, since the comparison is not true for them.
            final PreparedStatement statement = prepareStatement(
                    "SELECT ip,netmask,gateway,vlan_id,service_type,vif_id,name"
                    + " FROM system_ips LEFT OUTER JOIN system_vifs ON system_ips.vif_id = system_vifs.id"
                    + " WHERE service_type <> 1;");

            rs = statement.executeQuery();

            while (rs.next()) {
                final String ip = rs.getString("ip");
                final String netmask = rs.getString("netmask");
                final String gateway = rs.getString("gateway");
                // getInt returns 0 for SQL NULL, so wasNull is what separates a null vlan_id,
                // written as "untagged", from a real 0; a null vif_id is written as 0.
                String vlanId = "untagged";
                try {
                    int vlanIdInt = rs.getInt("vlan_id");
                    if (!rs.wasNull()) {
                        vlanId = Integer.toString(vlanIdInt);
                    }
                } catch (Exception e) {
                    // vlan_id stays "untagged" if it cannot be read
                }
                final String serviceType = Integer.toString(rs.getInt("service_type"));
                final String vifId = Integer.toString(rs.getInt("vif_id"));
                String vifName = rs.getString("name");
                // A null name, as for an address with no matching vif, becomes "unknown"; an
                // address on VLAN 20 without a vif gives
                // {"ip":…,"vlan_id":"20",…,"vif_name":"unknown"}.
                if (rs.wasNull()) {
                    vifName = "unknown";
                }
                // The leading comma separates each row from the admin object, which is always
                // written first.
                buf.append(",");
                buf.append("{\"ip\":\"").append(ip).append("\",");
                buf.append("\"netmask\":\"").append(netmask).append("\",");
                buf.append("\"gateway\":\"").append(gateway).append("\",");
                buf.append("\"vlan_id\":\"").append(vlanId).append("\",");
                buf.append("\"service_type\":").append(serviceType).append(",");
                buf.append("\"vif_id\":").append(vifId).append(",");
                buf.append("\"vif_name\":\"").append(vifName).append("\"}");
            }

            buf.append("]");
            buf.close();
        } catch (IOException e) {
            throw new SQLException("FileWriter failed: " + e.toString());
        } finally {
            try {
                // Closing the BufferedWriter also closes the FileWriter beneath it, so only one of
                // them is closed; on success this repeats the close above and has no effect.
                if (buf != null) {
                    buf.close();
                } else if (fileWriter != null) {
                    fileWriter.close();
                }

                fileWriter = null;
            } catch (IOException e) {
            }
        }

        return null;
    }
}
