package com.quarivik.collection;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
