package com.quarivik.collection.util;

/**
 * Marker interface of the app's request classes (ParseUitl, CollectionBaseFragment). No caller
 * reads a constant from it, so it declares none.
 */
public interface HttpUrl {
}
