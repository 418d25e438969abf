/*
 * Maps filter properties, each a name plus a value type, to the lists of values that limit a
 * query, and sets how that map goes through JAXB. JAXB cannot bind a Map with object keys
 * directly. The Adapter therefore turns the map into a ListWrapper of KeyValue entries when
 * marshalling, and builds a HashMap back from those entries when unmarshalling.
 */
package com.pelvemex.api.rest.v110.dto;

import com.pelvemex.api.rest.vcommon.dto.PelvemexObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.collections.CollectionUtils;

@XmlRootElement
public class FilterScope extends PelvemexObject {
    /**
     * FilterProperty has no equals or hashCode of its own, so two separately built properties with
     * the same name are different keys.
     */
    private Map<FilterProperty, List<?>> filterScopeValueMap = new HashMap<FilterProperty, List<?>>();

    public void addFilterValues(FilterProperty fp, List<?> values) {
        // A null property and a null or empty value list are ignored, so no entry is stored
        // without a value. A second call with the same FilterProperty instance replaces that
        // property's list.
        if (fp != null && !CollectionUtils.isEmpty(values)) {
            filterScopeValueMap.put(fp, values);
        }
    }

    @XmlJavaTypeAdapter(Adapter.class)
    public Map<FilterProperty, List<?>> getFilterScopeValueMap() {
        return filterScopeValueMap;
    }

    /**
     * Unlike addFilterValues, this checks nothing: the given map itself becomes the backing map.
     */
    public void setFilterScopeValueMap(Map<FilterProperty, List<?>> map) {
        this.filterScopeValueMap = map;
    }

    @XmlEnum(String.class)
    public enum FilterPropertyValueType {
        STRING,
        LONG,
        DOUBLE,
        TIMESTAMP
    }

    @XmlType
    public static class FilterProperty {
        private String name;
        private FilterPropertyValueType propertyValueType;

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

    public static class Adapter extends XmlAdapter<ListWrapper, Map<FilterProperty, List<?>>> {

        @Override
        public Map<FilterProperty, List<?>> unmarshal(ListWrapper v) throws Exception {
            Map<FilterProperty, List<?>> map = new HashMap<FilterProperty, List<?>>();
            // Each entry becomes one map key. If two entries carry the same FilterProperty
            // instance, the later value list wins.
            for (KeyValue keyValue : v.list) {
                map.put(keyValue.filterProperty, keyValue.filterScopeValues);
            }
            return map;
        }

        @Override
        public ListWrapper marshal(Map<FilterProperty, List<?>> v) throws Exception {
            // Entries are listed in the HashMap's key iteration order, not in the order they were
            // added.
            Set<FilterProperty> keys = v.keySet();
            List<KeyValue> results = new ArrayList<KeyValue>(v.size());
            for (FilterProperty key : keys) {
                results.add(new KeyValue(key, v.get(key)));
            }
            return new ListWrapper(results);
        }

    }

    public static class ListWrapper {
        @XmlElementRef
        private List<KeyValue> list;

        public ListWrapper() {
        }

        public ListWrapper(List<KeyValue> l) {
            this.list = l;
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
