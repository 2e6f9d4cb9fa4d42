package tv.lumen.browse.data.anivexa.engine

import java.util.concurrent.ConcurrentHashMap

/** In-memory engine cache: values kept under a key until their TTL (milliseconds) runs out. */
object AnivexaCache {
    private val entries = ConcurrentHashMap<String, CacheEntry<Any>>()

    /** An expired entry is dropped and reads as missing. */
    fun get(key: String): Any? {
        val entry = entries[key] ?: return null
        if (entry.expiresAt > System.currentTimeMillis()) return entry.data
        entries.remove(key, entry)
        return null
    }

    fun set(key: String, value: Any, ttl: Long) {
        entries[key] = CacheEntry(value, System.currentTimeMillis() + ttl)
    }

    /** Id maps change rarely: six hours. */
    fun mapTtl(): Long = 6 * 60 * 60 * 1000L

    /** A provider's show match for an AniList id: one day. */
    fun showIdentityTtl(): Long = 24 * 60 * 60 * 1000L
}
