/*
 * Carries an update request: a list of entities holding new values, plus the names of the
 * properties to copy from them, serialised through JAXB annotations. Callers build it with a
 * constructor or the add methods and check it with validate. They then read the values with
 * extractNewPropertyValues, which pulls each named property from an entity by reflection into a
 * name-to-value map. Index-based accessors return null instead of failing when the index is past
 * the end of the list.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.azeckoski.reflectutils.ReflectUtils;
import org.azeckoski.reflectutils.exceptions.FieldnameNotFoundException;

@XmlRootElement
public class Request<T extends PelvemexObject> extends PelvemexObject
{
    /**
     * Names of the properties to update; null when the two-argument constructor receives no names.
     */
    private List<String> propertiesToBeUpdated;
    private List<T> objectsWithNewValues;

    public Request()
    {
        propertiesToBeUpdated = new ArrayList<>();
        objectsWithNewValues = new ArrayList<>();
    }

    /**
     * Each list is kept only when non-null and non-empty; otherwise the field stays null, which
     * the add methods and getEntityCount handle.
     */
    public Request(final List<T> entities, final List<String> attribToChange)
    {
        if (entities != null && !entities.isEmpty())
        {
            objectsWithNewValues = entities;
        }

        if (attribToChange != null && !attribToChange.isEmpty())
        {
            propertiesToBeUpdated = attribToChange;
        }
    }

    /**
     * Wraps one entity and the given names. Both lists are fixed-size, so addEntity and
     * addProperty on a request built here throw UnsupportedOperationException. With no names,
     * propertiesToBeUpdated stays null.
     */
    public Request(final T t, final String ... attribsToChange)
    {
        this(Collections.singletonList(t), Arrays.asList(attribsToChange));
    }

    @XmlElementWrapper(name = "propertiesToBeUpdated")
    @XmlElement(name = "property")
    public List<String> getPropertiesToBeUpdated()
    {
        return propertiesToBeUpdated;
    }

    @XmlTransient
    public Set<String> getPropertiesSet()
    {
        // Duplicate names collapse into one entry, and changes to the returned set do not affect
        // the list.
        return new HashSet<>(getPropertiesToBeUpdated());
    }

    public void setPropertiesToBeUpdated(List<String> propertiesToBeUpdated)
    {
        this.propertiesToBeUpdated = propertiesToBeUpdated;
    }

    @XmlElementWrapper(name = "objectsWithNewValues")
    @XmlElement(name = "objectWithNewValues")
    public List<T> getObjectsWithNewValues()
    {
        return objectsWithNewValues;
    }

    public void setObjectsWithNewValues(List<T> objectsWithNewValues)
    {
        this.objectsWithNewValues = objectsWithNewValues;
    }

    public void addEntity(final T t)
    {
        // Null entities are ignored; the list is created on first use.
        if (t != null)
        {
            if (objectsWithNewValues == null)
            {
                objectsWithNewValues = new ArrayList<>();
            }
            objectsWithNewValues.add(t);
        }
    }

    public void addProperty(final String property)
    {
        if (property != null)
        {
            if (propertiesToBeUpdated == null)
            {
                propertiesToBeUpdated = new ArrayList<>();
            }
            propertiesToBeUpdated.add(property);
        }
    }

    public Map<String, Object> extractNewPropertyValues(final T entity)
    {
        Map<String, Object> result = null;
        // Returns null for a null entity. Each named property is read through ReflectUtils, and
        // names the entity lacks or that the read rejects are skipped. So properties ["name",
        // "missing"] give a map with only name, and a repeated name keeps one entry.
        if (entity != null)
        {
            result = new HashMap<>();
            ReflectUtils ru = ReflectUtils.getInstance();
            for (String aProperty : propertiesToBeUpdated != null ? propertiesToBeUpdated : Collections.<String>emptyList())
            {
                try
                {
                    result.put(aProperty, ru.getFieldValue(entity, aProperty));
                }
                catch (FieldnameNotFoundException fnfe)
                {
                    continue;
                }
                catch (IllegalArgumentException iae)
                {
                    continue;
                }
            }
        }
        return result;
    }

    public Map<String, Object>  extractNewPropertyValues(final int entityIndex)
    {
        Map<String, Object> result = null;
        // An index at or past the size gives null rather than an exception.
        if (objectsWithNewValues != null && objectsWithNewValues.size() > entityIndex)
        {
            result = extractNewPropertyValues(objectsWithNewValues.get(entityIndex));
        }
        return result;
    }

    public Map<String, Object>  extractNewPropertyValues()
    {
        // Reads the first entity, which covers single-entity requests.
        return extractNewPropertyValues(0);
    }


    public T getEntity(final int entityIndex)
    {
        T result = null;
        if ( objectsWithNewValues != null && objectsWithNewValues.size() > entityIndex )
        {
            result = objectsWithNewValues.get(entityIndex);
        }
        return result;
    }

    @XmlTransient
    public T getEntity()
    {
        return getEntity(0);
    }

    @XmlTransient
    public int getEntityCount(){
        int result = 0;
        // A null list counts as 0, so isEmpty is true for it.
        if ( objectsWithNewValues != null && !objectsWithNewValues.isEmpty())
        {
            result = objectsWithNewValues.size();
        }
        return result;
    }
    @XmlTransient
    public boolean isEmpty(){
        boolean result = false;
        if ( getEntityCount() == 0 )
        {
            result = true;
        }
        return result;
    }

    public static String validate(final Request<?> tbr)
    {
        // Returns null when the request can be applied, otherwise a reason. Properties are checked
        // first, so a request with neither properties nor entities reports the missing properties.
        String reason = null;
        if (tbr != null)
        {
            if (tbr.propertiesToBeUpdated == null || tbr.propertiesToBeUpdated.isEmpty())
            {
                reason = "Properties to be modified are not specified.";
            }
            else if (tbr.objectsWithNewValues == null || tbr.objectsWithNewValues.isEmpty())
            {
                reason = "New property values are specified";
            }
        }
        else
        {
            reason = "Argument TypedBeanRequest is null.";
        }
        return reason;
    }

}
