package com.jaltaren.dordatix;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
