package com.pelsanex.framework;

/**
 * Mirrors the build configuration class Android generates for the framework module; this is a
 * release build.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
}
