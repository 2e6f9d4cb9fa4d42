/*
 * Resolves one episode to an AnivexaPlayback by first mapping the title to an AniList id, then
 * trying the local server, and otherwise querying every provider slot. Provider results pass
 * through two parallel filters: resolution, then a playability check. The survivors yield one
 * primary hit, whose quality menu becomes the sources, and backups, which become failover sources.
 * Each failure stage returns an empty playback rather than throwing.
 */
package tv.lumen.browse.data.anivexa

import android.util.Log
import com.anilab.tv.server.LocalApiServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Resolves anime episode playback, preferring the AniLab local server and otherwise
 * picking a primary Anivexa provider hit with the remaining playable hits as failover backups.
 */
internal class PlaySourcesBlock(
    private val client: AnivexaClient,
    private val episode: Int,
    private val audio: String,
    private val title: String,
    private val year: String,
    private val season: Int,
    private val tmdbId: Int?,
    private val preferredProvider: String?,
) {
    /**
     * A non-positive episode returns empty sources at once, before any id lookup or network call.
     */
    suspend fun play(): AnivexaPlayback =
        if (episode <= 0) { AnivexaPlayback(emptyList()) }
        else {
            val anilistId =
                client.resolveAnilistId(title, year, season, episode, tmdbId)
                    ?: run {
                        Log.w(
                            "LumenAnivexa",
                            "no AniList id for '$title' S${season} E${episode} tmdb=$tmdbId",
                        )
                        // This return exits play itself, not just the run block, so nothing below
                        // runs without an id.
                        return AnivexaPlayback(emptyList())
                    }
            Log.i("LumenAnivexa", "anime play anilist=$anilistId S${season} E${episode} audio=$audio")

            // Any exception from starting the server is swallowed, so play always continues to the
            // local lookup and then the provider path.
            runCatching { LocalApiServer.startServer() }

            client.resolveViaAnilabServer(
                anilistId = anilistId,
                episode = episode,
                audio = audio,
            )?.let { anilab ->
                val qualities =
                    client.expandQualityMenu(anilab, anilistId, episode, audio)
                // Local-server captions win; if they are empty and the audio is dub
                // (case-insensitive), a second local lookup with "sub" supplies captions. Other
                // audio gets none.
                val subs =
                    anilab.captions.ifEmpty {
                        if (audio.equals("dub", true)) {
                            client.resolveViaAnilabServer(
                                anilistId = anilistId,
                                episode = episode,
                                audio = "sub",
                            )?.captions.orEmpty()
                        } else {
                            emptyList()
                        }
                    }
                Log.i(
                    "LumenAnivexa",
                    "anilab local server ok anilist=$anilistId ep=$episode provider=${anilab.label} " +
                        "qualities=${qualities.size} subs=${subs.size}",
                )
                // The probe cache is seeded only on the two success paths, never when play returns
                // empty.
                client.seedAudioProbeCache(anilistId, episode, audio)
                return AnivexaPlayback(
                    sources = qualities,
                    captions = subs,
                    thumbnailsVtt = anilab.thumbnailsVtt,
                )
            }

            // The `with(client)` scope lets `ordered` resolve against client as receiver; the
            // result ranks slots with preferredProvider taken into account.
            val orderedProviders = with(client) { client.providerSlots.ordered(preferredProvider) }
            val isSub = audio.equals("sub", ignoreCase = true)

            // One IO coroutine runs per slot. awaitAll keeps the order of orderedProviders, so
            // ranked is that order minus null results. For slots A, B, C where B returns null,
            // ranked is [A, C].
            val ranked =
                coroutineScope {
                    orderedProviders
                        .map { slot ->
                            async(Dispatchers.IO) {
                                client.resolveProviderSlot(
                                    slot = slot,
                                    anilistId = anilistId,
                                    episode = episode,
                                    audio = audio,
                                )
                            }
                        }
                        .awaitAll()
                        .filterNotNull()
                }

            if (ranked.isEmpty()) {
                Log.w(
                    "LumenAnivexa",
                    "no Anivexa streams anilist=$anilistId ep=$episode",
                )
                return AnivexaPlayback(emptyList())
            }

            // The playability checks also run in parallel and keep ranked's order. If C fails the
            // check, playableRanked is [A].
            val playableRanked =
                coroutineScope {
                    ranked
                        .map { hit ->
                            async(Dispatchers.IO) {
                                if (client.isPlayableHit(hit)) {
                                    hit
                                } else {
                                    null
                                }
                            }
                        }
                        .awaitAll()
                        .filterNotNull()
                }

            if (playableRanked.isEmpty()) {
                Log.w(
                    "LumenAnivexa",
                    "no playable Anivexa streams anilist=$anilistId ep=$episode",
                )
                return AnivexaPlayback(emptyList())
            }

            // If selectPrimaryHit gives null, the earliest playable hit in preference order
            // becomes primary.
            val primary =
                client.selectPrimaryHit(playableRanked, isSub)
                    ?: playableRanked.first()

            // A hit is dropped only when both slug and label match the primary; a hit sharing just
            // one of them stays as a backup.
            val backups =
                playableRanked.filterNot { hit ->
                    hit.slug == primary.slug && hit.label == primary.label
                }

            val qualities =
                client.expandQualityMenu(primary, anilistId, episode, audio)

            val failover =
                backups.map { hit -> client.toFailoverSource(hit, anilistId, episode, audio) }

            // Captions come from the first non-empty source: the primary, then the merged captions
            // of the backups, then for dub a probe of the sub captions.
            var subtitles = primary.captions
            if (subtitles.isEmpty()) {
                val fromBackups = backups.map { hit -> hit.captions }
                subtitles = client.mergeCaptionLists(fromBackups)
            }
            if (subtitles.isEmpty() && audio.equals("dub", true)) {
                subtitles = client.probeCaptionsFromSub(anilistId, episode)
                if (subtitles.isNotEmpty()) {
                    Log.i(
                        "LumenAnivexa",
                        "dub playback using ${subtitles.size} sub captions anilist=$anilistId ep=$episode",
                    )
                }
            }

            Log.i(
                "LumenAnivexa",
                "anivexa ok anilist=$anilistId ep=$episode primary=${primary.label} " +
                    "slug=${primary.slug} playable=${playableRanked.size}/${ranked.size} " +
                    "qualities=${qualities.size} backups=${failover.size} subs=${subtitles.size}",
            )
            client.seedAudioProbeCache(anilistId, episode, audio)

            // Only this provider path fills failoverSources; the local-server result returns with
            // none.
            AnivexaPlayback(
                sources = qualities,
                failoverSources = failover,
                captions = subtitles,
                thumbnailsVtt = primary.thumbnailsVtt,
            )
        }
}
