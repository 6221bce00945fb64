package com.obtanor.Yesterday.demo;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
