package com.pelvemex.systemproperty;

import com.pelvemex.api.rest.v310.dto.domain.SystemProperty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Routes each property name to either the Sm or the Fs DAO, and merges their listings.
 */
public class SystemPropertyDao {
    private static SystemPropertyDao instance;
    private SmSystemPropertyDao smSystemPropertyDao;
    private FsSystemPropertyDao fsSystemPropertyDao;
    private SystemPropertyDao() {
        smSystemPropertyDao = SmSystemPropertyDao.getInstance();
        fsSystemPropertyDao = FsSystemPropertyDao.getInstance();
    }
    public static synchronized SystemPropertyDao getInstance() {
        if (instance == null) {
            instance = new SystemPropertyDao();
        }
        return instance;
    }

    /**
     * Gets all supported system properties.
     *
     * @return a list of all system properties and their values.
     */
    public List<SystemProperty> getProperties() throws IOException {
        List<SystemProperty> systemProperties = new ArrayList<>();
        // Sm properties come first, followed by Fs properties.
        systemProperties.addAll(smSystemPropertyDao.getProperties());
        systemProperties.addAll(fsSystemPropertyDao.getProperties());
        return systemProperties;
    }

    /**
     * Gets a system property by name.
     *
     * @param propertyName - name of the property.
     * @return a scalar instance of the system property for the given name.
     */
    public SystemProperty getPropertyByName(String propertyName)
            throws IOException, SystemPropertyUnsupportedException {
        // Membership is checked first so that fromPropertyName is only called for a known name. If
        // a name is in both sets, Sm wins.
        boolean isSmProperty = SmSystemPropertyName.isSmPropertyName(propertyName);
        boolean isFsProperty = FsSystemPropertyName.isFsPropertyName(propertyName);
        if (!(isSmProperty || isFsProperty)) {
            // This message differs from the "is not customizable" wording used by set and reset.
            throw new SystemPropertyUnsupportedException("Property: " + propertyName + " cannot be customized.");
        }
        if (isSmProperty) {
            SmSystemPropertyName smSystemPropertyName = SmSystemPropertyName.fromPropertyName(propertyName);
            return smSystemPropertyDao.getPropertyByName(smSystemPropertyName);
        } else {
            FsSystemPropertyName fsSystemPropertyName = FsSystemPropertyName.fromPropertyName(propertyName);
            return fsSystemPropertyDao.getPropertyByName(fsSystemPropertyName);
        }
    }

    /**
     * Sets the system property with the given name to the given value.
     *
     * @param propertyName - name of the property.
     * @param newValue string of the new value for the property.
     * @param isForce - whether to forcibly set the value.
     * @throws IOException if accessing the properties fails.
     * @throws SystemPropertyUnsupportedException if the property is not supported or not customizable.
     * @throws SystemPropertyInvalidValueException if the value to be set is invalid.
     */
    public void setProperty(String propertyName, String newValue, boolean isForce)
            throws IOException, SystemPropertyUnsupportedException, SystemPropertyInvalidValueException {
        boolean isSmProperty = SmSystemPropertyName.isSmPropertyName(propertyName);
        boolean isFsProperty = FsSystemPropertyName.isFsPropertyName(propertyName);
        if (!(isSmProperty || isFsProperty)) {
            throw new SystemPropertyUnsupportedException(propertyName + " is not customizable.");
        }
        if (isSmProperty) {
            SmSystemPropertyName smSystemPropertyName = SmSystemPropertyName.fromPropertyName(propertyName);
            // isForce is not passed on, so it has no effect on Sm properties.
            smSystemPropertyDao.setProperty(smSystemPropertyName, newValue);
        } else {
            FsSystemPropertyName fsSystemPropertyName = FsSystemPropertyName.fromPropertyName(propertyName);
            fsSystemPropertyDao.setProperty(fsSystemPropertyName, newValue, isForce);
        }
    }

    /**
     * Resets the system property with the given name to its default value.
     *
     * @param propertyName - name of the property.
     * @param isForce - whether to forcibly reset the property.
     * @throws IOException if accessing the properties fails.
     * @throws SystemPropertyUnsupportedException if the property is not supported or not customizable.
     * @throws SystemPropertyInvalidValueException if the resetting default value of a property
     *     is invalid.
     */
    public void resetProperty(String propertyName, boolean isForce)
            throws IOException, SystemPropertyUnsupportedException, SystemPropertyInvalidValueException {
        boolean isSmProperty = SmSystemPropertyName.isSmPropertyName(propertyName);
        boolean isFsProperty = FsSystemPropertyName.isFsPropertyName(propertyName);
        if (!(isSmProperty || isFsProperty)) {
            throw new SystemPropertyUnsupportedException(propertyName + " is not customizable.");
        }
        if (isSmProperty) {
            SmSystemPropertyName smSystemPropertyName = SmSystemPropertyName.fromPropertyName(propertyName);
            // isForce is ignored for Sm properties, and their reset validation always applies.
            smSystemPropertyDao.resetProperty(smSystemPropertyName);
        } else {
            FsSystemPropertyName fsSystemPropertyName = FsSystemPropertyName.fromPropertyName(propertyName);
            fsSystemPropertyDao.resetProperty(fsSystemPropertyName, isForce);
        }
    }
}
