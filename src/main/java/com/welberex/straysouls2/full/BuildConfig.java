package com.welberex.straysouls2.full;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
