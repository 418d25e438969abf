package com.pelvemex.api.rest.util;

import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.api.model.AbstractSubResourceMethod;
import com.sun.jersey.api.uri.UriTemplate;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;
import com.pelvemex.api.rest.annotations.UnpublishedApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Path;

import org.apache.log4j.Logger;

// Scan a resource to get all the annotated methods
public class ResourceScan {

	private static Logger logger = Logger.getLogger("api");

	// Flat cache map from root path to resource class
	@SuppressWarnings("rawtypes")
	private static Map<String, Class> pathToResourceClassMap = new HashMap<String, Class>();

	private static final String SLASH = "/";

	/**
	 * Uniquely identifies a resource method. For example, given the URI
	 * /forms/myform/attr/myattr, the methodPath is /attr/myattr, the class path
	 * is /forms/myform and the httpMethodType is GET
	 */
	public static class ResourceMethod {

		private String methodPath;

		private String fullMethodPath;

		private String httpMethodType;

		private boolean unpublished;

		private UriTemplate uriTemplate;

		public ResourceMethod(String mPath, String cPath,
				String hMethod) {
			this.methodPath = mPath;
			this.fullMethodPath = cPath + mPath;
			this.uriTemplate = new UriTemplate(this.fullMethodPath);
			this.httpMethodType = hMethod;
		}

		public String getMethodPath() {
			return methodPath;
		}

		public String getFullMethodPath() {
			return fullMethodPath;
		}

		public String getHttpMethodType() {
			return httpMethodType;
		}

		public boolean isUnpublished() {
			return unpublished;
		}

		public void setUnpublished(boolean unpublished) {
			this.unpublished = unpublished;
		}

		public boolean match(String incomingUri) {
			return UriMatcher.match(uriTemplate, incomingUri);
		}

	}

	/*
	 * Enumeration to demarcate Published and Unpublished resource methods
	 */
	public enum ResourceMethodTypes {
		PUBLISHED, UNPUBLISHED;
	}

	/**
	 * Always returns both PUBLISHED and UNPUBLISHED keys; a null class yields two empty lists.
	 * Scanning also registers the class path in the shared lookup map.
	 */
	public static Map<ResourceMethodTypes, List<ResourceMethod>> scanResourceForMethods(
			Class resourceClass) {
		Map<ResourceMethodTypes, List<ResourceMethod>> result = new HashMap<ResourceMethodTypes, List<ResourceMethod>>();

		List<ResourceMethod> publishedMethodList = new ArrayList<ResourceMethod>();

		List<ResourceMethod> unpublishedMethodList = new ArrayList<ResourceMethod>();

		String classPath = null;

		if (resourceClass != null) {

			// AbstractResource to introspect
			AbstractResource ar = IntrospectionModeller
					.createResource(resourceClass);

			// Extract the path annotation on the class
			Path pathAnnotation = ar.getAnnotation(Path.class);
			// The class must carry @Path, otherwise pathAnnotation is null and this throws.
			classPath = pathAnnotation.value();

			// We need to substitute the default path for the resource to represent the unique root partial root path such as /api
			if (classPath.equals(SLASH)) {
				classPath = "/api";
			}

			// Maintain a URI to Resource Class mapping to help identify the
			// resource from a given URI.
			pathToResourceClassMap.put(classPath, resourceClass);

			List<AbstractResourceMethod> arms = ar.getResourceMethods();
			for (AbstractResourceMethod am : arms) {
				// Plain resource methods have no own path, so their full path is just the class
				// path.
				ResourceMethod rm = new ResourceMethod("", classPath,
						am.getHttpMethod());
				if (am.isAnnotationPresent(UnpublishedApi.class)) {
					rm.setUnpublished(true);
					unpublishedMethodList.add(rm);
				} else {
					rm.setUnpublished(false);
					publishedMethodList.add(rm);
				}

			}

			List<AbstractSubResourceMethod> armsSub = ar.getSubResourceMethods();
			for(AbstractResourceMethod am : armsSub) {
			    Path pa = am.getAnnotation(Path.class);
				String methodPath = pa.value();

				// Paths are joined with no separator added: "/forms/{id}" + "/attr/{name}" gives
				// "/forms/{id}/attr/{name}".
				ResourceMethod rm = new ResourceMethod(methodPath,
						classPath, am.getHttpMethod());

				if (am.isAnnotationPresent(UnpublishedApi.class)) {
					rm.setUnpublished(true);
					unpublishedMethodList.add(rm);
				} else {
					rm.setUnpublished(false);
					publishedMethodList.add(rm);
				}
				
			}

		}

		result.put(ResourceMethodTypes.PUBLISHED, publishedMethodList);
		result.put(ResourceMethodTypes.UNPUBLISHED, unpublishedMethodList);
		return result;
	}


	public static List<ResourceMethod> scanUnpublishedMethods(
			Class resourceClass) {
		Map<ResourceMethodTypes, List<ResourceMethod>> allMethods = scanResourceForMethods(resourceClass);
		return allMethods.get(ResourceMethodTypes.UNPUBLISHED);
	}

	@SuppressWarnings("rawtypes")
	public static Class findResourceClass(String uri) {

		Class result = null;

		if (uri != null) {

			if (uri.startsWith("/")) {

				String uriRootPathKey = null;

				// Only the first segment is the key: "/api/v310/vm" looks up "/api". A uri of "/"
				// looks up "/"; "//" splits to nothing and falls to the else branch.
				String[] uriParts = uri.substring(1).split("/");
				if (uriParts.length > 0) {
					String partOne = uriParts[0];
					uriRootPathKey = "/" + partOne;
					result = pathToResourceClassMap.get(uriRootPathKey);
				} else {
					result = pathToResourceClassMap.get(uri);
				}
			} else {
				// A null uri returns null without logging; only a non-slash uri is logged.
				logger.error("Cannot find resource for uri: " + uri);
			}

		}

		return result;
	}

	@SuppressWarnings("rawtypes")
	// For grammar: /structures/flex/structForm, we need to pull three parts
	// of the array after the first one
	public static Class findResource(String uri) {

		Class result = null;

		if (uri != null) {

			// The uri must be non-empty, since substring(1) on "" throws.
			String[] uriParts = uri.substring(1).split("/");

			String uriRootPathKey = null;

			// Any "/flex" substring selects this branch. "/api/structures/flex/structForm" splits
			// to [api, structures, flex, structForm] and gives "/structures/flex/structForm".
			if (uri.contains("/flex")) {
				if (uriParts.length > 3) {
					uriRootPathKey = "/" + uriParts[1] + "/" + uriParts[2]
							+ "/" + uriParts[3];
				}
			} else {
				if (uriParts.length > 2) {
					// The first segment is skipped: "/api/v310/datastore/x" gives
					// "/v310/datastore".
					uriRootPathKey = "/" + uriParts[1] + "/" + uriParts[2];
				}
			}

			// With too few segments the key stays null, the lookup misses and only the "/api"
			// fallback can match.
			result = pathToResourceClassMap.get(uriRootPathKey);
			if (result == null) {
				// Some calls go to /api only, so fall back to the /api resource
				if (uriParts.length >= 1 && uriParts[0].endsWith("api")) {
					uriRootPathKey = "/api";
					result = pathToResourceClassMap.get(uriRootPathKey);
				}
			}
		} else {
			logger.error("Cannot find resource for uri: " + null);
		}

		return result;
	}

}
