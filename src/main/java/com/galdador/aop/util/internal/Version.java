/*
 * Holds the SDK's version code, dotted version name and build timestamp as string constants.
 */
package com.galdador.aop.util.internal;

public class Version {
    public static final String AOP_SDK_VERSION_CODE = "31062001";
    public static final String AOP_SDK_VERSION_NAME = "3.10.6.2001";
    public static final String AOP_SDK_BUILD_TIMESTAMP = "20170419175300";
}
