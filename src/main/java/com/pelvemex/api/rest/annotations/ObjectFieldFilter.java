/*
 * Decides, per request, which properties of a response object a client asked for, and clears the
 * rest. The constructor takes the allowed filter names from a FieldFilter annotation and copies
 * the matching query parameters into four sets. It takes the full field list from the annotation,
 * or, when that is empty, from the JAXB annotations on the target class's methods. A per-thread
 * holder keeps the current filter, so the interceptor can set it before a resource method runs and
 * later code can read it through get or hasFilter. getUsageType picks one mode,
 * shouldPopulateField applies that mode to each field, and inspect and strip compare the result
 * with field values read and cleared by reflection.
 */
package com.pelvemex.api.rest.annotations;

import com.google.common.base.Predicates;
import com.pelvemex.api.rest.v310.dto.Page;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

import org.apache.log4j.Logger;
import org.reflections.ReflectionUtils;

/**
 * Encapsulates the field filter parameters (included in URI) and a list of fields to be returned.
 */
public class ObjectFieldFilter
{
    /**
     * One filter per thread. The interceptor calls clear before each eligible call, so a filter
     * from an earlier call on a reused thread is not picked up.
     */
    static ThreadLocal<ObjectFieldFilter> fieldFilterHolder = new ThreadLocal<>();
    /**
     * Fields of these types cannot be set to null, so canClearField rejects them and strip records
     * them in failedToStripFields instead.
     */
    private static final Set<Class<?>> primitiveTypes = new HashSet<>(Arrays.asList(boolean.class, byte.class, char.class,
            short.class, int.class, long.class, float.class, double.class, void.class));

    public static enum UsageTypeEnum
    {
        /**
         * DEFAULT means no filter sets are filled, WITH_WITHOUT adjusts the default set, INCLUDE
         * keeps only the listed fields, and EXCLUDE keeps everything except the listed fields.
         */
        DEFAULT, WITH_WITHOUT, INCLUDE, EXCLUDE
    };

    /**
     * Placing this token in includeFields keeps every field, for example includeFields=__all__.
     */
    private static final String ALL_FIELDS = "__all__";
    private static final Logger logger = Logger.getLogger("restapi");

    /**
     * Used only in the constructor, to find field names through JAXB when the annotation lists
     * none.
     */
    private Class<?> cls;
    /**
     * The candidate names that inspect walks; a field missing from this set is never checked or
     * stripped.
     */
    private Set<String> allFields = new HashSet<>();
    private Set<String> defaultFields = new HashSet<>();
    /**
     * Fields kept in every mode, whatever the with, without, include or exclude sets say.
     */
    private Set<String> requiredFields = new HashSet<>();
    private Set<String> withFields = new HashSet<>();
    private Set<String> withoutFields = new HashSet<>();
    private Set<String> includeFields = new HashSet<>();
    private Set<String> excludeFields = new HashSet<>();

    Set<String> getAllFields()
    {
        return allFields;
    }

    Set<String> getDefaultFields()
    {
        return defaultFields;
    }

    public Set<String> getWithFields()
    {
        return withFields;
    }

    public Set<String> getWithoutFields()
    {
        return withoutFields;
    }

    public Set<String> getIncludeFields()
    {
        return includeFields;
    }

    public Set<String> getExcludeFields()
    {
        return excludeFields;
    }

    /**
     * Used by clone, which fills the sets itself afterwards.
     */
    ObjectFieldFilter()
    {

    }

