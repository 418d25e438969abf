package com.pelvemex.api.rest.v.resource;

import com.pelvemex.api.rest.Resource;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.v.dto.domain.RestApi;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;

/**
 * This class implements the /info interfaces
 * for the REST API server. It provides information about the REST
 * versions that are supported by the products
 */
@Path("/")
@Produces("application/json;qs=1, application/xml;qs=0.5")
@Consumes("application/json;qs=1, application/xml;qs=0.5")
public class ApiResource extends Resource {
	
	/** Provides basic API version information for this products REST API, i.e. 
	 * the versions of the REST which are supported by the products
	 *
	 * @return RestApi sets (all supported ,reported and preferred versions)
	 */
	
	@Path("/info")
	@GET
	public RestApi getInfoApi () {

		// A new instance is built per request, so the version properties are reread on each call.
		return new RestApi();
	}
	
		
	/** Provides backward compatiblity support for clients prior to REST API 
	 *  versioning being introduced
	 *
	 * @return String in JSON format
	 */ 
	@Path("/api")
	@GET
	@Undocumented
	public String getApiInfo (@Context HttpServletRequest request, @Context UriInfo uriInfo) {
		// If the property is unset or empty, the fixed JSON below is used. It names versions by
		// enum label, which identifyVersionEnum accepts.
		String legacy = System.getProperty("rest.legacy.info.api");
		if(StringUtils.isEmpty(legacy)) {
			legacy = " { \"typeId\": \"com.pelvemex.api.rest.v.dto.domain.RestApi\", " +
					"\"supportedVersionSet\": [\"IID110\",\"IID300\",\"IID310\"], " +
					"\"productName\": \"Pelvemex VMstore\", " +
			        "\"commonApiResponseProviderName\": \"com.pelvemex.api.rest.ResponseProviderImpl\",  " +
			        "\"preferredVersion\": \"IID310\" } " ;
		}
		return legacy; 
	}
		
	@Override
	public RestApi.Version getVersion() {

		// This resource lives in the unversioned package and so reports the NA version.
		return RestApi.Version.IID0;
	}
	
}
