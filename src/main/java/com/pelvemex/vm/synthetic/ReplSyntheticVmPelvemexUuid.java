/*
 * Builds the Pelvemex UUID for a replication synthetic VM in one of two ways. For a one-shot
 * clone, it hashes the destination directory with SHA-1, joins the hex of the first 8 digest bytes
 * with the local filesystem id, and also derives a candidate instance UUID from the full digest.
 */
package com.pelvemex.vm.synthetic;

import com.pelvemex.api.rest.v110.dto.UuidException;
import com.pelvemex.vm.vcenter.VmPelvemexUuid;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Pelvemex UUID for replication synthetic VMs. A regular configuration uses the given UUID after
 * validation. A one-shot clone derives it from its destination directory.
 */
public class ReplSyntheticVmPelvemexUuid extends VmPelvemexUuid {

    private static final Logger logger = Logger.getLogger("vmManager");

    protected static final String MSG_DIGEST_ALGORITHM = "SHA-1";

    /**
     * Set only on the one-shot path; it is null for a regular configuration.
     */
    private String candidateInstanceUuid;

    public ReplSyntheticVmPelvemexUuid(String u, boolean oneShotClone) {
        if (oneShotClone) {
            buildOneShotVmUuid(u);
        } else {
            validate(u);
            this.uuid = u;
        }
    }

    public String getCandidateInstanceUuid() {
        return candidateInstanceUuid;
    }

    protected void buildOneShotVmUuid(String dir) {
        if ((dir == null) || dir.isEmpty()) {
            throw new UuidException("File system allowed null or empty destination directory for one shot remote clone replication configuration.");
        }

        try {
            MessageDigest md = MessageDigest.getInstance(MSG_DIGEST_ALGORITHM);
            // getBytes uses the platform default charset, so the digest depends on that charset.
            byte[] shaBytes = md.digest(dir.getBytes());
            // The first 8 bytes of the digest form the VM signature.
            byte[] signatureBytes = new byte[8];
            System.arraycopy(shaBytes, 0, signatureBytes, 0, signatureBytes.length);

            // Runs first so that localFileSystemUuid is filled before buildVmUuid reads it.
            populateFileSystemId();

            this.uuid = buildVmUuid(localFileSystemUuid, byte2Hexadecimal(signatureBytes));
            // nameUUIDFromBytes over all 20 digest bytes, so the same directory always gives the
            // same candidate instance UUID.
            this.candidateInstanceUuid = UUID.nameUUIDFromBytes(shaBytes).toString();

        } catch (NoSuchAlgorithmException e) {
            logger.error("Unexpected error cannot find algorithm " + MSG_DIGEST_ALGORITHM);
        }
    }
}
