package com.pelvemex.api.rest.vcommon.dto.warehouse;

/**
 * 
 * 1) SortFilterAttribute class is extended by all supported objects (Host, VM, VD, etc)
 * 2) Maps user-facing unique keys to internal actual attributeNames
 * 3) Also stores corresponding User-Supplied StringValue tied to this attribute
 *
 */
public abstract class SortFilterAttribute {

    /** Define all Pelvemex internal universal attribute names shared across all objects **/
    public static final String PELVEMEX_UUID = "uuid.uuid";
    /**
     * Shared names use the same dotted form as the subclass constants and apply to every attribute
     * subclass.
     */
    public static final String LAST_UPDATED_TIME = "lastUpdatedTime";

    /** Reference to desired internal unique key name by end-user **/
    private String attributeName;

    /** User-supplied string describing value of this attribute **/
    private String attributeStringValue;

    /** Type of attribute (string, enum, boolean, ...) **/
    private FilterBy.FilterByFieldType attributeFilterByType;

    /**
     * Only the name is set here; the string value and filter type stay null until their setters
     * are called.
     */
    public SortFilterAttribute(String attributeName) {
        // Initialize Pelvemex Attribute Field (user-defined)
        this.attributeName = attributeName;
    }

    //
    // Getter Methods
    //
    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeStringValue() {
        return attributeStringValue;
    }

    public void setAttributeStringValue(String attributeStringValue) {
        this.attributeStringValue = attributeStringValue;
    }

    public FilterBy.FilterByFieldType getAttributeFilterByType() {
        return attributeFilterByType;
    }

    public void setAttributeFilterByType(FilterBy.FilterByFieldType attributeFilterByType) {
        this.attributeFilterByType = attributeFilterByType;
    }

    @Override
    public String toString() {
        // Shows the user name, the mapped internal name and the value; the value prints as null
        // until setAttributeStringValue runs.
        return attributeName + " -> " + getActualAttributeName() + "\t StringValue: " + getAttributeStringValue();
    }

    //
    // Abstract Methods
    //
    /** Return actual internal attribute field name this user-supplied attribute references **/
    public abstract String getActualAttributeName();

    /**
     * Simple class name of the DTO this attribute family belongs to, e.g. "VirtualMachine" for
     * VmAttribute.
     */
    public abstract String getAssociatedDTOSimpleName();

    /**
     *
     * Utility Method to ensure input user supplied attributes match with those permitted for a particular REST API / command
     * Main method used to help verify applicability of a Filter/Sort by attribute against a set of attribute types (Classes) that
     * a particular REST API / command is allowed to use.
     *
     * Ex: A method exposed with a HostAttribute param should only allow that method to use HostAttribute objects.  if user/developer
     * mistakenly passes in a VmAttribute below method returns false
     * @param attr               SortFilterParam
     * @param applicableFilterAttrTypes Array of acceptable types, if the SortFilterParam find one its acceptable
     * @return true if attr is an instance of one of the applicable types
     */
    public static boolean isAttributeApplicable(SortFilterAttribute attr, Class<?>[] applicableFilterAttrTypes) {
        //Look to See if Attribute is acceptable
        for (Class<?> applicableType : applicableFilterAttrTypes) {
            // isInstance also accepts subclasses and returns false for a null attr, so a null
            // attribute is never applicable; an empty type array also gives false.
            if (applicableType.isInstance(attr)) {
                return true;
            }
        }
        return false;
    }
}
