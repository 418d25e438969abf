/*
 * Resolves dotted field paths such as "disk.name" against objects by reflection, so query
 * parameters can name the value to sort on. validateFieldName walks the path and throws
 * InvalidParameterValueException at the first segment it cannot resolve. getComparatorFieldValue
 * walks the same path to fetch the value, returning null where validation would throw. Each
 * segment is matched case-insensitively, first against public fields and then against
 * zero-argument get/is/use/has methods; a Collection is entered through its first element. Lookups
 * are cached in static synchronized maps keyed by canonical class name, shared by all callers for
 * the life of the class.
 */
package com.pelvemex.api.sorting.comparator;

import com.pelvemex.api.rest.util.Util;
import com.pelvemex.api.rest.v310.ErrorCodes;
import com.pelvemex.api.rest.v310.dto.ObjectQueryException;
import com.pelvemex.api.rest.v310.dto.domain.VirtualDisk;
import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;
import com.pelvemex.api.sorting.ComparableContainer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ComparatorReflectUtil {
	/**
	 * Keys are the canonical class name, "_" and the name as the caller typed it, so "Size" and
	 * "size" get separate entries; only successful lookups are stored, so a miss rescans the
	 * methods each time.
	 */
	private static Map<String, String> getterMethodNameForFieldNameMap = Collections.synchronizedMap(new HashMap<String, String>());
	private static Map<String, Method> getterMethodForGetterNameMap = Collections.synchronizedMap(new HashMap<String, Method>());
	private static Map<String, String> fieldNameForGetterNameMap = Collections.synchronizedMap(new HashMap<String, String>());
	/**
	 * Keyed by canonical class name alone; holds the result of Class.getFields, which lists only
	 * public fields, inherited ones included.
	 */
	private static Map<String, Field[]> beanFieldMap = Collections.synchronizedMap(new HashMap<String, Field[]>());
	private static Logger logger = Logger.getLogger("sorting");

	/**
	 * A blank name returns without error, and a name that Util.toMetric maps to anything other
	 * than NONE is accepted without reflection checks.
	 */
	public static void validateFieldName(Object obj, String fieldName) throws InvalidParameterValueException {
		if (StringUtils.isBlank(fieldName)) { // Don't treat blank string as an error here, and return.
			logger.debug("Cannot validate the fieldName parameter in the URI since it is either null or blank.");
			return;
		}

		if (Util.toMetric(fieldName) == Util.Metric.NONE) {
			// Limit the nesting depth before the field name is split into parts.
			if (StringUtils.countMatches(fieldName, ".") > 5) {
				throw new InvalidParameterValueException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE.getFormattedMessage(fieldName)
						+ " Too many nested parameters specified.");
			}
			ComparatorReflectUtil.validateObjectFieldName(obj, fieldName, fieldName);
		}
	}

	/**
	 * Recursive: resolves the first segment on obj, then calls itself on the resolved value with
	 * the rest of the path; originalFieldName is passed unchanged so every error names the full
	 * query value.
	 */
	private static void validateObjectFieldName(Object obj, String fieldName, String originalFieldName) throws InvalidParameterValueException {
		fieldName = fieldName.trim();

		String latestSliceTestStr = "latestslice";
		String[] parts = fieldName.split("\\.");
		// True when the runtime class is VirtualDisk or a supertype of it, not for subclasses of
		// VirtualDisk.
		if (obj.getClass().isAssignableFrom(VirtualDisk.class)) { // VirtualDisk
			// For virtual disks, any "latestslice" part of the field name is ignored.
			if (fieldName.toLowerCase().indexOf(latestSliceTestStr) != -1 && parts.length > 0) {
				List<String> finalFieldName = new ArrayList<String>();
				for (String part : parts) {
					if (!part.equalsIgnoreCase(latestSliceTestStr)) {
						finalFieldName.add(part);
					}
				}

				fieldName = StringUtils.join(finalFieldName, ".");
			}
		}

		String thisObjAttr = fieldName, nextObjAttr = null;

		if (StringUtils.isBlank(fieldName)) {
			throw new InvalidParameterValueException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE.getFormattedMessage(originalFieldName)
					+ " A null or blank value specified for one of the parameters.");
		}
		// Splits at the first dot only: "disk.name.first" gives "disk" and "name.first".
		if (fieldName.indexOf(".") != -1) {
			thisObjAttr = fieldName.substring(0, fieldName.indexOf("."));
			nextObjAttr = fieldName.substring(fieldName.indexOf(".") + 1);
		}

		Field field = getFieldFromFieldName(thisObjAttr, obj.getClass());
		Object fieldValue = null;
		Method getter = null;
		if (field == null) {
			getter = getGetterMethodFromFieldName(thisObjAttr, obj.getClass());
			if (getter == null) {
				logger.error(String.format("Invalid query parameter. No field or getter method found for fieldName '%s' for the resource of type '%s'.",
						thisObjAttr, obj.getClass().getName()));
				if (nextObjAttr != null) {
					throw new InvalidParameterValueException(ErrorCodes.OBJECT_QUERY_FIELD_ERROR.getFormattedMessage(thisObjAttr, nextObjAttr));
				} else {
					throw new InvalidParameterValueException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE.getFormattedMessage(thisObjAttr));
				}
			}
			// getGetterMethodValue returns null when the call fails, so a failing getter is
			// treated like one that returned null.
			fieldValue = getGetterMethodValue(getter, obj);
		} else {
			fieldValue = getFieldValue(field, obj);
		}

		// A PelvemexObject cannot be the last segment; the path must go down to one of its members.
		if (fieldValue != null && fieldValue instanceof PelvemexObject && nextObjAttr == null) {
			// Can't sort on complex objects alone; nested parameters are needed.
			throw new InvalidParameterValueException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE.getFormattedMessage(originalFieldName)
					+ " Query seems incomplete and misses some nested parameters in the end.");
		}

		if (nextObjAttr != null) {
			// Unlike getComparatorFieldValue, a null value with path left over is an error here.
			if (fieldValue == null) {
				throw new InvalidParameterValueException(ErrorCodes.INVALID_QUERY_PARAMETER_VALUE.getFormattedMessage(originalFieldName)
						+ " One or more parameters in the query are invalid..");
			}
			if (!(fieldValue instanceof PelvemexObject)) {
				if (fieldValue instanceof Collection<?>) {
					try {
						@SuppressWarnings("unchecked")
						Collection<? extends PelvemexObject> valCol = (Collection<? extends PelvemexObject>) fieldValue;
						if (!valCol.isEmpty()) {
							Iterator<? extends PelvemexObject> it = valCol.iterator();
							// Only the first element is checked, so the elements are taken to
							// share one type. The generic cast is unchecked; a first element that
							// is not a PelvemexObject fails on this assignment and lands in the
							// catch below.
							PelvemexObject to = it.next();
							validateObjectFieldName(to, nextObjAttr, originalFieldName);
						} else {
							logger.debug(String.format(
									"Field '%s' is an empty container, and hence the remaining portion of the query ('%s') cannot be verified further.",
									thisObjAttr, nextObjAttr));
						}
						// Returning here keeps the recursion below from being applied to the
						// collection itself.
						return;
					} catch (ClassCastException cce) {
						throw new InvalidParameterValueException("Type of " + fieldName + " is not Collection of PelvemexObjects.");
					}
				}
				// Reached for a non-null value such as a String or number that still has path
				// after it, e.g. "name.length".
				logger.error(String.format("Invalid query parameter. Parameter '%s' is neither a PelvemexObject or a Collection of PelvemexObjects.", thisObjAttr));
				throw new InvalidParameterValueException(ErrorCodes.OBJECT_QUERY_FIELD_ERROR.getFormattedMessage(thisObjAttr, nextObjAttr));
			}
			validateObjectFieldName(fieldValue, nextObjAttr, originalFieldName);
		}
	}

	/**
	 * Returns null when the path runs into a null or missing value, where validation would throw.
	 * An empty collection on the path is returned as the value itself. A non-null value that is
	 * neither a PelvemexObject nor a Collection but still has path left is an error.
	 */
	public static Object getComparatorFieldValue(Object obj, String fieldName) throws ObjectQueryException {
		// Only an empty name short-circuits; a name of spaces is trimmed and still looked up.
		if (obj == null || StringUtils.isEmpty(fieldName)) {
			return null;
		}
		fieldName = fieldName.trim();

		String thisObjAttr = fieldName, nextObjAttr = null;
		if (fieldName.indexOf(".") != -1) {
			thisObjAttr = fieldName.substring(0, fieldName.indexOf("."));
			nextObjAttr = fieldName.substring(fieldName.indexOf(".") + 1);
		}

		Object fieldValue = null;
		Field field = getFieldFromFieldName(thisObjAttr, obj.getClass());

		if (field == null) {
			Method getter = getGetterMethodFromFieldName(thisObjAttr, obj.getClass());
			if (getter != null) {
				fieldValue = getGetterMethodValue(getter, obj);
			} else {
				// The container is asked only when it has neither a matching field nor a getter,
				// and the whole remaining path, not just this segment, is resolved on its
				// comparison object. When that object is null, null is returned.
				if (obj instanceof ComparableContainer) {
					Object objForComparison = ((ComparableContainer) obj).getComparisonObject();
					if (objForComparison != null) {
						return getComparatorFieldValue(objForComparison, fieldName);
					}
				}
			}
		} else {
			fieldValue = getFieldValue(field, obj);
		}

		if (nextObjAttr != null) {
			if (fieldValue instanceof PelvemexObject) {
				return getComparatorFieldValue(fieldValue, nextObjAttr);
			} else if (fieldValue instanceof Collection<?>) {
				try {
					@SuppressWarnings("unchecked")
					Collection<? extends PelvemexObject> valCol = (Collection<? extends PelvemexObject>) fieldValue;
					if (valCol.isEmpty()) {
						// An empty collection is returned as the value, so a comparator can
						// receive a Collection rather than a leaf value.
						return fieldValue;
					}
					Iterator<? extends PelvemexObject> it = valCol.iterator();
					PelvemexObject to = it.next();
					return getComparatorFieldValue(to, nextObjAttr);
				} catch (ClassCastException cce) {
					throw new ObjectQueryException("Filed value " + fieldName + " is not Collection of PelvemexObjects.");
				}
			}

			// A null value with path left over falls through and yields null.
			if (nextObjAttr != null && fieldValue != null) {
				throw new ObjectQueryException(ErrorCodes.OBJECT_QUERY_FIELD_ERROR.getFormattedMessage(thisObjAttr, nextObjAttr));
			}
		}

		return fieldValue;
	}

	/**
	 * Linear scan; if two public fields differ only in case, whichever getFields lists first wins.
	 */
	public static Field getFieldFromFieldName(String fieldName, Class<?> clazz) {
		Field[] fields = getBeanFields(clazz);
		for (Field field : fields) {
			if (field.getName().equalsIgnoreCase(fieldName)) {
				return field;
			}
		}
		return null;
	}

	public static Field getFieldFromGetterName(String getterName, Class<?> clazz) {
		String fieldName = getFieldNameFromGetterName(getterName, clazz);
		return getFieldFromFieldName(fieldName, clazz);
	}

	/**
	 * The name lookup first confirms a getter exists; the method scan then repeats the same match
	 * and caches the first hit under the getter name.
	 */
	public static Method getGetterMethodFromFieldName(String fieldName, Class<?> clazz) {
		String getterName = getGetterMethodNameFromFieldName(fieldName, clazz);
		if (getterName == null) {
			return null;
		}
		String key = clazz.getCanonicalName() + "_" + getterName;
		Method method = getterMethodForGetterNameMap.get(key);
		if (method != null) {
			return method;
		}

		Method[] methods = clazz.getMethods();
		if (methods != null) {
			String methodName;
			for (Method m : methods) {
				methodName = m.getName();
				if (isGetter(m)
						&& (methodName.equalsIgnoreCase("get" + fieldName) || methodName.equalsIgnoreCase("is" + fieldName)
								|| methodName.equalsIgnoreCase("use" + fieldName) || methodName.equalsIgnoreCase("has" + fieldName))) {
					getterMethodForGetterNameMap.put(key, m);
					return m;
				}
			}
		}

		return null;
	}

	/**
	 * Matches any of the four prefixes plus the field name ignoring case, so "size" finds getSize,
	 * isSize, useSize or hasSize, whichever getMethods lists first.
	 */
	public static String getGetterMethodNameFromFieldName(String fieldName, Class<?> clazz) {
		String key = clazz.getCanonicalName() + "_" + fieldName;
		String methodName = getterMethodNameForFieldNameMap.get(key);
		if (methodName != null) {
			return methodName;
		}
		Method[] methods = clazz.getMethods();
		if (methods != null) {
			for (Method m : methods) {
				methodName = m.getName();
				if (isGetter(m)
						&& (methodName.equalsIgnoreCase("get" + fieldName) || methodName.equalsIgnoreCase("is" + fieldName)
								|| methodName.equalsIgnoreCase("use" + fieldName) || methodName.equalsIgnoreCase("has" + fieldName))) {
					getterMethodNameForFieldNameMap.put(key, methodName);
					return methodName;
				}
			}
		}

		return null;
	}

	/**
	 * Reflection failures are printed to standard output and give null, so callers cannot tell a
	 * failure from a null result.
	 */
	public static Object getGetterMethodValue(Method method, Object bean) {
		Object value = null;
		try {
			value = method.invoke(bean);
		} catch (IllegalArgumentException e) {
			System.out.println("ReflectionUtil.getGetterMethodValue error: " + e.getMessage());
		} catch (IllegalAccessException e) {
			System.out.println("ReflectionUtil.getGetterMethodValue error: " + e.getMessage());
		} catch (InvocationTargetException e) {
			System.out.println("ReflectionUtil.getGetterMethodValue error: " + e.getMessage());
		}
		return value;
	}

	/**
	 * As with getters, a failed read is printed and yields null.
	 */
	public static Object getFieldValue(Field field, Object bean) {
		Object value = null;
		try {
			value = field.get(bean);
		} catch (IllegalArgumentException e) {
			System.out.println("ReflectionUtil.getGetterMethodValue error: " + e.toString());
		} catch (IllegalAccessException e) {
			System.out.println("ReflectionUtil.getGetterMethodValue error: " + e.toString());
		}

		return value;
	}

	/**
	 * The cached array is returned itself, so callers must not modify it.
	 */
	public static Field[] getBeanFields(Class<?> clazz) {
		Field[] fields = beanFieldMap.get(clazz.getCanonicalName());
		if (fields != null) {
			return fields;
		}
		fields = clazz.getFields();
		beanFieldMap.put(clazz.getCanonicalName(), fields);
		return fields;
	}

	/**
	 * "getSize" gives "size" and "isActive" gives "active"; a name with none of the four prefixes
	 * still loses its first two characters, and a name shorter than the prefix throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String getFieldNameFromGetterName(String getterName, Class<?> clazz) {
		String key = clazz.getCanonicalName() + "_" + getterName;
		String fieldName = fieldNameForGetterNameMap.get(key);
		if (fieldName != null) {
			return fieldName;
		}
		if (getterName.startsWith("get") || getterName.startsWith("use") || getterName.startsWith("has")) {
			fieldName = getterName.substring(3, getterName.length());
		} else {
			fieldName = getterName.substring(2, getterName.length());
		}
		if (fieldName != null && fieldName.length() > 0) {
			fieldName = fieldName.substring(0, 1).toLowerCase() + "" + fieldName.substring(1);
		}
		fieldNameForGetterNameMap.put(key, fieldName);
		return fieldName;
	}

	/**
	 * Any public zero-argument, non-void method with one of these prefixes counts, so getClass
	 * makes "class" resolvable as a field name.
	 */
	public static boolean isGetter(Method method) {
		if (method == null) {
			return false;
		}
		String methodName = method.getName();
		if (method.getParameterTypes().length != 0)
			return false;
		if (void.class.equals(method.getReturnType()))
			return false;
		if (methodName.startsWith("get") || methodName.startsWith("is") || methodName.startsWith("use") || methodName.startsWith("has")) {
			return true;
		}
		return false;
	}
}
