/*
 * Pairs a cached value with the time at which it expires.
 */
package tv.lumen.browse.data.anivexa.engine

internal class CacheEntry<T>(
    val data: T,
    val expiresAt: Long,
)
