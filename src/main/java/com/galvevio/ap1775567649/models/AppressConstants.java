/*
 * Holds two shared bridge-name strings as public static constants.
 */
package com.galvevio.ap1775567649.models;

public class AppressConstants {
    public static final String MASTER_BRIDGE_NAME = "AppressMasterBridge";
    public static final String NATIVE_BRIDGE_NAME = "AppressNativeBridge";
}
