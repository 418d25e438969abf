/*
 * Wraps one configuration value held as a string, which may be null. The constructors turn
 * booleans, numbers and chars into that string, and the typed getters parse it back, throwing the
 * unchecked SystemConfigValueParseException when the text does not fit. Doubles go through one
 * scientific-notation DecimalFormat in both directions. toDisplayValue renders the value for
 * output and hides password keys.
 */
package com.pelvemex.db;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.regex.Matcher;

import org.apache.commons.lang.StringUtils;

public class SystemConfigValue {
    private String value;
    
    /**
     * Unchecked, so callers of the getters need not declare it; the getters report unparseable
     * text through it, and so is a null value, except in getBooleanNotNull.
     */
    public static class SystemConfigValueParseException extends RuntimeException {
        public SystemConfigValueParseException(String message) {
            super(message);
        }
    } 

    public SystemConfigValue(String value) {
        this.value = value;
    }

    public SystemConfigValue(boolean value) {
        this.value = value + "";
    }

    public SystemConfigValue(int value) {
        this.value = value + "";
    }

    public SystemConfigValue(long value) {
        this.value = value + "";
    }

    public SystemConfigValue(char value) {
        this.value = value + "";
    }

    /**
     * Instance initializers run before any constructor body, so f is ready when the double
     * constructor uses it. The pattern gives one integer digit and up to 100 fraction digits in
     * scientific form, so 1500.0 becomes "1.5E3" and 0.25 becomes "2.5E-1".
     */
    private DecimalFormat f = new DecimalFormat("0.####################################################################################################E0");

    public SystemConfigValue(double value) {
        this.value = f.format(value);
    }

    public boolean isNull() {
        return value == null;
    }
    
    public boolean isBlankValue() {
        return StringUtils.isBlank(value);
    }

    public String getString() {
        return value;
    }

    public String getStringNotNull() {
        if (value == null) {
            return "";
        } else {
            return value;
        }
    }

    @Override
    public String toString() {
        return value;
    }
    
    /**
     * This method converts the value for a SystemConfigKey to a String that
     * is suitable for rendering.
     *
     * Some keys need special treatment. For example, the keys that are passwords should
     * be rendered differently (the password value should be obscured). Also, some
     * keys' values should be rendered differently (e.g. "" should be "(none)"). 
     */
    public String toDisplayValue(SystemConfigKey name) {
        String newValue = getString();
        
        // The checks run in this order, so a null or empty password value shows as "(null)" or
        // "(none)" and is not obscured.
        if (newValue == null) {
            newValue = "(null)";
        } else if (newValue.equals("")) {
            newValue = "(none)";
        } else if (SystemConfigKey.isPasswordKey(name)) {
            newValue = "<password_obscured>";
        } else {
            // Format the String so it looks good on command line output.
            newValue = newValue.replaceAll("\n", Matcher.quoteReplacement("\\n"));
        }
        return newValue;
    }


    /**
     * Case-insensitive: "TRUE" and "False" parse, while null, "", "yes" and "1" throw.
     */
    public boolean getBoolean() throws SystemConfigValueParseException {
        if (value != null && value.equalsIgnoreCase("true")) {
            return true;
        } else if (value != null && value.equalsIgnoreCase("false")) {
            return false;
        } else {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to boolean: " + value);
        }
    }
    /**
     * Only a null value yields the default; empty or other text still throws.
     */
    public boolean getBooleanNotNull(boolean returnThisWhenNull) throws SystemConfigValueParseException {
        if (value == null) {
            return returnThisWhenNull;            
        } else if (value.equalsIgnoreCase("true")) {
            return true;
        } else if (value.equalsIgnoreCase("false")) {
            return false;
        } else {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to boolean: " + value);
        }
    }

    public int getInt() throws SystemConfigValueParseException {
        if (value == null) {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to int: " + value);
        }

        // parseInt accepts no surrounding whitespace and no decimals, and values outside int range
        // throw, so " 5" and "3000000000" both fail here.
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to int: " + value);
        }
    }

    public long getLong() throws SystemConfigValueParseException {
        if (value == null) {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to long: " + value);
        }

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to long: " + value);
        }
    }

    public char getChar() throws SystemConfigValueParseException {
        // Requires exactly one character, so "" and "ab" throw.
        if (value != null && value.length() == 1) {
            return value.charAt(0);
        } else {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to char: " + value);
        }
    }

    public double getDouble() throws SystemConfigValueParseException {
        if (value == null) {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to double: " + value);
        }

        try {
            // Parses with the same format the double constructor writes, so "1.5E3" returns
            // 1500.0.
            return f.parse(value).doubleValue();
        } catch (ParseException e) {
            throw new SystemConfigValueParseException("Could not convert SystemConfigValue to double: " + value);
        }
    }
}
