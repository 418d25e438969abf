package com.pelvemex.api.rest.v310.dto;

import com.sun.jersey.core.util.MultivaluedMapImpl;
import com.pelvemex.api.rest.annotations.ApiQueryParam;
import com.pelvemex.api.rest.annotations.Filter;
import com.pelvemex.api.rest.annotations.ObjectFieldFilter;
import com.pelvemex.api.rest.annotations.TgcOnly;
import com.pelvemex.api.rest.annotations.Undocumented;
import com.pelvemex.api.rest.annotations.UnpublishedApi;
import com.pelvemex.api.rest.annotations.VMstoreOnly;
import com.pelvemex.api.rest.v.dto.domain.RestApi;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.domain.beans.PelvemexError;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.rest.vcommon.dto.warehouse.FilterBy;
import com.pelvemex.api.rest.vcommon.dto.warehouse.SortFilterAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VdAttribute;
import com.pelvemex.api.rest.vcommon.dto.warehouse.VmAttribute;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;

/**
 * Filter specification object sent back by Elastic API caller to refine a given search criteria.
 *
 */
@XmlRootElement
public abstract class FilterSpec extends PelvemexObject {

	protected static final String URL_ENCODE_CHAR_TYPE = "UTF-8";

	public static QueryParamDictionary getQueryParamDictionary() {
		return QueryParamDictionary.getInstance();
	}

	/**
	 * Each instance starts empty, and entries accumulate across populate passes.
	 */
	@XmlTransient
	protected MultivaluedMap<String, String> filterParams = new MultivaluedMapImpl();

	@XmlTransient
	protected MultivaluedMap<String, String> qParams;

	/**
	 * ts and __ pass validation but are never populated, so they are accepted in a query without
	 * effect.
	 */
	@UnpublishedApi
	@ApiQueryParam(skipValidateField = true, skipPopulateField = true)
	private String ts;

	@UnpublishedApi
	@ApiQueryParam(skipValidateField = true, skipPopulateField = true)
	private String __;

	/**
	 * Both VMs and virtual disks filter on the same "uuid.uuid" reference.
	 */
	@Filter(mappedToAttributes = {
			@Filter.Attribute(ref = "uuid.uuid", wrappingFilter = VmAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING),
			@Filter.Attribute(ref = "uuid.uuid", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING) })
	@ApiQueryParam(description = "Pelvemex UUID of the requested resource")
	protected String uuid;

	@Filter(mappedToAttributes = {
			@Filter.Attribute(ref = "vmware.name", wrappingFilter = VmAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING),
			@Filter.Attribute(ref = "name", wrappingFilter = VdAttribute.class, filterByFieldType = FilterBy.FilterByFieldType.STRING) })
	@ApiQueryParam(description = "Name of the requested resource")
	private String name;

	public final static EntityTargetType QUERY_TARGET_DEFAULT = EntityTargetType.VM;
	public final static int QUERY_PAGE_NUMBER_DEFAULT = 1;
	public final static int QUERY_OFFSET_NUMBER_DEFAULT = 0;
	public final static int QUERY_TIMEOUT_NUMBER_DEFAULT = 0;
	public final static int ALL_STATS_QUERY_PAGE_SIZE_DEFAULT = 25;
	/**
	 * Maximum number of items per fetch for a given page.
	 */
	public final static int MAX_OBJECT_LIMIT = 2000;

	// Page size for HostFullStats query.
	public final static int HOST_FULLSTATS_PAGE_SIZE_DEFAULT = 10;

	/**
	 * Being public, this is never picked up as a query param, even though it is not static.
	 */
	@Undocumented
	public final int QUERY_TIMEOUT_IN_SEC_DEFAULT = 0;

	@Undocumented
	public final int QUERY_TIMEOUT_IN_SEC_MAX = 30;

	@Undocumented
	public final int QUERY_JOB_COMPLETION_TIMEOUT_IN_MINUTES_MAX = 30;

	public String getUuid() {
		return uuid;
	}

	public String getName() {
		return this.name;
	}

	public void setUuid(String uuid) {
		// A null value leaves the current uuid unchanged. Any other value is stored trimmed.
		if (uuid != null) {
			this.uuid = uuid.trim();
		}
	}

	public void setName(String name) {
		// A null value leaves the current name unchanged. Any other value is stored trimmed.
		if (name != null) {
			this.name = name.trim();
		}
	}

