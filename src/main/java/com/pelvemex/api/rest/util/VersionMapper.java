/*
 * Resolves the API version from a request URL and uses it to pick version-specific exception,
 * error and response classes. getApiVersionFromUrl falls back to IID110 whenever the URL is null,
 * has no "/api", has no versioned segment or names an unknown version. Each other method switches
 * on that result: IID310 selects the v310 classes, IID300 is treated apart only in the error-code
 * lookup, and every other version uses the v110 classes.
 */
package com.pelvemex.api.rest.util;

import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.Collection;

import javax.ws.rs.core.Response;

public class VersionMapper {

	public static RestApi.Version getApiVersionFromUrl(String requestUrl) {
		RestApi.Version version = RestApi.Version.IID110;
		if (requestUrl != null && requestUrl.contains("/api")) {
			String substr = requestUrl.substring(requestUrl.indexOf("/api"));
			substr = substr.replace("/api", "");
			substr = substr.substring(substr.indexOf('/') + 1);
			String versionStr = null;

			if (substr.indexOf('/') != -1) { //API is versioned.
				versionStr = substr.substring(0, substr.indexOf('/'));
			}
			if (versionStr == null) {
				return RestApi.Version.IID110;
			}
			version = RestApi.Version.identifyVersionFromExternalId(versionStr);
			if (version == null) {
				version = RestApi.Version.IID110;
			}
		}
		return version;
		
	}
	
	public static boolean isStandardApiVersion(String requestUrl) {
		
		return (getApiVersionFromUrl(requestUrl)== RestApi.Version.IID310);
		
		
	}
	
	
    /**
     * Same body as getVersionedException; the name argument goes to the exception constructor
     * unchanged, and IID300 receives the v110 exception.
     */
    public static <T extends Exception> T getVersionedExceptionWithName(String url, String errorMessageEnumName, Throwable t) {
		
		// T is unchecked; if the caller's type is not the returned PelvemexException, the cast fails
		// at the call site.
		switch(getApiVersionFromUrl(url)) {
		 
			case IID310 :	
				
					return (T) new com.pelvemex.api.rest.v310.dto.PelvemexException(errorMessageEnumName, t);
							
			default : //1.1 and other versions
				return (T) new com.pelvemex.api.rest.v110.dto.PelvemexException(errorMessageEnumName, t);
				
		
		}	
	
    }
    
    public static <T extends Exception> T getVersionedException(String url, String errorMessage, Throwable t) {
		
		switch(getApiVersionFromUrl(url)) {
		 
			case IID310 :	
				
					return (T) new com.pelvemex.api.rest.v310.dto.PelvemexException(errorMessage, t);
							
			default : //1.1 and other versions
				return (T) new com.pelvemex.api.rest.v110.dto.PelvemexException(errorMessage, t);
				
		
		}	
	
    }

	/**
	 * errorCodesConstant must name a constant in the selected version's ErrorCodes enum, since
	 * valueOf throws IllegalArgumentException for an unknown name and NullPointerException for
	 * null. IID300 looks up its code in the v300 enum but builds the error through the imported
	 * v110 PelvemexError.
	 */
	public static PelvemexObject getVersionedPelvemexError(String url, String errorCodesConstant, Object...args) {
				
				
		switch(getApiVersionFromUrl(url)) {
			 
			case IID300:
				
				
					return PelvemexError.getError(
							com.pelvemex.api.rest.v300.ErrorCodes.valueOf(errorCodesConstant),
							args);
					
			
			case IID310 : 
					return com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError.getError(
							com.pelvemex.api.rest.v310.ErrorCodes.valueOf(errorCodesConstant),
							args);
				
			default : //1.1 and other versions
					return com.pelvemex.api.rest.v110.dto.domain.beans.PelvemexError.getError(
							com.pelvemex.api.rest.v110.ErrorCodes.valueOf(errorCodesConstant),
							args);
				
		
		}
		
	
	}
	
	/**
	 * respStatus is only used when the response object is built, and that object is returned only
	 * when isFlex is true.
	 */
	public static PelvemexObject getVersionedResponse(String url, Response.Status respStatus, Collection<?> pelvemexObjList, String errorCodesConstant, boolean isFlex, Object...args ) {
		  
		
		switch(getApiVersionFromUrl(url)) {
		
		    case IID310 : 
		    	
		    		com.pelvemex.api.rest.v310.dto.Response v310Response = new com.pelvemex.api.rest.v310.dto.Response(respStatus);
		    		
		    		v310Response.setEntityCollectionRaw(pelvemexObjList);
		    		
		    		// Holds because the same url resolves IID310 again in getVersionedPelvemexError.
		    		com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError v310Error = 
		    				(com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError) getVersionedPelvemexError(url, errorCodesConstant, args);
		    		
		    		if (isFlex) {
		    			
		    			v310Response.setError(v310Error);
		    			// Replaces the respStatus given at construction with 200, so a flex
		    			// response reports OK and carries the error in its body.
		    			v310Response.setStatus(Response.Status.OK.getStatusCode());
			    		return v310Response;
			    		
		    		}
		    		else {
		    			// Without flex only the error is returned; the response and pelvemexObjList
		    			// are discarded.
		    			return v310Error;
		    		}
  
		    default : //1.1 and other versions
		    		com.pelvemex.api.rest.v110.dto.Response response = new com.pelvemex.api.rest.v110.dto.Response(respStatus);

		    		response.setEntityCollectionRaw(pelvemexObjList);
		    		
		    		// The default path also serves IID300, whose error comes from the v110
		    		// PelvemexError class, so this cast holds for it.
		    		PelvemexError  error = (PelvemexError) getVersionedPelvemexError(url, errorCodesConstant, args);
  
		    		// Same flex handling as the IID310 branch, but it builds the v110 response
		    		// classes.
		    		if (isFlex) {
		    			response.setError(error);
		    			response.setStatus(Response.Status.OK.getStatusCode());
			    		return response;
		    		}
		    		else {
		    			return error;
		    		}
		    		
		    		
		
		}	
	
	}
}
