/*
 * Checks a client path for one protocol and maps it into the filesystem's namespace and back.
 * toInternalPath rejects unknown protocols and paths that are empty or not normalized, and it can
 * also reject root and the NFS reserved directory. toExternalPath undoes the mapping.
 */
package com.pelvemex.fs.file;

import com.pelvemex.api.rest.v310.dto.FileOperationException;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Converts between client-visible paths and filesystem-internal paths. For example, NFS "/a/b"
 * becomes "a/b", and SMB "/a/b" becomes ".pelvemex-smb/a/b".
 */
public class PelvemexPath {
	public static String toInternalPath(DataProtocol protocol, String externalPath, boolean allowReserved,
			boolean allowRoot) throws FileOperationException {
		if (protocol == DataProtocol.UNKNOWN) {
			throw new FileOperationException(protocol.getName(), externalPath, "Unknown protocol");
		}

		if (externalPath.equals("")) {
			throw new FileOperationException(protocol.getName(), externalPath, "Empty string is not a valid path.");
		}

		if (!allowRoot && externalPath.equals("/")) {
			throw new FileOperationException(protocol.getName(), externalPath, "'/' is not a valid path.");
		}

		// Prefixing "/" and normalizing must give back the input exactly, so "a/b", "/a/../b" and
		// "/a/" are rejected, while "/a/b" passes.
		Path p = Paths.get("/", externalPath).normalize();
		if (!p.toString().equals(externalPath)) {
			throw new FileOperationException(protocol.getName(), externalPath,
					"Path is not normalized (includes . or .. or doesn't start with /).");
		}

		if (!allowReserved && protocol == DataProtocol.NFS) {
			// Splitting "/.pelvemex/x" gives ["", ".pelvemex", "x"], so index 1 is the first real
			// component, and only that top-level name is reserved; "/" splits to an empty array,
			// hence the length guard.
			String[] pathComponents = externalPath.split("/");
			if (pathComponents.length > 1 && pathComponents[1].equals(".pelvemex")) {
				throw new FileOperationException(protocol.getName(), externalPath, "Reserved path.");
			}
		}

		// With allowRoot, "/" becomes "" for NFS and ".pelvemex-smb/" for SMB.
		String ret = externalPath.substring(1);		// chop off leading "/"
		if (protocol == DataProtocol.SMB) {
			ret = ".pelvemex-smb/" + ret;
		}

		return ret;
	}

	public static String toExternalPath(DataProtocol protocol, String internalPath) throws FileOperationException {
		if (protocol == DataProtocol.SMB) {
			if (!internalPath.startsWith(".pelvemex-smb")) {
				throw new FileOperationException(protocol.getName(), internalPath,
						"Internal SMB path doesn't start with correct dir.");
			}

			// Keeps the slash that follows the prefix, so ".pelvemex-smb/a" becomes "/a".
			return internalPath.substring(".pelvemex-smb".length());
		}
		// Every non-SMB protocol, UNKNOWN included, just gets the slash back, so "" maps to "/".
		return "/" + internalPath;
	}
}
