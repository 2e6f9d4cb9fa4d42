/*
 * Runs six source resolvers concurrently in the caller's coroutine scope and hands each result
 * back through its own Ref, because the function returns nothing. All jobs start before any await,
 * so they overlap, and the function returns only after all six finish.
 */
package tv.lumen.browse.data

import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Schickt sechs parallele Resolver-Jobs los und speichert die Ergebnisse in
 * die uebergebenen Refs. Eine leere Sprache faellt auf "en" zurueck.
 */
suspend fun CoroutineScope.resolvePlaybackSources(
    expectedLanguage: String,
    vidsparkSources: Ref.ObjectRef<List<PlaybackSource>>,
    moviesApiSources: Ref.ObjectRef<List<PlaybackSource>>,
    cinebySources: Ref.ObjectRef<List<PlaybackSource>>,
    vidrockSources: Ref.ObjectRef<List<PlaybackSource>>,
    vixSources: Ref.ObjectRef<List<PlaybackSource>>,
    movieBoxSources: Ref.ObjectRef<List<PlaybackSource>>,
    tmdb: Int?,
    se: Int,
    ep: Int,
    resolved: CatalogItem,
    season: Int,
    episode: Int
) {
    // A blank expected language, including one made only of whitespace, becomes "en" for the five
    // jobs that take a language.
    val language = expectedLanguage.ifBlank { "en" }

    val sparkJob = async {
        fetchVidsparkSources(tmdb, se, ep, language, resolved)
    }
    val moviesApiJob = async {
        fetchMoviesApiSources(tmdb, se, ep, language, resolved)
    }
    val cinebyJob = async {
        CinebyPlaybackJob(tmdb, resolved, se, ep, language).run()
    }
    val rockJob = async {
        fetchVidrockSources(tmdb, se, ep, language, resolved)
    }
    val vixJob = async {
        fetchVixSrcSources(tmdb, se, ep, language, resolved)
    }
    // Unlike the others, the MovieBox job gets season and episode rather than se and ep, and no
    // language.
    val mbJob = async { MovieBoxPlaybackJob(resolved, tmdb, season, episode).run() }

    // The awaits run in sequence while the jobs keep running in parallel, so a later ref is
    // written only after every earlier job has completed.
    vidsparkSources.element = sparkJob.await()
    moviesApiSources.element = moviesApiJob.await()
    cinebySources.element = cinebyJob.await()
    vidrockSources.element = rockJob.await()
    vixSources.element = vixJob.await()
    movieBoxSources.element = mbJob.await()
}
