/*
 * Picks the license check that a replication setting needs and returns the matching ErrorCodes
 * value, or null when the license is valid or there is nothing to check. Cloud destinations are
 * checked against the CLDC feature, other asynchronous replication against REPL, and synchronous
 * replication against SRPL, each through the LicenseManager singleton.
 */
package com.pelvemex.api.rest.util;

import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.domain.License;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.DatastoreReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.TestReplicationPath;
import com.pelvemex.api.rest.v310.dto.domain.beans.repl.VirtualMachineReplicationConfig;
import com.pelvemex.license.LicenseManager;
import com.pelvemex.repl.ReplManager;
import com.pelvemex.repl.ReplVmConfiguration;
import com.pelvemex.repl.ReplicationType;

public class LicenseValidatorUtil {

    /**
     * A path with a cloud destination needs the cloud license, any other path needs the
     * asynchronous license, and a null path yields null.
     */
    public static ErrorCodes validateLicense(DatastoreReplicationPath replPath) {
        if (replPath != null) {
            if (replPath.getCloudReplDestination() != null) {
                return validateCloudReplLicense();
            } else {
                return validateAsyncReplLicense();
            }
        }
        return null;
    }

    /**
     * The destination's replication type comes from ReplManager by link id, which is an empty
     * string when the config has no path. If no type comes back, the method returns null without
     * checking any license.
     */
    public static ErrorCodes validateLicense(VirtualMachineReplicationConfig replConfig) {
        if (replConfig != null) {
            ReplManager rm = ReplManager.getInstance();
            String replLinkId = "";
            if (replConfig.getPath() != null) {
                replLinkId = replConfig.getPath().getId();
            }
            ReplicationType replType = rm.getDestinationReplicationType(replLinkId);
            if (replType != null) {
                if (replType == ReplicationType.CLOUD) {
                    return validateCloudReplLicense();
                } else {
                    return validateAsyncReplLicense();
                }
            }
        }
        return null;
    }
    /**
     * Here the cloud check is chosen by isCloud() alone.
     */
    public static ErrorCodes validateLicense(ReplVmConfiguration replVmConfig) {
        if (replVmConfig != null) {
            if (replVmConfig.isCloud()) {
                return validateCloudReplLicense();
            } else {
                return validateAsyncReplLicense();
            }
        }
        return null;
    }
    /**
     * Same rule as for a datastore path, applied to a test path.
     */
    public static ErrorCodes validateLicense(TestReplicationPath testPath) {
        if (testPath != null) {
            if (testPath.getCloudReplDestination() != null) {
                return validateCloudReplLicense();
            } else {
                return validateAsyncReplLicense();
            }
        }
        return null;
    }

    public static ErrorCodes validateCloudReplLicense() {
        if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.CLDC)) {
            return ErrorCodes.CLOUD_REPL_LICENSE_ENFORCEMENT_FAILED;
        }
        return null;
    }

    public static ErrorCodes validateAsyncReplLicense() {
        if (!LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.REPL)) {
            return ErrorCodes.REPL_LICENSE_ENFORCEMENT_FAILED;
        }
        return null;
    }

    /**
     * None of the validateLicense overloads in this class choose this check.
     */
    public static ErrorCodes validateSyncReplLicense() {
        if(!LicenseManager.getInstance().checkHasValidLicenseForFeature(License.LicenseFeatureType.SRPL)){
            return ErrorCodes.SYNCREPL_LICENSE_ENFORCEMENT_FAILED;
        }
        return null;
    }
}
