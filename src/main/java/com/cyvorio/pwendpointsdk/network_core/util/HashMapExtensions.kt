package com.cyvorio.pwendpointsdk.network_core.util

import java.util.concurrent.ConcurrentHashMap

/**
 * Returns the value for [key], computing it with [mappingFunction] and storing it
 * in the map when no value is present yet.
 */
internal fun <K,V> ConcurrentHashMap<K, V>.computeIfAbsentCompat(
    key: K, mappingFunction: (k: K) -> V
): V {
    // ConcurrentHashMap never stores null, so a null from get always means the key is absent.
    return get(key) ?: run {
        val newValue: V = mappingFunction(key)
        // Throws NullPointerException if mappingFunction returned null. When another thread stored
        // a value first, that value is kept and returned, so one key gives one instance.
        putIfAbsent(key, newValue) ?: newValue
    }
}
