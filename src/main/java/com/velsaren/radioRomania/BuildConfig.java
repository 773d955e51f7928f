package com.velsaren.radioRomania;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