	protected boolean validateParam(String paramName) {

		// Names recognised by ObjectFieldFilter are accepted without a dictionary lookup.
		if (ObjectFieldFilter.isFilterParam(paramName)) {
			return true;
		}

		QueryParamInfo paramInfo = getQueryParamDictionary().getQueryParamInfo(paramName, this.getClass());
		if (paramInfo != null) {
			/**
			 * If validation checks are to be skipped, consider the parameter as valid.
			 */
			if (!paramInfo.isSkipValidateField()) {
				return (getQueryParamDictionary().contains(paramName, this.getClass()) || getQueryParamDictionary()
						.getQueryParamInfoByAlias(paramName, this.getClass()) != null);
			} else {
				return true;
			}
		} else {
			// A name that is not a registered field may still be the alias of one.
			if (getQueryParamDictionary().getQueryParamInfoByAlias(paramName, this.getClass()) != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Ensures that only supported query params are coming into the system when parsing the REST API query, so that no
	 * invalid filter attributes are sent to the warehouse.
	 */
	protected void validateParams() throws Page.PaginationException {
		// Without query params nothing is checked.
		if (qParams != null) {
			List<String> invalidParamNames = new ArrayList<String>();

			for (String paramName : qParams.keySet()) {
				if (!validateParam(paramName)) {
					invalidParamNames.add(paramName);
				}
			}

			if (invalidParamNames.size() > 0) {
				// All unknown names are reported together in one exception, along with this
				// class's supported params.
				throw new Page.PaginationException(ErrorCodes.INVALID_FILTER, invalidParamNames.toString(),
						getQueryParamDictionary().getSupportedQueryParamsFlattened(this.getClass()));
			}
		}
	}

	protected void populateParam(String actualParamName) throws Page.PaginationException {
		// populateParams passes only registered names, so this check fails only when a caller
		// passes another name directly.
		if (!validateParam(actualParamName)) {
			throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, "Invalid query parameter '" + actualParamName
					+ "'");
		}

		try {
			QueryParamInfo paramInfo = getQueryParamDictionary().getQueryParamInfo(actualParamName, this.getClass());
			if (paramInfo == null) {
				throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, "Invalid query parameter: "
						+ actualParamName);
			}

			/**
			 * If we have to skip setter call for a field, do not bother to call it.
			 */
			if (!paramInfo.isSkipPopulateField()) {
				// The setter runs for every supported param on each populate pass, including
				// params absent from the query. Non-multivalued setters must therefore accept
				// null, and multivalued setters must accept "".
				invokePropertySetter(actualParamName, paramInfo);

				// populate filter params only for filter attributes and for those attributes that are mapped to atleast one
				// attribute
				QueryParamInfo.FilterInfo filterInfo = paramInfo.getFilterInfo();
				if (filterInfo != null && filterInfo.getMappedToAttributes().size() > 0) {
					// Filter fields are keyed here even when absent from the query. The value is
					// null when the param came only through its alias. getFilterAttributeList
					// re-reads the values through getParamValue, so only the key set matters, and
					// blank values produce no attribute.
					filterParams.put(actualParamName, qParams.get(actualParamName));
				}
			}
		} catch (IllegalArgumentException e) {
			throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, e.getMessage());
		} catch (SecurityException e) {
			throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, e.getMessage());
		} catch (IllegalAccessException e) {
			throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, e.getMessage());
		} catch (InvocationTargetException e) {
			// The reflective call wraps the setter's own exception. A PaginationException thrown
			// by the setter keeps its PelvemexError message, and any other cause keeps its own
			// message. The generic text is used only when neither gives one.
			Throwable cause = e.getCause();
			String errorMessage = null;
			if (cause != null) {
				if (cause instanceof Page.PaginationException) {
					Page.PaginationException targetException = (Page.PaginationException) cause;
					PelvemexError pelvemexError = targetException.pelvemexError;
					if (pelvemexError != null) {
						errorMessage = pelvemexError.getMessage();
					}
				} else {
					errorMessage = cause.getMessage();
				}
			}

			if (errorMessage == null) {
				errorMessage = "Possibly invalid value specified for query param: " + actualParamName;
			}

			throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, errorMessage);
		} catch (NoSuchMethodException e) {
			throw new Page.PaginationException(ErrorCodes.ERROR_PARSE_PARAMS, e.getMessage());
		}
	}

	private void invokePropertySetter(String paramName, QueryParamInfo paramInfo) throws IllegalArgumentException,
			SecurityException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		String paramValue = getParamValue(paramName, paramInfo);
		// Without a custom setter, the name is derived as "set" plus the capitalized param name,
		// e.g. "uuid" becomes "setUuid". Either way, the method must be public and take a single
		// String.
		String setterMethodName = StringUtils.isBlank(paramInfo.getCustomSetterMethod()) ? "set"
				+ StringUtils.capitalize(paramName) : paramInfo.getCustomSetterMethod();
		Class<?> clazz = this.getClass();
		clazz.getMethod(setterMethodName, String.class).invoke(this, paramValue);
	}

	private String getParamValue(String paramName, QueryParamInfo paramInfo) {

		if (paramInfo.isMultivalued()) {
			// Multi-valued fields are passed on as a single comma separated string
			List<String> values = qParams.get(paramName);
			if (values != null) {
				String listStr = values.toString();
				// List.toString() yields "[a, b]", so this strips the brackets and leaves "a, b".
				// buildMultiValuedList splits that back on commas and trims each entry.
				return listStr.substring(1, listStr.lastIndexOf(']'));
			} else {
				String alternateAlias = getQueryParamDictionary().getAlternateQueryAlias(paramName, this.getClass());
				if (alternateAlias != null) {
					values = qParams.get(alternateAlias);
					if (values != null) {
						String listStr = values.toString();
						return listStr.substring(1, listStr.lastIndexOf(']'));
					}
				}
			}

			// Neither the param nor its alias was given. The empty string makes
			// getFilterAttributeList return no attributes for this param.
			return "";
		} else {
			String paramValue = qParams.getFirst(paramName);
			if (paramValue == null) {
				String alternateAlias = getQueryParamDictionary().getAlternateQueryAlias(paramName, this.getClass());
				if (alternateAlias != null) {
					paramValue = qParams.getFirst(alternateAlias);
				}
			}

			// Only the first value of a repeated single-valued param is used. The alias is
			// consulted only when the actual name is absent. The result is null when neither name
			// is present.
			return paramValue;
		}
	}

	/**
	 * Populates all supported query params (aliases excluded) of this filter spec from the REST API query.
	 */
	protected void populateParams() throws Page.PaginationException {
		// Dictionary keys come from a HashMap, so setters run in no fixed order. A setter must not
		// rely on another param having been set first.
		List<String> actualParams = getQueryParamDictionary().getSupportedQueryParamsExcludingAliases(this.getClass());
		for (String actualParamName : actualParams) {
			populateParam(actualParamName);
		}
	}

	public static List<String> buildMultiValuedList(String commaSeparatedValues) {
		List<String> values = new ArrayList<String>();
		// Null or "" gives an empty list. " a , b" gives [a, b]. "a,,b" keeps an empty middle
		// entry, while trailing commas are dropped by split.
		if (commaSeparatedValues != null && commaSeparatedValues.length() > 0) {
			String[] valueArray = commaSeparatedValues.split(",");
			for (String value : valueArray) {
				values.add(value.trim());
			}
		}

		return values;
	}

	/**
	 * Package-private, so only subclasses in this package can implement it.
	 */
	abstract void parseParams(UriInfo info) throws Page.PaginationException;

	/**
	 * Builds a query string from the uuid and name fields. Multi-valued params are not supported.
	 *
	 * @return
	 */
	String toQueryString() {
		StringBuilder sb = new StringBuilder();
		sb.append("?");
		// This leaves qParams non-null as a side effect, although the string is built from the
		// fields alone.
		if (qParams == null) {
			qParams = new MultivaluedMapImpl();
		}

		if (uuid != null && !uuid.isEmpty()) {
			sb.append("uuid=").append(encodeQueryValue(uuid)).append("&");
		}

		if (name != null && !name.isEmpty()) {
			sb.append("name=").append(encodeQueryValue(name)).append("&");
		}

		String queryString = sb.toString();
		// With uuid "u1" and name "vm" the result is "?uuid=u1&name=vm". With neither set, it is
		// just "?".
		queryString = StringUtils.removeEnd(queryString, "&");

		return queryString;
	}

	protected static String encodeQueryValue(String value) {
		try {
			return URLEncoder.encode(value, URL_ENCODE_CHAR_TYPE);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The map is stored by reference, so later addQueryParam calls add to the caller's map.
	 */
	public void setqParams(MultivaluedMap<String, String> qParams) {
		this.qParams = qParams;
	}

	@Undocumented
	public MultivaluedMap<String, String> getQParams() {
		return this.qParams;
	}

	@Undocumented
	public MultivaluedMap<String, String> getFilterParams() {
		return this.filterParams;
	}

	@Undocumented
	public List<SortFilterAttribute> getFilterAttributeList() throws Page.PaginationException {
		List<SortFilterAttribute> filterList = new ArrayList<SortFilterAttribute>();

		Set<String> filterParamNames = getFilterParams().keySet();
		for (String filterParam : filterParamNames) {
			filterList.addAll(getFilterAttributeList(filterParam));
		}

		return filterList;
	}

	public List<SortFilterAttribute> getFilterAttributeList(String filterParam) throws Page.PaginationException {
		List<SortFilterAttribute> filterAttributes = new ArrayList<SortFilterAttribute>();

		// paramInfo is null for a name not registered for this class. Callers must pass a
		// registered name; the keys of filterParams always are, since populateParam only adds
		// registered names.
		QueryParamInfo paramInfo = getQueryParamDictionary().getQueryParamInfo(filterParam, this.getClass());

		String paramValue = getParamValue(filterParam, paramInfo);
		if (StringUtils.isBlank(paramValue)) {
			return filterAttributes;
		}

		QueryParamInfo.FilterInfo paramFilterInfo = paramInfo.getFilterInfo();
		if (paramFilterInfo != null) {
			try {
				List<QueryParamInfo.FilterInfo.AttributeInfo> attributes = paramFilterInfo.getMappedToAttributes();
				for (QueryParamInfo.FilterInfo.AttributeInfo attrInfo : attributes) {
					// One attribute is built per mapping, all with the same value. For example,
					// name yields VmAttribute("vmware.name") and VdAttribute("name").
					filterAttributes.add(getFilterAttribute(attrInfo, paramValue));
				}
			} catch (SecurityException e) {
				throw new Page.PaginationException(ErrorCodes.ERROR_CREATE_FILTER_ATTR, filterParam, e.getMessage());
			} catch (IllegalArgumentException e) {
				throw new Page.PaginationException(ErrorCodes.ERROR_CREATE_FILTER_ATTR, filterParam, e.getMessage());
			} catch (NoSuchMethodException e) {
				throw new Page.PaginationException(ErrorCodes.ERROR_CREATE_FILTER_ATTR, filterParam, e.getMessage());
			} catch (InstantiationException e) {
				throw new Page.PaginationException(ErrorCodes.ERROR_CREATE_FILTER_ATTR, filterParam, e.getMessage());
			} catch (IllegalAccessException e) {
				throw new Page.PaginationException(ErrorCodes.ERROR_CREATE_FILTER_ATTR, filterParam, e.getMessage());
			} catch (InvocationTargetException e) {
				throw new Page.PaginationException(ErrorCodes.ERROR_CREATE_FILTER_ATTR, filterParam, e.getMessage());
			}
		}

		return filterAttributes;
	}

	private SortFilterAttribute getFilterAttribute(QueryParamInfo.FilterInfo.AttributeInfo attrInfo, String paramValue)
			throws SecurityException, IllegalArgumentException, NoSuchMethodException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		SortFilterAttribute filterAttribute = null;
		String dtoAttributeName = attrInfo.getRef();
		Class<?> filterAttributeClass = attrInfo.getWrappingFilter();

		filterAttribute = createFilterAttribute(dtoAttributeName, filterAttributeClass);

		filterAttribute.setAttributeStringValue(paramValue);
		filterAttribute.setAttributeFilterByType(attrInfo.getFilterByFieldType());

		return filterAttribute;
	}

	private SortFilterAttribute createFilterAttribute(String attrName, Class<?> filterAttributeClass)
			throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
			IllegalAccessException, InvocationTargetException {
		SortFilterAttribute attrObj = null;
		Class<?>[] argTypes = new Class<?>[] { String.class };
		// Every wrapping filter class needs a public constructor taking the attribute reference as
		// a single String.
		Constructor<?> attrConstructor = filterAttributeClass.getConstructor(argTypes);
		attrObj = (SortFilterAttribute) attrConstructor.newInstance(new Object[] { attrName });

		return attrObj;
	}

	public void addQueryParam(String name, String value) {
		if (qParams == null) {
			qParams = new MultivaluedMapImpl();
		}

		List<String> qVals = qParams.get(name);
		if (qVals == null) {
			qVals = new ArrayList<String>();
		}

		// Duplicate values for a name are ignored, and insertion order is kept.
		if (!qVals.contains(value)) {
			qVals.add(value);
		}
		// The put is needed because a newly created list is not yet in the map.
		qParams.put(name, qVals);
	}

	/**
	 * Covers query spec params across all spec objects - this is the central store for all supported query params across
	 * all REST API Filter Specs.
	 */
	public static class QueryParamDictionary {

		/*
		 * This is the central (global) store for all supported query params across all API calls and is a
		 * function of the Filter Spec Classes and their declared/inherited attributes.
		 */
		private Map<String, QueryParamInfo> qParamInfoMap = new HashMap<String, QueryParamInfo>();

		private static final String KEY_FIELD_DELIMITER = ":";

		private static QueryParamDictionary dictionaryInstance;

		private QueryParamDictionary() {
			buildDictionary();
		}

		/**
		 * Lazy singleton. The first call builds the dictionary by instantiating every spec class
		 * listed in buildDictionary().
		 */
		public static QueryParamDictionary getInstance() {
			synchronized (QueryParamDictionary.class) {
				if (dictionaryInstance == null) {
					dictionaryInstance = new QueryParamDictionary();
				}
			}

			return dictionaryInstance;
		}

		public void add(String paramName, QueryParamInfo paramInfo, Class<? extends FilterSpec> toClass) {
			String key = getKey(paramName, toClass);
			if (key != null) {
				synchronized (this) {
					qParamInfoMap.put(key, paramInfo);
				}
			}
		}

		public QueryParamInfo remove(String paramName, Class<? extends FilterSpec> applicableClass) {
			String key = getKey(paramName, applicableClass);
			if (key != null) {
				synchronized (this) {
					qParamInfoMap.remove(key);
				}
			}

			return null;
		}

		/**
		 * Returns true if a query param is indeed part of the applicableClass
		 *
		 * @param paramName
		 * @param applicableClass
		 * @return
		 */
		public boolean contains(String paramName, Class<? extends FilterSpec> applicableClass) {
			synchronized (this) {
				String key = getKey(paramName, applicableClass);
				if (key != null) {
					if (qParamInfoMap.get(key) != null) {
						return true;
					}
				}
			}

			return false;
		}

		/**
		 * Returns all the information associated with a query param
		 *
		 * @param paramName
		 * @return
		 */
		public QueryParamInfo getQueryParamInfo(String paramName, Class<? extends FilterSpec> filterSpecClass) {
			synchronized (this) {
				return qParamInfoMap.get(getKey(paramName, filterSpecClass));
			}
		}

		/**
		 * Looks up the dictionary for a given alias, and if exists, corresponding param info is fetched.
		 *
		 * @param alternateQueryAlias
		 * @param filterSpecClass
		 * @return
		 */
		public QueryParamInfo getQueryParamInfoByAlias(String alternateQueryAlias,
				Class<? extends FilterSpec> filterSpecClass) {

			if (alternateQueryAlias != null) {
				List<String> allActualParams = getSupportedQueryParamsExcludingAliases(filterSpecClass);
				QueryParamInfo paramInfo = null;
				for (String actualParamName : allActualParams) {
					paramInfo = qParamInfoMap.get(getKey(actualParamName, filterSpecClass));
					if (paramInfo != null && (alternateQueryAlias.equals(paramInfo.getAlternateQueryAlias()))) {
						return paramInfo;
					}
				}
			}

			return null;
		}

		public String getActualParamName(String alternateQueryAlias, Class<? extends FilterSpec> filterSpecClass) {

			if (alternateQueryAlias != null) {
				List<String> allActualParams = getSupportedQueryParamsExcludingAliases(filterSpecClass);
				QueryParamInfo paramInfo = null;
				for (String actualParamName : allActualParams) {
					paramInfo = qParamInfoMap.get(getKey(actualParamName, filterSpecClass));
					if (paramInfo != null && (alternateQueryAlias.equals(paramInfo.getAlternateQueryAlias()))) {
						return actualParamName;
					}
				}
			}

			return null;
		}

		/**
		 * Returns a list of all the supported query params by a REST API, aliases included.
		 *
		 * @param filterSpecClass
		 * @return
		 */
		public List<String> getAllSupportedQueryParams(
				Class<? extends FilterSpec> filterSpecClass) {
			List<String> supportedParams = new ArrayList<String>();

			Iterator<String> itr = null;
			synchronized (this) {
				itr = qParamInfoMap.keySet().iterator();
			}
			while (itr.hasNext()) {
				String key = itr.next();
				String[] keyTokens = key.split(KEY_FIELD_DELIMITER);
				if (keyTokens != null && keyTokens.length == 2) {
					String filterClassName = keyTokens[0];
					// Only keys registered under exactly this class's simple name match, so
					// inherited fields appear only through the subclass's own keys.
					if (filterClassName.equals(filterSpecClass.getSimpleName())) {
						String actualParamName = keyTokens[1];
						supportedParams.add(actualParamName);

						// Each alias is listed right after its actual name.
						String aliasName = getAlternateQueryAlias(actualParamName, filterSpecClass);
						if (aliasName != null) {
							supportedParams.add(aliasName);
						}
					}
				}
			}

			return supportedParams;
		}

		/**
		 * Returns a list of all the supported query params by a REST API excluding any aliases
		 *
		 * @param filterSpecClass
		 * @return
		 */
		public List<String> getSupportedQueryParamsExcludingAliases(
				Class<? extends FilterSpec> filterSpecClass) {
			List<String> supportedParams = new ArrayList<String>();

			Iterator<String> itr = null;
			synchronized (this) {
				itr = qParamInfoMap.keySet().iterator();
			}
			while (itr.hasNext()) {
				String key = itr.next();
				String[] keyTokens = key.split(KEY_FIELD_DELIMITER);
				if (keyTokens != null && keyTokens.length == 2) {
					String filterClassName = keyTokens[0];
					if (filterClassName.equals(filterSpecClass.getSimpleName())) {
						supportedParams.add(keyTokens[1]);
					}
				}
			}

			return supportedParams;
		}

		/**
		 * Returns flattened strings of query parameters in format <param>/<alias>
		 *
		 * @param filterSpecClass
		 * @return
		 */
		public List<String> getSupportedQueryParamsFlattened(
				Class<? extends FilterSpec> filterSpecClass) {
			List<String> supportedParams = new ArrayList<String>();

			Iterator<String> itr = null;
			synchronized (this) {
				itr = qParamInfoMap.keySet().iterator();
			}
			while (itr.hasNext()) {
				String key = itr.next();
				String[] keyTokens = key.split(KEY_FIELD_DELIMITER);
				if (keyTokens != null && keyTokens.length == 2) {
					String filterClassName = keyTokens[0];
					if (filterClassName.equals(filterSpecClass.getSimpleName())) {
						String actualParamName = keyTokens[1];
						String aliasName = getAlternateQueryAlias(actualParamName, filterSpecClass);
						if (aliasName != null) {
							actualParamName = actualParamName + "/" + aliasName;
						}

						supportedParams.add(actualParamName);
					}
				}
			}

			return supportedParams;
		}

		/**
		 * Returns the alternate query alias for a given query param, or null if it has none.
		 *
		 * @param actualParamName
		 * @param filterSpecClass
		 * @return
		 */
		public String getAlternateQueryAlias(String actualParamName, Class<? extends FilterSpec> filterSpecClass) {
			String alternateAlias = null;
			QueryParamInfo paramInfo = getQueryParamInfo(actualParamName, filterSpecClass);
			if (paramInfo != null && paramInfo.getAlternateQueryAlias() != null
					&& !paramInfo.getAlternateQueryAlias().isEmpty()) {
				alternateAlias = paramInfo.getAlternateQueryAlias();
			}

			return alternateAlias;
		}

		/**
		 * Adds only fields of a Filter Spec Object (superclass included) - this methods mutates the query param dictionary
		 * and understands the filter fields of a given spec. The query param dictionary is a keyed map of all filtering
		 * parameters and associated information for all FilterSpec Classes. As such it is a global
		 * singleton
		 *
		 * @param filterSpecObj
		 * @param isServerVmstore
		 */
		public <T extends FilterSpec> void buildDictionary(T filterSpecObj, boolean isServerVmstore) {
			List<Field> filterFields = getAllFilterFields(filterSpecObj, isServerVmstore);
			for (Field filterField : filterFields) {
				String filter = filterField.getName();
				String key = getKey(filter, filterSpecObj.getClass());

				synchronized (this) {
					// First registration wins, and an existing key is never overwritten.
					// getAllFilterFields lists the concrete class before its superclasses, so a
					// subclass field shadows a superclass field of the same name.
					if (!qParamInfoMap.containsKey(key)) {
						/**
						 * If cached object does not exist, create a new QueryParamInfo object, and set API Query Param
						 * attributes such as multivalued, description, setter (custom) method.
						 */
						qParamInfoMap.put(key, new QueryParamInfo(filterField));
					}
				}
			}
		}

		public void clearDictionary() {
			synchronized (this) {
				qParamInfoMap.clear();
			}
		}

		public void refreshDictionary() {
			clearDictionary();
			buildDictionary();
		}

		/**
		 * Utility method to dump the content of the dictionary map to a given output stream
		 *
		 * @param stream
		 */
		public void dumpDictionary(OutputStream stream) {
			PrintStream printStream = new PrintStream(stream);

			synchronized (this) {
				Iterator<String> dictionaryIterator = qParamInfoMap.keySet().iterator();
				int maxLength = 0;

				String param = null;
				// Fetch max length for proper formatting
				while (dictionaryIterator.hasNext()) {
					param = dictionaryIterator.next();
					if (param.length() > maxLength) {
						maxLength = param.length();
					}
				}

				dictionaryIterator = qParamInfoMap.keySet().iterator();
				while (dictionaryIterator.hasNext()) {
					param = dictionaryIterator.next();
					QueryParamInfo paramInfo = qParamInfoMap.get(param);
					// The pad width is the longest key, so the "=>" columns line up. An empty map
					// prints nothing.
					printStream.println(String.format("%1$-" + maxLength + "s", param) + " => " + paramInfo);
				}
			}
		}

		private String getKey(String paramName, Class<? extends FilterSpec> applicableClass) {
			if (applicableClass != null) {
				// Keys take the form "SimpleName:param", e.g. "VirtualMachineFilterSpec:uuid". Two
				// classes with the same simple name therefore share entries. The listing methods
				// drop any key that splits into more than two tokens, which includes any param
				// name containing ":".
				return applicableClass.getSimpleName() + KEY_FIELD_DELIMITER + paramName;
			}

			return null;
		}

		/**
		 * Builds a dictionary for all supported Filter spec api params across all filter spec objects
		 */
		private void buildDictionary() {
			// Only these classes get dictionary entries when the singleton is built. Every query
			// param of any other FilterSpec subclass fails validation until buildDictionary(obj,
			// flag) is called for it.
			FilterSpec[] specObjArray = new FilterSpec[] { new PageFilterSpec(), new SnapshotFilterSpec(),
					new TaskFilterSpec(), new VirtualMachineFilterSpec(), new VirtualDiskFilterSpec(),
					new AlertFilterSpec(), new PolicyErrorStatFilterSpec(),
					new ServiceGroupPageFilterSpec(), new ServiceGroupDeletionPageFilterSpec(),
					new NotificationPolicyFilterSpec()
			};

			// The product-name suffix decides which fields are registered. TgcOnly fields are
			// dropped on a VMstore, and VMstoreOnly fields are dropped elsewhere.
			boolean isServerVmstore = new RestApi().getProductName().endsWith("Pelvemex VMstore");

			for (FilterSpec specObj : specObjArray) {
				buildDictionary(specObj, isServerVmstore);
			}
		}

		/**
		 * Collects the field objects for filterable param fields. A field is treated as a filter field if it is private or
		 * protected, not static and annotated with ApiQueryParam. All parent class fields up to PelvemexObject are taken into
		 * consideration when constructing the filterable fields
		 *
		 * @param filterSpecObj
		 * @param isServerVmstore
		 * @return
		 */
		private <T extends FilterSpec> List<Field> getAllFilterFields(T filterSpecObj, boolean isServerVmstore) {
			Class<?> clazz = filterSpecObj.getClass();
			List<Field> filterFields = new ArrayList<Field>();

			// The walk stops below PelvemexObject, so uuid, name, ts and __ declared here are
			// registered under every subclass's own key.
			while (clazz != null && clazz != PelvemexObject.class) {
				filterFields.addAll(getFilterFields(clazz, isServerVmstore));
				clazz = clazz.getSuperclass();
			}

			return filterFields;
		}

		private List<Field> getFilterFields(Class<?> filterClass, boolean isServerVmstore) {
			List<Field> filterFields = new ArrayList<Field>();

			Field[] fields = filterClass.getDeclaredFields();
			for (Field field : fields) {
				/**
				 * Only private or protected non-static fields are filterable fields for a given query spec. TgcOnly fields
				 * are skipped on a VMstore and VMstoreOnly fields elsewhere.
				 */
				if ((Modifier.isPrivate(field.getModifiers()) || Modifier.isProtected(field.getModifiers()))
						&& !Modifier.isStatic(field.getModifiers())) {
					ApiQueryParam annotation = field.getAnnotation(ApiQueryParam.class);
					if (annotation != null && !(field.getAnnotation(TgcOnly.class) != null && isServerVmstore)
							&& !(field.getAnnotation(VMstoreOnly.class) != null && !isServerVmstore)) {
						filterFields.add(field);
					}
				}
			}

			return filterFields;
		}
	}

	/**
	 * This class is needed to allow customization of API methods funneling into populateParam for parsing REST requests.
	 * This class is used as a value in the dictionary for a given query param that has been passed with the REST call.
	 */
	public static class QueryParamInfo {

		private String customSetterMethod;
		private boolean multivalued;
		private boolean skipValidateField;
		private boolean skipPopulateField;
		private String description;
		private String alternateQueryAlias;
		private FilterInfo filterInfo;

		// Underlying field to be used as an accessor for finding out the type info for this query param
		private java.lang.reflect.Field fieldInfo;

		/**
		 * The annotation values are read before the field is stored. Without ApiQueryParam, the
		 * flags stay false and the strings stay null.
		 */
		public QueryParamInfo(Field fieldInfo) {
			populateApiParamInfo(getApiQueryParamInfo(fieldInfo));
			setFieldInfo(fieldInfo);
			populateFilterInfo(getFilterInfo(fieldInfo));
		}

		private Field getFieldInfo() {
			return this.fieldInfo;
		}

		private void setFieldInfo(Field fieldInfo) {
			this.fieldInfo = fieldInfo;
		}

		public String getCustomSetterMethod() {
			return customSetterMethod;
		}

		public void setCustomSetterMethod(String customSetterMethod) {
			this.customSetterMethod = customSetterMethod;
		}

		public boolean isMultivalued() {
			return multivalued;
		}

		public void setMultivalued(boolean multivalued) {
			this.multivalued = multivalued;
		}

		public boolean isSkipValidateField() {
			return skipValidateField;
		}

		public void setSkipValidateField(boolean skipValidateField) {
			this.skipValidateField = skipValidateField;
		}

		public boolean isSkipPopulateField() {
			return skipPopulateField;
		}

		public void setSkipPopulateField(boolean skipPopulateField) {
			this.skipPopulateField = skipPopulateField;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String desc) {
			this.description = desc;
		}

		public String getAlternateQueryAlias() {
			return this.alternateQueryAlias;
		}

		public void setAlternateQueryAlias(String alternateQueryAlias) {
			this.alternateQueryAlias = alternateQueryAlias;
		}

		public FilterInfo getFilterInfo() {
			return filterInfo;
		}

		public void setFilterInfo(FilterInfo filterInfo) {
			this.filterInfo = filterInfo;
		}

		private ApiQueryParam getApiQueryParamInfo(Field paramFieldInfo) {
			if (paramFieldInfo != null) {
				return paramFieldInfo.getAnnotation(ApiQueryParam.class);
			}

			return null;
		}

		private Filter getFilterInfo(Field paramFieldInfo) {
			if (paramFieldInfo != null) {
				return paramFieldInfo.getAnnotation(Filter.class);
			}

			return null;
		}

		public void populateApiParamInfo(ApiQueryParam info) {

			if (info != null) {
				multivalued = info.multiValued();
				skipValidateField = info.skipValidateField();
				skipPopulateField = info.skipPopulateField();
				customSetterMethod = info.customSetterMethod();
				description = info.description();
				alternateQueryAlias = info.alternateQueryAlias();
			}
		}

		public void populateFilterInfo(Filter filterInfo) {
			if (filterInfo != null) {
				this.filterInfo = new FilterInfo();
				this.filterInfo.populateFilterInfo(filterInfo);
			}
		}

		public String getParamDataType() {
			return fieldInfo.getType().getName();
		}

		@Override
		public String toString() {
			Field field = getFieldInfo();
			FilterInfo filterInfo = getFilterInfo();

			StringBuilder sb = new StringBuilder("( ");
			// This requires the field to be set, which the constructor always does.
			sb.append("Type: " + field.getType().getSimpleName());
			sb.append("\tMultiValued: " + multivalued);
			sb.append("\tskipValidateField: " + skipValidateField);
			sb.append("\tskipPopulateField: " + skipPopulateField);
			sb.append("\tcustomSetterMethod: " + customSetterMethod);
			sb.append("\tdescription: " + description);
			sb.append("\talternateQueryAlias: " + alternateQueryAlias);
			if (filterInfo != null) {
				sb.append("\t: " + filterInfo);
			}
			sb.append(" )");

			return sb.toString();
		}

		public static class FilterInfo {
			private List<AttributeInfo> mappedToAttributes;

			public FilterInfo() {
			}

			public List<AttributeInfo> getMappedToAttributes() {
				return mappedToAttributes;
			}

			public void setMappedToAttributes(List<AttributeInfo> mappedToAttributes) {
				this.mappedToAttributes = mappedToAttributes;
			}

			public void populateFilterInfo(Filter filter) {

				if (filter != null) {
					mappedToAttributes = new ArrayList<AttributeInfo>();
					// A Filter with no mapped attributes leaves an empty list, so populateParam
					// never adds that param to filterParams.
					Filter.Attribute[] attributes = filter.mappedToAttributes();
					AttributeInfo attrInfo = null;
					if (attributes != null) {
						for (Filter.Attribute attr : attributes) {
							if (attr != null) {
								attrInfo = new AttributeInfo();
								attrInfo.populateAttributeInfo(attr);
								mappedToAttributes.add(attrInfo);
							}
						}
					}
				}
			}

			@Override
			public String toString() {
				return "MappedToAttributes: " + mappedToAttributes;
			}

			public static class AttributeInfo {
				private String ref;
				private Class<? extends SortFilterAttribute> wrappingFilter;
				/**
				 * This default holds only until populateAttributeInfo copies the annotation's
				 * type.
				 */
				private FilterBy.FilterByFieldType filterByFieldType = FilterBy.FilterByFieldType.NUMERIC;

				public String getRef() {
					return ref;
				}

				public void setRef(String ref) {
					this.ref = ref;
				}

				public Class<? extends SortFilterAttribute> getWrappingFilter() {
					return wrappingFilter;
				}

				public void setWrappingFilter(Class<? extends SortFilterAttribute> wrappingFilter) {
					this.wrappingFilter = wrappingFilter;
				}

				public FilterBy.FilterByFieldType getFilterByFieldType() {
					return filterByFieldType;
				}

				public void setFilterByFieldType(FilterBy.FilterByFieldType filterByFieldType) {
					this.filterByFieldType = filterByFieldType;
				}

				public void populateAttributeInfo(Filter.Attribute attr) {
					this.ref = attr.ref();
					this.wrappingFilter = attr.wrappingFilter();
					this.filterByFieldType = attr.filterByFieldType();
				}

				@Override
				public String toString() {
					return "AttributeName: " + ref;
				}
			}
		}
	}
}
