package tv.lumen.browse.data.anivexa.engine

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.lumen.browse.data.anivexa.engine.providers.AnibdProvider
import tv.lumen.browse.data.anivexa.engine.providers.AnidbappProvider
import tv.lumen.browse.data.anivexa.engine.providers.AnikotoProvider
import tv.lumen.browse.data.anivexa.engine.providers.AninekoProvider
import tv.lumen.browse.data.anivexa.engine.providers.KaaProvider
import tv.lumen.browse.data.anivexa.engine.providers.ReanimeProvider
import tv.lumen.browse.data.anivexa.engine.providers.SenshiProvider

/**
 * Entry point of the on-device engine: watch payloads by provider slug and AniList id maps.
 * Failures come back as `{"error": ...}` objects, never as exceptions.
 */
object AnivexaEngine {
    private val providers: Map<String, AnivexaProvider> =
        listOf(KaaProvider, ReanimeProvider, SenshiProvider, AnibdProvider, AnidbappProvider, AninekoProvider, AnikotoProvider)
            .associateBy { it.slug }

    suspend fun fetchWatch(provider: String, anilistId: Int, audio: String, episode: Int): JSONObject? =
        withContext(Dispatchers.IO) {
            val impl = providers[provider.lowercase()]
                ?: return@withContext ProviderUtils.jsonError("unknown provider $provider", 400)
            try {
                impl.watch(anilistId, audio, episode)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A provider that throws (no match, no MAL id, HTTP failure) reads as an error payload.
                ProviderUtils.jsonError(e.message ?: "$provider watch failed", 502)
            }
        }

    suspend fun fetchMap(anilistId: Int): JSONObject? =
        withContext(Dispatchers.IO) {
            try {
                AnivexaMapper.mapAnimeIds(anilistId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ProviderUtils.jsonError(e.message ?: "map failed for $anilistId", 502)
            }
        }
}
