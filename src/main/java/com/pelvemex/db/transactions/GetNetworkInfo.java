package com.pelvemex.db.transactions;

import com.pelvemex.db.DatabaseOperation;
import com.pelvemex.db.NetworkInfo;
import com.pelvemex.db.PersistenceException;
import com.pelvemex.management.PelvemexSystem;
import com.pelvemex.util.Util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Gets a set of Network Information objects (multiple IP addresses per
 * Virtual Interface (NicType)).
 * 
 * @typedef Set<NetworkInfo>
 * 
 * @see com.pelvemex.db.transactions
 */
public class GetNetworkInfo extends DatabaseOperation<Set<NetworkInfo>> {

	private static final Logger logger = Logger.getLogger("management");

	// Network information for which virtual interface (db value) to return
	private int nicTypeInt = -1;
	private boolean doSync = true; // internal flag to sync two ip address tables (system_ips + system_vifs)

	/**
	 * Constructs a default GetNetworkInfo query object
	 * @param nicTypeInt
	 * @param doSync
	 */
	public GetNetworkInfo(int nicTypeInt, boolean doSync) {
		// A nicTypeInt of -1 returns every interface, and any other value keeps only that
		// system_vifs id. Setting doSync false skips the admin check, and the nested read in
		// synchronizeIPTables relies on this so it does not recurse.
		this.nicTypeInt = nicTypeInt;
		this.doSync = doSync;
	}
	
	/**
	 * Gets Set<NetworkInfo> from system_ips and system_vifs tables w/
	 * optional WHERE clause limiting to only the Virtual Interface
	 * (NicType)
	 */
	@Override
	protected Set<NetworkInfo> executeImpl() throws SQLException,PersistenceException {
		// sync tables candidate
		if (doSync) {
			synchronizeIPTables();
		}
		
		String str = "SELECT * FROM system_ips,system_vifs WHERE system_ips.vif_id = system_vifs.id";
		if (nicTypeInt != -1) { str += " AND system_vifs.id = " + nicTypeInt; }
		PreparedStatement st = prepareStatement(str);
		ResultSet rs = st.executeQuery();
		// This is a HashSet, so rows that are equal under NetworkInfo.equals collapse into one
		// entry.
		HashSet<NetworkInfo> networkInfoSet = new HashSet<NetworkInfo>();
		while (rs.next()) {
			NetworkInfo networkInfo = new NetworkInfo();
			networkInfo.setIpAddress(rs.getString("ip"));
			networkInfo.setNetmask(rs.getString("netmask"));
			String gatewayValue = rs.getString("gateway");
			// A NULL gateway is reported as the string "none", not as null.
			if (rs.wasNull()) {
				networkInfo.setGateway("none");
			} else {
				networkInfo.setGateway(Util.normalizedGateway(gatewayValue));
			}
			networkInfo.setVifId(rs.getInt("vif_id"));
			networkInfo.setVifName(rs.getString("name"));
			int vlanIdInt = rs.getInt("vlan_id");
			// getInt returns 0 for NULL, so wasNull is what tells a missing vlan apart from vlan
			// 0.
			if (rs.wasNull()) {
				networkInfo.setVlanId(null);
			} else {
				networkInfo.setVlanId(vlanIdInt);
			}
			networkInfo.setServiceType(rs.getInt("service_type"));
			
			networkInfoSet.add(networkInfo);
		}
		return networkInfoSet;
	}

	/**
	 * Sync system_ips and system_config ip address tables.
	 * Only the admin IP address is checked.
	 */
	private void synchronizeIPTables() {
		
		NetworkInfo adminInfoFromSystemConfig = null;
		Set<NetworkInfo> networkInfoFromSystemIPs = null;
		try {
			// Passing doSync false keeps this read from calling synchronizeIPTables again.
			networkInfoFromSystemIPs = new GetNetworkInfo(PelvemexSystem.NicType.ADMIN.dbValue(), false).execute();
			PelvemexSystem ts = new PelvemexSystem();
			// Built from system config with the same fields the db read fills, so it can be
			// compared against the admin rows from system_ips.
			adminInfoFromSystemConfig = new NetworkInfo();
			adminInfoFromSystemConfig.setIpAddress(ts.getAdminIp());
			adminInfoFromSystemConfig.setNetmask(ts.getAdminNetmask());
			adminInfoFromSystemConfig.setGateway(ts.getAdminGateway());
			String vId = ts.getAdminVlanId();
			Integer vlandInteger = null;
			try {
				vlandInteger = Integer.parseInt(vId);
			} catch (Exception e) {
				// a missing or non-numeric vlan id leaves the vlan id unset
			}
			adminInfoFromSystemConfig.setVlanId(vlandInteger);
			adminInfoFromSystemConfig.setVifId(PelvemexSystem.NicType.ADMIN.dbValue());
			adminInfoFromSystemConfig.setServiceType(PelvemexSystem.ServiceType.ADMIN.intValue());
		} catch (Exception e) {
			logger.error("Problem getting admin network info:"+e);
		}
		
		// If either side could not be read, nothing is written. Failures here are logged and never
		// thrown.
		if (networkInfoFromSystemIPs == null || adminInfoFromSystemConfig == null) {
			logger.error("Problem getting system_config ("+(adminInfoFromSystemConfig==null)+") or system_ips ("+(networkInfoFromSystemIPs==null)+") from db.");
			return;
		}
		
		boolean needToSyncTables = false;
		Set<NetworkInfo> networkInfoSet = new HashSet<NetworkInfo>();
		// Admin-service rows that differ from system config are replaced by the config version.
		// All other rows are kept as read.
		for (NetworkInfo netInfo : networkInfoFromSystemIPs) {
			if (netInfo.getServiceType() == PelvemexSystem.ServiceType.ADMIN.intValue()
					&& !netInfo.equals(adminInfoFromSystemConfig)) {
				logger.info("admin INFO mismatch!!\n" + "IP:" + netInfo + "\n" + "CF:" + adminInfoFromSystemConfig);
				needToSyncTables = true;
				networkInfoSet.add(adminInfoFromSystemConfig);
			} else {
				networkInfoSet.add(netInfo);
			}
			if (needToSyncTables) {
				try {
					logger.debug("syncing tables!!!");
					new SetNetworkInfo(PelvemexSystem.NicType.ADMIN.dbValue(), networkInfoSet).execute();
				} catch (Exception e) {
					logger.error("Problem syncing config_system and config_ips tables:"+e);
				}
			}
		}
	}
}
