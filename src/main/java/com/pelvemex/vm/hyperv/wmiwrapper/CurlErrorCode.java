/*
 * Maps a libcurl or WMI transport error number to a readable message for the failure text built in
 * HyperVWinrmUtil.validateResult. A number that is not listed leaves the message empty, and that
 * caller then prints the bare number instead.
 */
package com.pelvemex.vm.hyperv.wmiwrapper;

public class CurlErrorCode {

	// Translate the error codes into a more meaningful message.
	// Unknown codes give an empty message.
	public static String translateCurlErrorCode(int curlError) {
		// The empty default is what callers test with length() > 0; returning null here would
		// break that check.
		String message = "";
		// Each case assigns and then breaks. There is no default branch, so any code not listed,
		// including 0 and negative values, returns the empty string.
		switch (curlError) {
		case 1:
			message = "Internal Error : Unsupported method.";
			break;
		case 3:
			message = "Malformed URL.";
			break;
		case 5:
			message = "Couldn't resolve proxy.";
			break;
		case 6:
			// Failure to resolve the address of the Hyper-V server.
			message = "UnknownHostException : Couldn't resolve host.";
			break;
		case 7:
			message = "Failed to connect to host.";
			break;
		// validateResult also treats code 12 as a timeout alongside 28, and when it comes with
		// HTTP 500 it adds the MaxTimeoutms advice.
		case 12:
			message = "Operation WMI timeout.";
			break;

		case 22:
			message = "HTTP page not retrieved.";
			break;
		case 23:
			message = "Write error.";
			break;
		case 26:
			message = "Read error.";
			break;
		case 27:
			message = "Memory allocation request failed.";
			break;
		case 28:
			message = "HTTP timeout exceeded.";
			break;

		case 34:
			message = "HTTP post error. Internal post-request generation error.";
			break;
		case 35:
			message = "SSL connect error. The SSL handshaking failed.";
			break;
		// Codes 43 and 48 share the same text, so the message alone cannot tell them apart.
		case 43:
			message = "Internal error.";
			break; 	// Bad function argument
		case 45:
			message = "Interface error.";
			break;
		case 48:
			message = "Internal error.";
			break; 	// Unknown option specified to libcurl
		case 51:
			message = "The peer's SSL certificate or SSH MD5 fingerprint was not OK.";
			break;

		case 52:
			message = "The server didn't reply.";
			break;

		case 53:
			message = "SSL crypto engine not found.";
			break;

		case 54:
			message = "Cannot set SSL crypto engine as default.";
			break;

		case 58:
			message = "Problem with the local certificate.";
			break;

		case 59:
			message = "Couldn't use specified SSL cipher.";
			break;

		case 60:
			message = "Peer certificate cannot be authenticated with known CA certificates.";
			break;

		case 63:
			message = "Maximum file size exceeded.";
			break;

		case 66:
			message = "Failed to initialize SSL engine.";
			break;

		case 67:
			message = "The credentials were not accepted and login failed.";
			break;
		case 77:
			message = "Problem with reading the SSL CA cert.";
			break;

		case 79:
			message = "An unspecified error occurred during the SSH session.";
			break;
		case 80:
			message = "Failed to shut down the SSL connection.";
			break;
		case 82:
			message = "Could not load CRL file, missing or wrong format.";
			break;
		case 83:
			message = "Issuer check failed.";
			break;
		// Codes 1001 and 1002 are handled alongside the libcurl codes and report WMI message
		// encryption and decryption failures.
		case 1001:
			message = "WMI encryption failed.";
			break;
		case 1002:
			message = "WMI decryption failed.";
			break;
		}
		return message;
	}

}
