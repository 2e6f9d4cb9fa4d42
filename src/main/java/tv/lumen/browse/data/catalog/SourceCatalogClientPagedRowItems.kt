/*
 * Turns a catalog row id plus page number into the catalog items for that page. Date bounds
 * relative to today are worked out first. The row id then picks one of three sources: a home or
 * latest helper, a direct paged TMDB endpoint, or genre paging. Non-genre hits pass through
 * filterAllowedHits, are mapped to catalog items and have documentaries removed. The bare
 * "new-releases" id is also cut to recent releases.
 */
package tv.lumen.browse.data.catalog

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import tv.lumen.browse.data.CatalogItem
import tv.lumen.browse.data.Destination
import tv.lumen.browse.data.onlyRecentReleases
import tv.lumen.browse.data.tmdb.TmdbSearchHit
import tv.lumen.browse.data.withoutDocumentaries

internal suspend fun SourceCatalogClient.pagedRowItems(
    page: Int,
    rowId: String,
    destination: Destination,
): List<CatalogItem> {
    // Pages start at 1; zero or negative pages return an empty list before any dates are computed
    // or requests made.
    if (page <= 0) return emptyList()
    // The yyyy-MM-dd strings built here are placed directly into the discover query parameters
    // below.
    val iso = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    // Calendar.add carries into month and year, so daysAgo(365) can land in the previous calendar
    // year.
    fun daysAgo(days: Int): String {
        val calendar = Calendar.getInstance()
        calendar.add(Calendar.DAY_OF_YEAR, -days)
        return iso.format(calendar.time)
    }
    val today = Calendar.getInstance()
    val todayText = iso.format(today.time)
    // This is the current calendar year minus one, passed on as minRecentYear.
    val previousYear = today.get(Calendar.YEAR) - 1
    val newReleasesMovieFrom = daysAgo(180)
    val newReleasesTvFrom = daysAgo(120)
    val latestFrom = daysAgo(365)
    // Several ids alias one source, such as "popular-1" and "popular-movies"; in the short forms,
    // -1 means movies and -2 means series. coroutineScope returns only after any child coroutines
    // the helpers start have finished.
    val hits: List<TmdbSearchHit> = when (rowId) {
        "home-popular", "popular-home" -> coroutineScope { homePopularHits(page) }
        "home-trending", "trending-home" -> coroutineScope { homeTrendingHits(page) }
        "home-top-rated", "rated-home" -> coroutineScope { homeTopRatedHits(page) }
        "home-blockbusters" -> coroutineScope { homeBlockbustersHits(page) }
        "home-acclaimed" -> coroutineScope { homeAcclaimedHits(page) }
        "home-hidden-gems" -> coroutineScope { homeHiddenGemsHits(page) }
        "home-new-releases", "new-releases-home" -> coroutineScope {
            homeNewReleasesHits(
                newReleasesMovieFrom = newReleasesMovieFrom,
                newReleasesTvFrom = newReleasesTvFrom,
                page = page,
                previousYear = previousYear,
                todayText = todayText,
            )
        }
        "home-latest", "latest-home" -> coroutineScope {
            homeLatestHits(
                latestFrom = latestFrom,
                todayText = todayText,
                page = page,
                previousYear = previousYear,
            )
        }
        "popular-movies", "popular-1" -> tmdb.fetchPagedHits("movie/popular", page, defaultTv = false)
        "popular-series", "popular-2" -> tmdb.fetchPagedHits("tv/popular", page, defaultTv = true)
        "trending-movies", "trending-1" -> tmdb.fetchPagedHits("trending/movie/week", page, defaultTv = false)
        "trending-series", "trending-2" -> tmdb.fetchPagedHits("trending/tv/week", page, defaultTv = true)
        "rated-1", "top-rated-movies", "rated-movies" -> tmdb.fetchPagedHits("movie/top_rated", page, defaultTv = false)
        "rated-2", "top-rated-series", "rated-series" -> tmdb.fetchPagedHits("tv/top_rated", page, defaultTv = true)
        "blockbusters-1", "blockbusters-movies" -> {
            tmdb.fetchPagedHits(
                "discover/movie?sort_by=revenue.desc&vote_count.gte=800",
                page,
                defaultTv = false
            )
        }
        "acclaimed-1", "acclaimed-movies" -> {
            tmdb.fetchPagedHits(
                "discover/movie?sort_by=vote_average.desc&vote_count.gte=1800&vote_average.gte=7.4",
                page,
                defaultTv = false
            )
        }
        "gems-1", "gems-movies" -> {
            // The vote-count range of 150 to 1600 keeps well-rated titles with modest vote totals,
            // while the acclaimed movie row needs at least 1800 votes.
            tmdb.fetchPagedHits(
                "discover/movie?sort_by=vote_average.desc&vote_count.gte=150&vote_count.lte=1600&vote_average.gte=7.2",
                page,
                defaultTv = false
            )
        }
        "airing-2", "airing-series" -> tmdb.fetchPagedHits("tv/on_the_air", page, defaultTv = true)
        "binge-2", "binge-series" -> {
            tmdb.fetchPagedHits(
                "discover/tv?sort_by=vote_count.desc&vote_average.gte=7.4",
                page,
                defaultTv = true
            )
        }
        "acclaimed-2", "acclaimed-series" -> {
            tmdb.fetchPagedHits(
                "discover/tv?sort_by=vote_average.desc&vote_count.gte=500&vote_average.gte=7.7",
                page,
                defaultTv = true,
            )
        }
        "gems-2", "gems-series" -> {
            tmdb.fetchPagedHits(
                "discover/tv?sort_by=vote_average.desc&vote_count.gte=80&vote_count.lte=600&vote_average.gte=7.4",
                page,
                defaultTv = true,
            )
        }
        "new-releases", "new-releases-1", "new-releases-movies" -> {
            // Movies are windowed from 180 days ago up to today and need at least 5 votes.
            tmdb.fetchPagedHits(
                "discover/movie?sort_by=popularity.desc&primary_release_date.gte=$newReleasesMovieFrom&primary_release_date.lte=$todayText&vote_count.gte=5",
                page,
                defaultTv = false,
                minRecentYear = previousYear,
            )
        }
        "new-releases-2", "new-releases-series" -> {
            // Series use a shorter 120-day window on first air date and need only 3 votes.
            tmdb.fetchPagedHits(
                "discover/tv?sort_by=popularity.desc&first_air_date.gte=$newReleasesTvFrom&first_air_date.lte=$todayText&vote_count.gte=3",
                page,
                defaultTv = true,
                minRecentYear = previousYear,
            )
        }
        "latest-movies", "latest-1" -> coroutineScope {
            latestMoviesHits(
                latestFrom = latestFrom,
                todayText = todayText,
                page = page,
                previousYear = previousYear,
            )
        }
        "latest-series", "latest-2" -> coroutineScope {
            latestSeriesHits(
                latestFrom = latestFrom,
                todayText = todayText,
                page = page,
                previousYear = previousYear,
            )
        }
        else -> {
            // For "genre-comedy-series", rawGenre is "comedy-series", genreSeries is true and the
            // query becomes "comedy". Both flags can be true together, for example with a -movies
            // suffix while the destination is TvSeries.
            if (rowId.startsWith("genre-")) {
                val rawGenre = rowId.removePrefix("genre-")
                val genreMovies = rawGenre.endsWith("-movies") || destination == Destination.Movies
                val genreSeries = rawGenre.endsWith("-series") || destination == Destination.TvSeries
                val genreQuery = rawGenre
                    .removeSuffix("-movies")
                    .removeSuffix("-series")
                    .trim()
                // This returns straight away, so genre rows skip filterAllowedHits, the mapping
                // and the documentary removal below.
                return pagedGenreItems(
                    page = page,
                    genreName = genreQuery,
                    tvOnly = genreSeries,
                    moviesOnly = genreMovies,
                )
            }
            // Unknown row ids produce no hits, so the function returns an empty list.
            emptyList()
        }
    }
    // Filtering happens on raw hits, before they are converted to catalog items.
    val allowed = filterAllowedHits(hits)
    val items = allowed
        .map { hit -> toSearchCatalogItem(hit, onSpark = true) }
        .withoutDocumentaries()
    // Only the exact "new-releases" id gets this extra recency filter; its aliases
    // "new-releases-1" and "new-releases-movies" do not.
    return if (rowId == "new-releases") items.onlyRecentReleases() else items
}
