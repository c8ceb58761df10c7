package org.bralaren.android.commonhealthclient;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.9.9";
    public static final String LIBRARY_PACKAGE_NAME = "org.bralaren.android.commonhealthclient";
}
