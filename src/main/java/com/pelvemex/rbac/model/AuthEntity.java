/*
 * Holds a directory entity's id, name, type and attributes value, and converts between the numeric
 * type codes used by Adapter and its own enum.
 */
package com.pelvemex.rbac.model;

public class AuthEntity {
    public String id;
    public String name;
    public AuthEntityTypes type;
    public long attributes;

    public static enum AuthEntityTypes {
        USER(0),
        GROUP(1),
        COMPUTER(2);

        private final int value;

        AuthEntityTypes(int value) {
            this.value = value;
        }

        /**
         * Maps 0, 1 and 2 to USER, GROUP and COMPUTER, and any other code to null.
         */
        public static AuthEntityTypes findByValue(int value) {
            switch (value) {
                case 0:
                    return USER;
                case 1:
                    return GROUP;
                case 2:
                    return COMPUTER;
                default:
                    return null;
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Resolves the type from its numeric code, so an unknown code leaves type null rather than
     * failing.
     */
    public AuthEntity(String id, String name, int typeValue, long attributes) {
        this.id = id;
        this.name = name;
        this.type = AuthEntityTypes.findByValue(typeValue);
        this.attributes = attributes;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public AuthEntityTypes getType() {
        return type;
    }

    public long getAttributes() {
        return attributes;
    }

}
