/*
 * Copies NFS datastore access settings between the REST DTO beans and the persistence classes of
 * the same names, in both directions. Each wrapper copies the enabled flag and hands its config
 * list to the list overload, which builds a new ArrayList of fresh entries field by field.
 */
package com.pelvemex.nfsaccess;

import com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccesses;
import com.pelvemex.nfsaccess.persist.DatastoreNfsAccess;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class Adapter {

	static protected final Logger logger = Logger.getLogger("management");

	public static DatastoreNfsAccesses adaptToDto(com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses accesses) {
		DatastoreNfsAccesses result = null;
		// A null input gives a null result rather than an empty object, so callers must check for
		// null.
		if (accesses != null) {
			result = new DatastoreNfsAccesses();
			result.setIsEnabled(accesses.getIsEnabled());
			result.setConfigs(adaptToDto(accesses.getConfigs()));
		}
		return result;
	}

	public static List<com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccess> adaptToDto(List<DatastoreNfsAccess> objects) {
		List<com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccess> result = null;
		// A null list stays null, while an empty list gives a new empty list.
		if (objects != null) {
			result = new ArrayList<>();
			for (DatastoreNfsAccess object : objects) {
				// Null entries are dropped, so the output can be shorter than the input: three
				// entries with one null give two.
				if (object != null) {
					com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccess config = new com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccess();
					// The five fields are copied as they are, with no validation, so a range whose
					// low address is above its high one passes through unchanged.
					config.setClientIpHigh(object.getClientIpHigh());
					config.setClientIpLow(object.getClientIpLow());
					config.setIsAllowed(object.getIsAllowed());
					config.setVmstoreIpHigh(object.getVmstoreIpHigh());
					config.setVmstoreIpLow(object.getVmstoreIpLow());
					result.add(config);
				}
			}
		}
		return result;
	}

	public static com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses adaptToPersist(DatastoreNfsAccesses accesses) {
		com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses result = null;
		if (accesses != null) {
			result = new com.pelvemex.nfsaccess.persist.DatastoreNfsAccesses();
			result.setIsEnabled(accesses.getIsEnabled());
			// The same null rules apply in this direction: a null maps to null and null list
			// entries are skipped.
			result.setConfigs(adaptToPersist(accesses.getConfigs()));
		}
		return result;
	}

	public static List<DatastoreNfsAccess> adaptToPersist(List<com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccess> objects) {
		List<DatastoreNfsAccess> result = null;
		if (objects != null) {
			result = new ArrayList<>();
			for (com.pelvemex.api.rest.v110.dto.domain.beans.nfsaccess.DatastoreNfsAccess object : objects) {
				if (object != null) {
					DatastoreNfsAccess config = new DatastoreNfsAccess();
					config.setClientIpHigh(object.getClientIpHigh());
					config.setClientIpLow(object.getClientIpLow());
					config.setIsAllowed(object.getIsAllowed());
					config.setVmstoreIpHigh(object.getVmstoreIpHigh());
					config.setVmstoreIpLow(object.getVmstoreIpLow());
					result.add(config);
				}
			}
		}
		return result;
	}
}
