package com.quadelor.walkwebclient;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
