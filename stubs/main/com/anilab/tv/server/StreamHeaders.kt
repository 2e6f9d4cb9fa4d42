// Stand-in for com.anilab.tv.server.StreamHeaders of the AniLab TV app (another app's package, not served
// by any registry): request headers kept per stream URL, added by LocalApiServer's /proxy when it
// fetches that URL.
package com.anilab.tv.server

import java.util.concurrent.ConcurrentHashMap

object StreamHeaders {
    private val byUrl = ConcurrentHashMap<String, Map<String, String>>()

    fun register(url: String, headers: Map<String, String>) {
        byUrl[url] = LinkedHashMap(headers)
    }

    fun headersFor(url: String): Map<String, String> = byUrl[url].orEmpty()
}
