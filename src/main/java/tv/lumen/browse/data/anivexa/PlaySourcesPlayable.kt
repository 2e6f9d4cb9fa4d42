package tv.lumen.browse.data.anivexa

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

// Check every hit in parallel and keep the playable ones.
internal suspend fun CoroutineScope.collectPlayable(
    client: AnivexaClient,
    hits: List<AnivexaClient.ProviderHit>,
): List<AnivexaClient.ProviderHit> =
    hits.map { hit -> async { if (client.isPlayableHit(hit)) hit else null } }
        .mapNotNull { it.await() }
