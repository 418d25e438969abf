/*
 * Decides whether a servlet request may reach an endpoint that needs no session, by matching its
 * context-relative path, query string and HTTP method against a fixed table of public paths.
 */
package com.pelvemex.api.rest;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class PublicApi {

	/**
	 * Maps each public path to the single HTTP method allowed on it; as a HashMap, a path can
	 * carry only one method.
	 */
	private static final Map<String, String> publicApis = new HashMap<String, String>() {{
		put("/session/login", "POST");
		put("/session/authorize", "POST");
		put("/session/ssoauth", "GET");
		// REST API info
		put("/api/info", "GET");
		put("/api", "GET");
		// reports
		put("/reportExport/datastore/statsDownloadable", "GET");
		put("/reportExport/vm", "GET");
		put("/reportExport/vm/statsDownloadable", "GET");
		put("/reportExport/vmstore", "GET");
		put("/reportExport/alerts", "GET");
		put("/reportExport/alert", "GET");
		put("/reportExport/replTopology", "GET");
		put("/reportExport/virtualDisk", "GET");
		put("/reportExport/snapshot", "GET");
		put("/reportExport/license", "GET");
		// flex
		put("/flex/session/login/action=create", "POST");
		put("/flex/userAgreement/action=fetch", "GET");
		put("/userAgreement", "GET");
	}};

	public static Map<String, String> getPublicApiMap() {
		return publicApis;
	}

	public static boolean isPublicRequest(final HttpServletRequest httpReq) {
		String uri = httpReq.getRequestURI();
		String qs = httpReq.getQueryString();
		String method = httpReq.getMethod();

		Map<String, String> uris = PublicApi.getPublicApiMap();

		for (String publicURI : uris.keySet()) {
			StringBuilder incomingQry = new StringBuilder();
			incomingQry.append(StringUtils.removeStart(uri, httpReq.getContextPath()));

			StringBuilder publicQryTest = new StringBuilder();
			publicQryTest.append(publicURI);

			// When the servlet mapping leaves path info, both sides are compared with a trailing
			// slash, which is added to the incoming path only if it lacks one.
			if (httpReq.getPathInfo() != null) {
				publicQryTest.append("/");
				if (incomingQry.lastIndexOf("/") != incomingQry.length() - 1) {
					incomingQry.append("/");
				}
			}

			// The query string is appended to both sides, so it never changes whether they match.
			if (qs != null) {
				publicQryTest.append("?").append(qs);
				incomingQry.append("?").append(qs);
			}

			// The whole path below the context must be the public one, alone or after /api and a
			// version, e.g. /api/v310/session/login; a longer path that ends in it is not public.
			String incoming = incomingQry.toString();
			if (incoming.equals(publicQryTest.toString())
					|| incoming.replaceFirst("^/api(/v[0-9]+)?/", "/").equals(publicQryTest.toString())) {
				// A path match settles the answer: the method decides, and no other entry is
				// tried. Example: context /ctx and URI /ctx/api/v310/session/login, with no query
				// or path info, give /session/login after the prefix strip, so POST returns true
				// and GET returns false.
				if (method.equalsIgnoreCase(uris.get(publicURI))) {
					return true;
				}

				return false;
			}
		}

		return false;
	}
}
