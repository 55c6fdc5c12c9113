/*
 * Picks one random source at class load: SecureRandomSource when ApiLevel.sdkInt is known and
 * below 34, otherwise PlatformRandomSource, including when sdkInt is null.
 */
package app.runtime;

import compat.ApiLevel;

import random.PlatformRandomSource;

public abstract class Platform {

    public static final SharedHelper sharedHelper = new SharedHelper();
    public static final RandomProvider implementation;

    static {
        Integer n = ApiLevel.sdkInt;
        implementation = n != null && n.intValue() < 34 ? new SecureRandomSource() : new PlatformRandomSource();
    }
}
