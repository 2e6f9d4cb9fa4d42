package tv.lumen.browse.data.anivexa

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

// Resolve every slot in parallel, each capped at 6 seconds; keep the hits that came back.
internal suspend fun CoroutineScope.collectHits(
    client: AnivexaClient,
    orderedSlots: List<AnivexaClient.ProviderSlot>,
    anilistId: Int,
    episode: Int,
    audio: String,
): List<AnivexaClient.ProviderHit> =
    orderedSlots.map { slot ->
        async { withTimeoutOrNull(6_000) { client.resolveProviderSlot(slot, anilistId, episode, audio) } }
    }.mapNotNull { it.await() }
