/*
 * Holds the app's JPUSH_MESSAGE permission name as a string constant.
 */
package com.quarivik.collection;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.quarivik.collection.permission.JPUSH_MESSAGE";
    }
}