    /**
     * Only names listed in the annotation's filters() are read, so a withFields query parameter is
     * ignored unless that name is listed. Repeated parameters and comma lists merge:
     * withFields=a,b&withFields=c gives {a, b, c}.
     */
    ObjectFieldFilter(FieldFilter fieldFilterAnnotation, Map<String, List<String>> queryParams)
    {
        cls = fieldFilterAnnotation.objectClass();
        defaultFields.addAll(Arrays.asList(fieldFilterAnnotation.defaultFields()));
        requiredFields.addAll(Arrays.asList(fieldFilterAnnotation.requiredFields()));

        allFields.addAll(Arrays.asList(fieldFilterAnnotation.allFields()));
        // An objectClass of Object skips the JAXB scan, which leaves allFields empty, and inspect
        // then checks nothing.
        if (allFields.isEmpty() && !Object.class.equals(cls))
        {
            allFields = getAllFieldsFromJaxbAnnotations(cls);
        }

        for (String supportedFilter: fieldFilterAnnotation.filters())
        {
            if (queryParams.containsKey(supportedFilter))
            {
                // Names in filters() other than these four are accepted but add nothing.
                if (supportedFilter.equals("withFields"))
                {
                    withFields.addAll(expandCommaSeparatedFields(queryParams.get(supportedFilter)));
                }
                else if (supportedFilter.equals("withoutFields"))
                {
                    withoutFields.addAll(expandCommaSeparatedFields(queryParams.get(supportedFilter)));
                }
                else if (supportedFilter.equals("includeFields"))
                {
                    includeFields.addAll(expandCommaSeparatedFields(queryParams.get(supportedFilter)));
                }
                else if (supportedFilter.equals("excludeFields"))
                {
                    excludeFields.addAll(expandCommaSeparatedFields(queryParams.get(supportedFilter)));
                }
            }
        }
    }

    /**
     * Returns true as soon as any supported filter name appears in the query, even with an empty
     * value. It returns false for a null annotation, so the interceptor builds no filter in either
     * of those cases.
     */
    static boolean hasFilterParams(FieldFilter fieldFilterAnnotation, Map<String, List<String>> queryParams)
    {
        if (fieldFilterAnnotation != null)
        {
            for (String supportedFilter: fieldFilterAnnotation.filters())
            {
                if (queryParams.containsKey(supportedFilter))
                {
                    return true; // there are field filters passed in
                }
            }
        }
        return false;
    }

    /**
     * Checks only the four fixed names, whatever a given annotation allows.
     */
    public static boolean isFilterParam(String param)
    {
        return "withFields".equals(param) || "withoutFields".equals(param)
                || "includeFields".equals(param) || "excludeFields".equals(param);

    }

    public static boolean hasFilter()
    {
        return fieldFilterHolder.get() != null;
    }

    public static ObjectFieldFilter get()
    {
        return fieldFilterHolder.get();
    }

    public static void set(ObjectFieldFilter filter)
    {
        fieldFilterHolder.set(filter);
    }

    /**
     * Copies every set into a new HashSet, so changes to the copy do not affect this filter.
     */
    @Override
    public ObjectFieldFilter clone()
    {
        ObjectFieldFilter newFilter = new ObjectFieldFilter();
        newFilter.allFields = new HashSet<>(allFields);
        newFilter.defaultFields = new HashSet<>(defaultFields);
        newFilter.requiredFields = new HashSet<>(requiredFields);
        newFilter.withFields = new HashSet<>(withFields);
        newFilter.withoutFields = new HashSet<>(withoutFields);
        newFilter.includeFields = new HashSet<>(includeFields);
        newFilter.excludeFields = new HashSet<>(excludeFields);
        return newFilter;
    }

    public static void clear()
    {
        fieldFilterHolder.set(null);
    }

