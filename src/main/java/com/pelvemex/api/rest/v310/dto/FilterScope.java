/*
 * Collects per-attribute restrictions as a map from FilterProperty to the list of values that
 * attribute is matched against. addFilterValues builds the map lazily and skips unusable input.
 * For XML, the nested Adapter converts the map into an array of KeyValue pairs and back, because
 * the map cannot be bound directly.
 */
package com.pelvemex.api.rest.v310.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.collections.CollectionUtils;

/**
 * This class holds the map of restrictions on object attributes. Each filter property maps to the list of values
 * that the attribute is matched against.
 */
@XmlRootElement
public class FilterScope extends PelvemexObject {
    /**
     * Null until the first accepted addFilterValues call or a setter call, so readers must handle
     * a null map.
     */
    private Map<FilterProperty, List<?>> filterScopeValueMap;

    public FilterScope() {
    }

    /**
     * A null property, or a null or empty value list, is ignored without error. Adding again with
     * the same key replaces the earlier list. FilterProperty does not override equals or hashCode,
     * so two distinct FilterProperty objects with the same name become two separate keys.
     */
    public void addFilterValues(FilterProperty fp, List<?> values) {
        if ((fp != null) && !CollectionUtils.isEmpty(values)) {
            if (filterScopeValueMap == null) {
                filterScopeValueMap = new HashMap<FilterProperty, List<?>>();
            }

            filterScopeValueMap.put(fp, values);
        }
    }

    @XmlJavaTypeAdapter(Adapter.class)
    public Map<FilterProperty, List<?>> getFilterScopeValueMap() {
        return filterScopeValueMap;
    }

    public void setFilterScopeValueMap(Map<FilterProperty, List<?>> map) {
        this.filterScopeValueMap = map;
    }

    /**
     * Supported data types for attribute used in FilterScope.
     */
    @XmlEnum(String.class)
    public enum FilterPropertyValueType {

        STRING,
        LONG,
        DOUBLE,
        TIMESTAMP
    }

    /**
     * Object attribute on which the filter needs to be applied.
     */
    @XmlType
    public static class FilterProperty {
        private String name; // filterProperty, value will be supplied by client.
        // ex: "metaData.appId"

        private FilterPropertyValueType propertyValueType;

        public FilterProperty() {
        }

        @XmlAttribute
        public final String getName() {
            return name;
        }

        public final void setName(String name) {
            this.name = name;
        }

        @XmlElement
        public final FilterPropertyValueType getPropertyValueType() {
            return propertyValueType;
        }

        public final void setPropertyValueType(FilterPropertyValueType propertyValueType) {
            this.propertyValueType = propertyValueType;
        }
    }

    /**
     * Maps each map entry to one KeyValue holding the property and its value list, in both
     * directions.
     */
    public static class Adapter extends XmlAdapter<KeyValue[], Map<FilterProperty, List<?>>> {
        @Override
        public Map<FilterProperty, List<?>> unmarshal(KeyValue[] v) throws Exception {
            // Every array element becomes one map entry keyed by its FilterProperty object.
            Map<FilterProperty, List<?>> map = new HashMap<FilterProperty, List<?>>();
            for (int i = 0; i < v.length; i++) {
                map.put(v[i].filterProperty, v[i].filterScopeValues);
            }
            return map;
        }

        @Override
        public KeyValue[] marshal(Map<FilterProperty, List<?>> v) throws Exception {
            // The array is sized to the map, and entries fill it in HashMap iteration order, so
            // the XML order is not the insertion order.
            Set<FilterProperty> keys = v.keySet();
            int i = 0;
            KeyValue[] array = new KeyValue[v.size()];

            for (FilterProperty key : keys) {
                array[i++] = new KeyValue(key, v.get(key));
            }
            return array;
        }
    }

    @XmlRootElement
    public static class KeyValue {
        private FilterProperty filterProperty;

        private List<?> filterScopeValues;

        public KeyValue() {
        }

        public KeyValue(FilterProperty fp, List<?> scopeValues) {
            this.filterProperty = fp;
            this.filterScopeValues = scopeValues;
        }

        @XmlElement
        public final FilterProperty getFilterProperty() {
            return filterProperty;
        }

        public final void setFilterProperty(FilterProperty filterProperty) {
            this.filterProperty = filterProperty;
        }

        @XmlElement(name = "filterScopeValues")
        public final List<?> getFilterScopeValues() {
            return filterScopeValues;
        }

        public final void setFilterScopeValues(List<?> filterScopeValues) {
            this.filterScopeValues = filterScopeValues;
        }
    }
}
