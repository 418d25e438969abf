/*
 * Holds the server version string as a single public constant.
 */
package com.pelvemex;

public class VersionConstant {

    public static final String SERVERVERSION = "a30fd0ba5491";
}