    /**
     * Splits each value on commas, trims each piece and drops empty ones: [" a, b ,,c"] becomes
     * [a, b, c]. Duplicates stay in the list until they are added to a set.
     */
    static List<String> expandCommaSeparatedFields(List<String> fieldParams)
    {
        List<String> fields = new ArrayList<>();
        for (String fieldParam : fieldParams)
        {
            for (String field: fieldParam.split(","))
            {
                field = field.trim();
                if (!field.isEmpty())
                {
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    /**
     * getName gives "name" and isActive gives "active". Only the first letter after the prefix is
     * lowercased, so getURL gives "uRL". Any other name is returned unchanged.
     */
    static String getFieldNameFromMethodName(String methodName)
    {
        if (methodName.startsWith("get"))
        {
            return methodName.substring(3, 4).toLowerCase() + methodName.substring(4);
        }
        else if (methodName.startsWith("is")) // for boolean type
        {
            return methodName.substring(2, 3).toLowerCase() + methodName.substring(3);
        }
        else
        {
            return methodName;
        }
    }

    /**
     * Collects the property names of methods, including inherited ones, that carry XmlAttribute or
     * XmlElement. "##default" is the JAXB default meaning "derive the name from the property", so
     * the getter name is converted instead. When a method has both annotations, XmlAttribute is
     * used.
     */
    static Set<String> getAllFieldsFromJaxbAnnotations(Class<?> cls)
    {
        Set<Method> methods = ReflectionUtils.getAllMethods(cls,
                Predicates.or(ReflectionUtils.withAnnotation(XmlAttribute.class), ReflectionUtils.withAnnotation(XmlElement.class)));
        Set<String> fields = new HashSet<>();
        for (Method method : methods)
        {
            XmlAttribute xmlAttribute = method.getAnnotation(XmlAttribute.class);
            if (xmlAttribute != null)
            {
                fields.add(xmlAttribute.name().equals("##default") ? getFieldNameFromMethodName(method.getName())
                        : xmlAttribute.name());
            }
            else
            {
                XmlElement xmlElement = method.getAnnotation(XmlElement.class);
                if (xmlElement != null)
                {
                    fields.add(xmlElement.name().equals("##default") ? getFieldNameFromMethodName(method.getName())
                            : xmlElement.name());
                }
            }
        }
        return fields;
    }

    public UsageTypeEnum getUsageType()
    {
        UsageTypeEnum usageType = UsageTypeEnum.DEFAULT;
        // with and without take precedence, and include beats exclude:
        // withFields=a&includeFields=b gives WITH_WITHOUT, and b is ignored.
        if (withFields.isEmpty() && withoutFields.isEmpty())
        {
            if (!includeFields.isEmpty())
            {
                usageType = UsageTypeEnum.INCLUDE;
            }
            else if (!excludeFields.isEmpty())
            {
                usageType = UsageTypeEnum.EXCLUDE;
            }
        }
        else
        {
            usageType = UsageTypeEnum.WITH_WITHOUT;
        }
        return usageType;
    }

    /**
     * Example in WITH_WITHOUT mode with default {id, name}, withFields {size} and withoutFields
     * {name}: id is kept, name is dropped, size is kept, and any other field is dropped. A
     * required field is always kept.
     */
    public boolean shouldPopulateField(String fieldName)
    {
        boolean shouldPopulate = true;
        switch (getUsageType())
        {
        case WITH_WITHOUT:
            if (defaultFields == null)
            {
                throw new IllegalArgumentException("defaultFields is required for withFields and withoutFields usage");
            }
            if (!requiredFields.contains(fieldName))
            {
                if (defaultFields.contains(fieldName))
                {
                    // must be populated, unless need to be omitted
                    if (withFields.contains(fieldName))
                    {
                        // it will be included already
                    }
                    else if (withoutFields.contains(fieldName))
                    {
                        shouldPopulate = false;
                    }
                }
                else
                {
                    // must omit, unless we are including it
                    if (!withFields.contains(fieldName))
                    {
                        shouldPopulate = false;
                    }
                }
            }
            break;
        case INCLUDE:
            // In INCLUDE mode only required fields, listed fields, or every field when the all
            // token is present, are kept.
            shouldPopulate = requiredFields.contains(fieldName) || includeFields.contains(ALL_FIELDS)
                    || includeFields.contains(fieldName);
            break;
        case EXCLUDE:
            // In EXCLUDE mode every field not listed is kept, and required fields are kept even
            // when they are listed.
            shouldPopulate = requiredFields.contains(fieldName) || !excludeFields.contains(fieldName);
            break;
        case DEFAULT:
        default:
            if (defaultFields == null)
            {
                throw new IllegalStateException("defaultFields is required for withFields and withoutFields usage");
            }
            // With no filter parameters, only the required and default fields are kept.
            shouldPopulate = requiredFields.contains(fieldName) || defaultFields.contains(fieldName);
            break;
        }
        return shouldPopulate;
    }

    /**
     * Searches the class and its superclasses, and returns null when there is no field of that
     * name or more than one, for example the same name declared in both a subclass and a parent.
     */
    private static Field getField(Class<?> cls, String fieldName)
    {
        Set<Field> fields = ReflectionUtils.getAllFields(cls, ReflectionUtils.withName(fieldName));
        if (fields.size() == 1)
        {
            return fields.iterator().next();
        }
        return null;
    }

    /**
     * Opens access for the read and restores the flag in finally. Returns null for a null object,
     * a null or empty name, no unique field, or an access failure. A primitive field comes back
     * boxed, so it is never null.
     */
    private static Object getFieldValue(Object object, String fieldName)
    {
        Object val = null;
        if (object != null && fieldName != null && !fieldName.isEmpty())
        {
            Field field = getField(object.getClass(), fieldName);
            if (field != null)
            {
                boolean accessible = field.isAccessible();

                if (!accessible)
                {
                    field.setAccessible(true);
                }

                try
                {
                    val = field.get(object);
                }
                catch (IllegalArgumentException ex)
                {
                    // ignore
                }
                catch (IllegalAccessException ex)
                {
                    return val;
                }
                finally
                {
                    if (!accessible)
                    {
                        field.setAccessible(false);
                    }
                }
            }
        }
        return val;
    }

    private static boolean isStaticField(Field field)
    {
        return Modifier.isStatic(field.getModifiers());
    }

    /**
     * A static field is shared by all instances, and a primitive field cannot hold null, so
     * neither can be cleared.
     */
    private static boolean canClearField(Field field)
    {
        return !isStaticField(field) && !primitiveTypes.contains(field.getType());
    }

    /**
     * Errors from field.set reach strip, which logs them and records the field as failed.
     */
    private static void clearFieldValue(Object object, String fieldName) throws IllegalArgumentException, IllegalAccessException
    {
        if (object != null && fieldName != null && !fieldName.isEmpty())
        {
            Field field = getField(object.getClass(), fieldName);
            if (field != null)
            {
                boolean accessible = field.isAccessible();

                if (!accessible)
                {
                    field.setAccessible(true);
                }

                field.set(object, null);

                if (!accessible)
                {
                    field.setAccessible(false);
                }
            }
        }
    }

    /**
     * Populated means the value is non-null, so a primitive field always counts as populated.
     */
    private static boolean isFieldPopulated(Object obj, String fieldName)
    {
        return obj == null ? false : (null != getFieldValue(obj, fieldName));
    }

    /**
     * Checks only the names in allFields. A field that should be kept but is null goes to
     * missingFields, and a field that should be dropped but is non-null goes to extraFields. A
     * null object gives an empty result.
     */
    public Result inspect(Object obj)
    {
        Result result = new Result();
        if (obj != null)
        {
            for (String field : allFields)
            {
                if (shouldPopulateField(field))
                {
                    if (!isFieldPopulated(obj, field))
                    {
                        result.missingFields.add(field); // field is missing
                    }
                }
                else if (isFieldPopulated(obj, field))
                {
                    result.extraFields.add(field);
                }
            }
        }
        return result;
    }

    /**
     * Clears every extra field it can and records the rest in failedToStripFields, for example a
     * primitive field outside the rule. extraFields still lists the cleared fields as well. A name
     * with no unique field reads as null, so it never becomes extra.
     */
    public Result strip(Object obj)
    {
        Result result = inspect(obj);
        result.stripped = true;

        for (String fieldName : result.extraFields)
        {
            try
            {
                Field field = getField(obj.getClass(), fieldName);
                if (canClearField(field))
                {
                    clearFieldValue(obj, field.getName());
                }
                else
                {
                    result.failedToStripFields.add(fieldName);
                }
            }
            catch (Exception e)
            {
                logger.debug(String.format("Failed to strip VM field: %s. Error: %s", fieldName, e.getMessage()));
                result.failedToStripFields.add(fieldName);
            }
        }
        return result;

    }

    /**
     * Strips each element in place and discards the per-item results.
     */
    public void strip(List<?> list)
    {
        for (Object vm : list)
        {
            strip(vm);
        }
    }

    /**
     * Strips only the page's items, not the fields of the page object itself.
     */
    public void strip(Page page)
    {
        strip(page.getItems());
    }

    /**
     * Created by inspect. The stripped flag tells needsWork whether the extra fields have already
     * been dealt with.
     */
    public class Result
    {
        boolean stripped;
        Set<String> missingFields = new HashSet<>();
        Set<String> extraFields = new HashSet<>();
        Set<String> failedToStripFields = new HashSet<>();

        public boolean isStripped()
        {
            return stripped;
        }

        public Set<String> getMissingFields()
        {
            return missingFields;
        }

        public Set<String> getExtraFields()
        {
            return extraFields;
        }

        public Set<String> getFailedToStripFields()
        {
            return failedToStripFields;
        }

        /**
         * After strip, the extra fields have been cleared, so only missing or failed fields count.
         * Before strip, any extra field also counts.
         */
        public boolean needsWork()
        {
            if (stripped)
            {
                return !missingFields.isEmpty() || !failedToStripFields.isEmpty();
            }
            else
            {
                return !missingFields.isEmpty() || !extraFields.isEmpty();
            }
        }
    }
}
