// Stands in for the anime hosts: graphql.anilist.co, arm.haglund.dev, api.jikan.moe and the stream providers
// the anime engine reaches (kaa.lt with hls.krussdomi.com, reanime.to, senshi.live, epeng.animeapps.top,
// anidb.app, anineko.to, anikototv.to with mapper.nekostream.site). Answers are computed from stubs/data/anime.json and the series of
// stubs/data/catalog.json it names (StandInData); every stream is an HLS master with 1080/720/480 variants.
// ReAnime's embeds also name a storyboard: a WebVTT of sprite cells (#xywh) over one placeholder sprite sheet.
package tv.lumen.browse.standin

import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object AnimeHosts {
    /** One AniList entry: a season of a catalog series. */
    class Entry(
        val anilist: Int, val mal: Int, val tmdb: Int, val season: Int, val title: String, val year: Int,
        val episodes: Int, val seconds: Int, val airing: Boolean, val dub: Boolean, val on: Set<String>,
    ) {
        val audios get() = if (dub) listOf("sub", "dub") else listOf("sub")
        val slug get() = title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
        fun has(ep: Int) = ep in 1..episodes
        fun titleJson(): JSONObject = JSONObject().put("romaji", title).put("english", title)
    }

    val entries: List<Entry> by lazy {
        val anime = JSONObject(File(System.getProperty("standin.data", "stubs/data"), "anime.json").readText()).getJSONArray("anime")
        (0 until anime.length()).flatMap { i ->
            val a = anime.getJSONObject(i)
            val show = StandInData.find(a.getInt("tmdb"), isTv = true)!!
            val on = a.getJSONArray("on").let { arr -> (0 until arr.length()).map { arr.getString(it) }.toSet() }
            show.seasons.mapIndexed { s, eps ->
                Entry(
                    a.getJSONArray("anilist").getInt(s), a.getJSONArray("mal").getInt(s), show.id, s + 1,
                    if (s == 0) show.title else "${show.title} Season ${s + 1}",
                    eps.first().airDate.year, eps.size, show.runtime * 60, eps.last().airDate.isAfter(StandInData.today), a.getBoolean("dub"), on,
                )
            }
        }
    }

    val hosts: Map<String, StandInHost> = mapOf(
        "graphql.anilist.co" to ::anilist,
        "arm.haglund.dev" to ::arm,
        "api.jikan.moe" to ::jikan,
        "kaa.lt" to ::kaa,
        "hls.krussdomi.com" to ::krussdomi,
        "reanime.to" to ::reanime,
        "senshi.live" to ::senshi,
        "epeng.animeapps.top" to ::anibd,
        "anidb.app" to ::anidbapp,
        "anineko.to" to ::anineko,
        "anikototv.to" to ::anikoto,
        "mapper.nekostream.site" to ::nekoMapper,
    )

    private fun byAnilist(id: Int?) = entries.firstOrNull { it.anilist == id }
    private fun byMal(id: Int?) = entries.firstOrNull { it.mal == id }
    private fun carried(provider: String) = entries.filter { provider in it.on }
    private fun norm(s: String) = s.lowercase().replace(Regex("[^a-z0-9]"), "")

    /** Entries whose title holds the query or is held by it, letters and digits only. */
    private fun search(query: String, pool: List<Entry> = entries): List<Entry> {
        val q = norm(query)
        if (q.length < 3) return emptyList()
        return pool.filter { norm(it.title).contains(q) || q.contains(norm(it.title)) }
    }

    private fun ok(json: Any) = StandInResponse.json(json)
    private fun html(text: String) = StandInResponse(200, text.toByteArray(), "text/html; charset=utf-8")
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    private fun seg(req: StandInRequest) = req.path.split('/').filter { it.isNotEmpty() }

    // ── Metadata ─────────────────────────────────────────────────────────────────

    private fun anilist(req: StandInRequest): StandInResponse {
        val body = JSONObject(String(req.body))
        val query = body.optString("query")
        val vars = body.optJSONObject("variables") ?: JSONObject()
        // The query text is not parsed: any query containing "Page" is answered as a search and
        // any other as a Media lookup by the id variable, with a fixed set of fields, whereas
        // AniList's GraphQL endpoint returns exactly the fields a query selects.
        if ("Page" in query) {
            // A search of fewer than three letters or digits finds nothing here, unlike AniList,
            // which also matches short search strings.
            val media = search(vars.optString("search")).map {
                JSONObject().put("id", it.anilist).put("seasonYear", it.year).put("title", it.titleJson())
            }
            return ok(JSONObject().put("data", JSONObject().put("Page", JSONObject().put("media", JSONArray(media)))))
        }
        val e = byAnilist(vars.optInt("id"))
            ?: return StandInResponse.json(JSONObject().put("data", JSONObject().put("Media", JSONObject.NULL))
                .put("errors", JSONArray().put(JSONObject().put("message", "Not Found.").put("status", 404))), 404)
        // Every entry is reported as format TV with status RELEASING or FINISHED and no synonyms,
        // whereas AniList also reports other formats, statuses such as NOT_YET_RELEASED, and an
        // entry's synonyms.
        val media = JSONObject().put("id", e.anilist).put("title", e.titleJson())
            .put("status", if (e.airing) "RELEASING" else "FINISHED").put("format", "TV")
            .put("episodes", e.episodes).put("seasonYear", e.year).put("synonyms", JSONArray())
        if ("relations" in query) {
            // Edges here are only the other seasons of the same catalog series, each marked
            // PREQUEL or SEQUEL by season order, whereas AniList's relations also carry kinds such
            // as ADAPTATION or SIDE_STORY and manga nodes.
            val edges = entries.filter { it.tmdb == e.tmdb && it !== e }.map { s ->
                JSONObject().put("relationType", if (s.season < e.season) "PREQUEL" else "SEQUEL")
                    .put("node", JSONObject().put("id", s.anilist).put("type", "ANIME").put("format", "TV").put("title", s.titleJson()))
            }
            media.put("relations", JSONObject().put("edges", JSONArray(edges)))
        }
        return ok(JSONObject().put("data", JSONObject().put("Media", media)))
    }

    private fun armRow(e: Entry) = JSONObject().put("anilist", e.anilist).put("myanimelist", e.mal)
        .put("themoviedb", e.tmdb).put("themoviedb-season", e.season).put("media", "TV")

    private fun arm(req: StandInRequest): StandInResponse = when (req.path) {
        "/api/v2/ids" -> {
            val id = req.query["id"]?.toIntOrNull()
            val e = if (req.query["source"] == "myanimelist") byMal(id) else byAnilist(id)
            e?.let { ok(armRow(it)) } ?: StandInResponse.notFound()
        }
        "/api/v2/themoviedb" -> ok(JSONArray(entries.filter { it.tmdb == req.query["id"]?.toIntOrNull() }.map(::armRow)))
        else -> StandInResponse.notFound()
    }

    private fun jikan(req: StandInRequest): StandInResponse {
        val s = seg(req)
        val e = (if (s.size == 3 && s[1] == "anime") byMal(s[2].toIntOrNull()) else null) ?: return StandInResponse.notFound()
        return ok(JSONObject().put("data", JSONObject().put("mal_id", e.mal).put("title", e.title)
            .put("title_english", e.title).put("titles", JSONArray().put(JSONObject().put("type", "Default").put("title", e.title)))
            .put("status", if (e.airing) "Currently Airing" else "Finished Airing").put("type", "TV")
            .put("episodes", e.episodes).put("year", e.year)))
    }

    // ── HLS, subtitles ───────────────────────────────────────────────────────────

    private val HEIGHTS = listOf(1080 to 1920, 720 to 1280, 480 to 854)

    /** Serves `<dir>/master.m3u8`, `<dir>/v<height>.m3u8` and `<dir>/seg.ts` when [valid]. */
    private fun hls(req: StandInRequest, valid: Boolean, seconds: Int): StandInResponse {
        val name = req.path.substringAfterLast('/')
        if (!valid) return StandInResponse.notFound()
        val mpegurl = "application/vnd.apple.mpegurl"
        return when {
            name == "master.m3u8" -> StandInResponse(200, buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n")
                HEIGHTS.forEach { (h, w) -> append("#EXT-X-STREAM-INF:BANDWIDTH=${h * 2800},RESOLUTION=${w}x$h,CODECS=\"mp4a.40.2\"\nv$h.m3u8\n") }
            }.toByteArray(), mpegurl)
            // The episode's runtime in segments of at most 600 s, all the same tiny segment.
            HEIGHTS.any { "v${it.first}.m3u8" == name } -> StandInResponse(200, buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:600\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                var left = seconds
                while (left > 0) { append("#EXTINF:${minOf(600, left)}.0,\nseg.ts\n"); left -= 600 }
                append("#EXT-X-ENDLIST\n")
            }.toByteArray(), mpegurl)
            name == "seg.ts" -> StandInResponse(200, ProviderHosts.segment, "video/mp2t")
            else -> StandInResponse.notFound()
        }
    }

    private fun vtt(e: Entry, ep: Int) = StandInResponse(200,
        "WEBVTT\n\n00:00:00.000 --> 00:00:02.000\n${e.title} - Episode $ep\n".toByteArray(), "text/vtt")

    /** Storyboard cadence and cell size: one 160x90 cell of a 10-column sprite per 10 s of the episode. */
    private const val THUMB_MS = 10_000
    private const val THUMB_COLS = 10

    /** `thumbs.vtt`: WebVTT cues naming cells of `sprite.png` by `#xywh=`; `sprite.png`: the sheet they crop. */
    private fun storyboard(e: Entry, name: String): StandInResponse {
        val cells = (e.seconds * 1000 + THUMB_MS - 1) / THUMB_MS
        fun clock(ms: Int) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)
        return when (name) {
            "thumbs.vtt" -> StandInResponse(200, buildString {
                append("WEBVTT\n")
                for (i in 0 until cells) {
                    append("\n${clock(i * THUMB_MS)} --> ${clock(minOf((i + 1) * THUMB_MS, e.seconds * 1000))}\n")
                    append("sprite.png#xywh=${i % THUMB_COLS * 160},${i / THUMB_COLS * 90},160,90\n")
                }
            }.toByteArray(), "text/vtt")
            "sprite.png" -> StandInResponse(200, ImageHost.png(THUMB_COLS * 160, (cells + THUMB_COLS - 1) / THUMB_COLS * 90, 0x40, 0x60, 0x80), "image/png")
            else -> StandInResponse.notFound()
        }
    }

    /** `/hls/<anilist>/<ep>/<audio>/...`, `/subs/<anilist>/<ep>/en.vtt` or `/thumbs/<anilist>/<ep>/...` for an entry the provider carries. */
    private fun media(req: StandInRequest, provider: String): StandInResponse? {
        val s = seg(req)
        if (s.size < 4 || (s[0] != "hls" && s[0] != "subs" && s[0] != "thumbs")) return null
        val e = byAnilist(s[1].toIntOrNull())?.takeIf { provider in it.on } ?: return StandInResponse.notFound()
        val ep = s[2].toIntOrNull() ?: 0
        if (s[0] == "subs") return if (e.has(ep)) vtt(e, ep) else StandInResponse.notFound()
        if (s[0] == "thumbs") return if (e.has(ep)) storyboard(e, s[3]) else StandInResponse.notFound()
        return hls(req, e.has(ep) && s[3] in e.audios, e.seconds)
    }

    private fun hlsUrl(host: String, e: Entry, ep: Int, audio: String, extra: String = "") =
        "https://$host/hls/${e.anilist}/$ep/$audio/${extra}master.m3u8"

    // ── Providers ────────────────────────────────────────────────────────────────

    private fun kaaSlug(e: Entry) = "${e.slug}-${Integer.toHexString(e.anilist)}"

    private fun kaa(req: StandInRequest): StandInResponse {
        if (req.path == "/api/fsearch") {
            val results = search(JSONObject(String(req.body)).optString("query"), carried("kaa")).map { e ->
                JSONObject().put("slug", kaaSlug(e)).put("title", e.title).put("title_en", e.title).put("year", e.year)
                    .put("type", "tv").put("locales", JSONArray(listOf("ja-JP") + if (e.dub) listOf("en-US") else emptyList()))
            }
            return ok(JSONObject().put("result", JSONArray(results)))
        }
        val s = seg(req)
        if (s.size < 3 || s[0] != "api" || s[1] != "show") return StandInResponse.notFound()
        val e = carried("kaa").firstOrNull { kaaSlug(it) == s[2] } ?: return StandInResponse.notFound()
        return when {
            s.size == 3 -> ok(JSONObject().put("type", "tv").put("title", e.title)
                .put("locales", JSONArray(listOf("ja-JP") + if (e.dub) listOf("en-US") else emptyList())))
            s.size == 4 && s[3] == "episodes" -> ok(JSONObject()
                .put("pages", JSONArray().put(JSONObject().put("eps", JSONArray((1..e.episodes).toList()))))
                .put("result", JSONArray((1..e.episodes).map { JSONObject().put("episode_number", it).put("slug", "e${e.anilist}x$it") })))
            s.size == 5 && s[3] == "episode" -> {
                val ep = Regex("ep-(\\d+)-e${e.anilist}x(\\d+)").matchEntire(s[4])?.groupValues?.get(1)?.toIntOrNull()
                if (ep == null || !e.has(ep)) return StandInResponse.notFound()
                ok(JSONObject().put("servers", JSONArray().put(JSONObject().put("name", "VidStreaming")
                    .put("src", "https://krussdomi.com/vidstreaming/player.php?id=${e.anilist}-$ep"))))
            }
            else -> StandInResponse.notFound()
        }
    }

    /** `/manifest/<anilist>-<ep>/...`: KAA's streams (both audio locales ride in one manifest). */
    private fun krussdomi(req: StandInRequest): StandInResponse {
        val s = seg(req)
        val key = Regex("(\\d+)-(\\d+)").matchEntire(s.getOrNull(1).orEmpty())?.groupValues
        val e = byAnilist(key?.get(1)?.toIntOrNull())?.takeIf { "kaa" in it.on }
        return hls(req, s.firstOrNull() == "manifest" && e != null && e.has(key!![2].toInt()), e?.seconds ?: 0)
    }

    private fun reanimeId(e: Entry) = "ra-${e.anilist}"

    private fun reanimeServers(e: Entry, ep: Int) = JSONArray(e.audios.flatMap { type ->
        listOf("HD-1", "HD-2").map { name ->
            JSONObject().put("\$id", "${e.anilist}-$ep-$type-$name").put("serverName", name).put("dataType", type)
                .put("dataLink", "https://reanime.to/embed/${reanimeId(e)}/$ep/$type/$name")
        }
    })

    private fun reanime(req: StandInRequest): StandInResponse {
        media(req, "reanime")?.let { return it }
        val s = seg(req)
        val pool = carried("reanime")
        val item = { e: Entry ->
            JSONObject().put("anime_id", reanimeId(e)).put("title", e.titleJson()).put("episodes", e.episodes)
                .put("subbed", e.episodes).put("dubbed", if (e.dub) e.episodes else 0)
                .put("cover_image", JSONObject().put("large", "https://s4.anilist.co/file/anilistcdn/media/anime/cover/large/bx${e.anilist}-cover.jpg"))
        }
        val byId = { id: String? -> pool.firstOrNull { reanimeId(it) == id } }
        return when {
            req.path == "/api/v1/search" -> ok(JSONObject().put("results", JSONArray(search(req.query["q"].orEmpty(), pool).take(10).map(item))))
            s.size == 4 && s[1] == "v1" && s[2] == "anime" ->
                byId(s[3])?.let { ok(item(it).put("anilist_id", it.anilist).put("mal_id", it.mal)) } ?: StandInResponse.notFound()
            s.size == 4 && s[1] == "watch" -> {
                val e = byId(s[2])?.takeIf { it.has(s[3].toIntOrNull() ?: 0) } ?: return StandInResponse.notFound()
                ok(JSONObject().put("episode_links", reanimeServers(e, s[3].toInt())).put("intro_start", 0).put("intro_end", 85))
            }
            s.size == 4 && s[1] == "flix" -> {
                val e = pool.firstOrNull { it.anilist == s[2].toIntOrNull() }?.takeIf { it.has(s[3].toIntOrNull() ?: 0) }
                    ?: return ok(JSONObject().put("success", false))
                ok(JSONObject().put("success", true).put("servers", reanimeServers(e, s[3].toInt())))
            }
            s.size == 5 && s[0] == "embed" -> {
                // Embeds answer only with the site's Referer.
                if (req.headers["referer"]?.startsWith("https://reanime.to/") != true) return StandInResponse(403, ByteArray(0), "text/plain")
                val e = byId(s[1]) ?: return StandInResponse.notFound()
                val ep = s[2].toIntOrNull() ?: 0
                if (!e.has(ep) || s[3] !in e.audios) return StandInResponse.notFound()
                val data = JSONObject().put("url", hlsUrl("reanime.to", e, ep, s[3], "${s[4]}/"))
                    .put("subtitles", JSONArray().put(JSONObject().put("url", "https://reanime.to/subs/${e.anilist}/$ep/en.vtt").put("srclang", "en").put("label", "English")))
                    .put("title", "${e.title} - Episode $ep").put("intro", JSONObject().put("start", 0).put("end", 85))
                    .put("thumbnails_vtt", "https://reanime.to/thumbs/${e.anilist}/$ep/thumbs.vtt")
                html("<html><body><div id=\"player\"></div><script type=\"application/json\">$data</script></body></html>")
            }
            else -> StandInResponse.notFound()
        }
    }

    private fun senshi(req: StandInRequest): StandInResponse {
        media(req, "senshi")?.let { return it }
        val s = seg(req)
        val e = byMal(s.getOrNull(1)?.toIntOrNull())?.takeIf { "senshi" in it.on } ?: return StandInResponse.notFound()
        return when {
            s.size == 2 && s[0] == "episodes" -> ok(JSONArray((1..e.episodes).map {
                JSONObject().put("ep_id", it).put("intro_start", 0).put("intro_end", 85)
            }))
            s.size == 3 && s[0] == "episode-embeds" -> {
                val ep = s[2].toIntOrNull() ?: 0
                if (!e.has(ep)) return ok(JSONArray())
                ok(JSONArray(e.audios.map { JSONObject().put("status", it).put("url", hlsUrl("senshi.live", e, ep, it)) }))
            }
            else -> StandInResponse.notFound()
        }
    }

    private fun anibd(req: StandInRequest): StandInResponse {
        media(req, "anibd")?.let { return it }
        val s = seg(req)
        val base = "https://epeng.animeapps.top"
        return when {
            req.path == "/api2.php" -> {
                val e = byAnilist(req.query["epid"]?.toIntOrNull())?.takeIf { "anibd" in it.on } ?: return ok(JSONArray())
                ok(JSONArray(e.audios.map { type ->
                    JSONObject().put("server_name", "AniBD ${type.replaceFirstChar { it.uppercase() }}").put("server_data",
                        JSONArray((1..e.episodes).map { JSONObject().put("name", "$it").put("slug", "$it").put("link", "$base/ep/${e.anilist}/$type/$it") }))
                }))
            }
            req.path == "/apilink.php" -> {
                val link = Regex("/ep/(\\d+/\\w+/\\d+)$").find(req.query["data"].orEmpty()) ?: return ok(JSONArray())
                ok(JSONArray().put(JSONObject().put("server", "AniBD").put("link", "$base/player/${link.groupValues[1]}")))
            }
            s.size == 4 && s[0] == "player" -> {
                val e = byAnilist(s[1].toIntOrNull())?.takeIf { "anibd" in it.on } ?: return StandInResponse.notFound()
                val ep = s[3].toIntOrNull() ?: 0
                if (!e.has(ep) || s[2] !in e.audios) return StandInResponse.notFound()
                html("<script>var player = { videoUrl: \"/hls/${e.anilist}/$ep/${s[2]}/master.m3u8\" };</script>")
            }
            else -> StandInResponse.notFound()
        }
    }

    private fun anidbSlug(e: Entry) = "${e.slug}-${e.anilist}"

    private fun anidbapp(req: StandInRequest): StandInResponse {
        media(req, "anidbapp")?.let { return it }
        val s = seg(req)
        val pool = carried("anidbapp")
        val codes = mapOf("sub" to ("jpn" to "Japanese"), "dub" to ("eng" to "English"))
        return when {
            req.path == "/search/suggestions" -> html(search(req.query["q"].orEmpty(), pool).joinToString("") {
                "<a data-search-item href=\"/anime/${anidbSlug(it)}\"><p class=\"text-sm font-medium\">${it.title}</p></a>"
            })
            s.size == 2 && s[0] == "anime" -> {
                val e = pool.firstOrNull { anidbSlug(it) == s[1] } ?: return StandInResponse.notFound()
                html("<h1>${e.title}</h1><a href=\"https://anilist.co/anime/${e.anilist}\">AniList</a>" +
                    "<a href=\"https://myanimelist.net/anime/${e.mal}\">MAL</a>")
            }
            s.size == 5 && s[2] == "anime" && s[4] == "episodes" -> {
                val e = pool.firstOrNull { it.anilist == s[3].toIntOrNull() } ?: return StandInResponse.notFound()
                ok(JSONObject().put("episodes", JSONArray((1..e.episodes).map { JSONObject().put("id", e.anilist * 100 + it).put("number", it) })))
            }
            s.size == 5 && s[2] == "episode" && s[4] == "languages" -> {
                val id = s[3].toIntOrNull() ?: 0
                val e = pool.firstOrNull { it.anilist == id / 100 }?.takeIf { it.has(id % 100) } ?: return StandInResponse.notFound()
                ok(JSONObject().put("languages", JSONArray(e.audios.map { a ->
                    val (code, name) = codes.getValue(a)
                    JSONObject().put("code", code).put("name", name).put("embed_url", "https://anidb.app/embed/$id/$a")
                })))
            }
            s.size == 3 && s[0] == "embed" -> {
                val id = s[1].toIntOrNull() ?: 0
                val e = pool.firstOrNull { it.anilist == id / 100 }?.takeIf { it.has(id % 100) && s[2] in it.audios }
                    ?: return StandInResponse.notFound()
                html("<script>jwplayer('v').setup({ file: \"${hlsUrl("anidb.app", e, id % 100, s[2])}\" });</script>")
            }
            else -> StandInResponse.notFound()
        }
    }

    private fun anineko(req: StandInRequest): StandInResponse {
        media(req, "anineko")?.let { return it }
        val s = seg(req)
        val pool = carried("anineko")
        val bySlug = { slug: String? -> pool.firstOrNull { it.slug == slug } }
        return when {
            req.path == "/browser" -> html(search(req.query["keyword"].orEmpty(), pool).joinToString("") {
                "<a class=\"nv-anime-thumb\" href=\"/watch/${it.slug}\"><h3>${it.title}</h3></a>"
            })
            s.size == 2 && s[0] == "watch" -> {
                val e = bySlug(s[1]) ?: return StandInResponse.notFound()
                html((1..e.episodes).joinToString("") {
                    "<article class=\"nv-info-episode-item\"><a class=\"nv-info-episode-main\" href=\"/watch/${e.slug}/ep-$it\">$it</a></article>"
                })
            }
            s.size == 3 && s[0] == "watch" -> {
                val e = bySlug(s[1]) ?: return StandInResponse.notFound()
                val ep = s[2].removePrefix("ep-").toIntOrNull() ?: 0
                if (!e.has(ep)) return StandInResponse.notFound()
                html(e.audios.joinToString("") {
                    "<div class=\"nv-server-grid\" data-id=\"$it\"><button data-video=\"https://anineko.to/embed/${e.slug}/$ep/$it\">Neko</button></div>"
                })
            }
            s.size == 4 && s[0] == "embed" -> {
                val e = bySlug(s[1]) ?: return StandInResponse.notFound()
                val ep = s[2].toIntOrNull() ?: 0
                if (!e.has(ep) || s[3] !in e.audios) return StandInResponse.notFound()
                html("<script>const src = \"${hlsUrl("anineko.to", e, ep, s[3])}\";</script>")
            }
            else -> StandInResponse.notFound()
        }
    }

    /** AniKoto's episode timestamps: a fixed epoch plus the episode number. */
    private const val EPOCH = 1_700_000_000L

    /** `/api/mal/<mal>/<slug>/<timestamp>`: one more AniKoto server per audio, keyed by its name. */
    private fun nekoMapper(req: StandInRequest): StandInResponse {
        val s = seg(req)
        val e = byMal(s.getOrNull(2)?.toIntOrNull())?.takeIf { "anikoto" in it.on && s.size == 5 && s[3] == it.slug }
        val ep = (s.getOrNull(4)?.toLongOrNull()?.minus(EPOCH))?.toInt() ?: 0
        if (e == null || !e.has(ep)) return StandInResponse.notFound()
        val server = JSONObject()
        e.audios.forEach { server.put(it, JSONObject().put("url", "https://anikototv.to/embed/${e.anilist}-$ep-$it")) }
        return ok(JSONObject().put("status", 200).put("Neko Mirror", server))
    }

    private fun anikoto(req: StandInRequest): StandInResponse {
        media(req, "anikoto")?.let { return it }
        val s = seg(req)
        val pool = carried("anikoto")
        val base = "https://anikototv.to"
        // Episode keys read "<anilist>-<ep>", link ids "<anilist>-<ep>-<audio>".
        val link = { key: String? ->
            Regex("(\\d+)-(\\d+)-(sub|dub)").matchEntire(key.orEmpty())?.groupValues?.let { g ->
                pool.firstOrNull { it.anilist == g[1].toInt() }?.takeIf { it.has(g[2].toInt()) && g[3] in it.audios }?.let { Triple(it, g[2].toInt(), g[3]) }
            }
        }
        return when {
            req.path == "/filter" -> html(search(req.query["keyword"].orEmpty(), pool).joinToString("") {
                "<a class=\"name d-title\" href=\"$base/watch/${it.slug}\" data-jp=\"${it.title}\">${it.title}</a>"
            })
            s.size == 2 && s[0] == "watch" ->
                pool.firstOrNull { it.slug == s[1] }?.let { html("<div id=\"watch-main\" data-id=\"${it.anilist}\"></div>") } ?: StandInResponse.notFound()
            s.size == 4 && s[1] == "episode" && s[2] == "list" -> {
                val e = pool.firstOrNull { it.anilist == s[3].toIntOrNull() } ?: return StandInResponse.notFound()
                ok(JSONObject().put("result", (1..e.episodes).joinToString("") {
                    "<a data-id=\"${e.anilist * 100 + it}\" data-num=\"$it\" data-ids=\"${e.anilist}-$it\" data-mal=\"${e.mal}\" data-slug=\"${e.slug}\" data-timestamp=\"${EPOCH + it}\">$it</a>"
                }))
            }
            req.path == "/ajax/server/list" -> {
                val g = Regex("(\\d+)-(\\d+)").matchEntire(req.query["servers"].orEmpty())?.groupValues ?: return StandInResponse.notFound()
                val e = pool.firstOrNull { it.anilist == g[1].toInt() } ?: return StandInResponse.notFound()
                ok(JSONObject().put("result", e.audios.joinToString("") {
                    "<div class=\"type\" data-type=\"$it\"><ul><li data-link-id=\"${g[1]}-${g[2]}-$it\">Koto HD</li></ul></div>"
                }))
            }
            req.path == "/ajax/server" -> link(req.query["get"])?.let {
                ok(JSONObject().put("result", JSONObject().put("url", "$base/embed/${req.query["get"]}")
                    .put("skip_data", JSONObject().put("intro", JSONArray(listOf(0, 85))))))
            } ?: StandInResponse.notFound()
            s.size == 2 && s[0] == "embed" ->
                link(s[1])?.let { html("<div id=\"player\" data-id=\"${s[1]}\"></div>") } ?: StandInResponse.notFound()
            req.path == "/stream/getSources" -> link(req.query["id"])?.let { (e, ep, audio) ->
                ok(JSONObject().put("sources", JSONObject().put("file", hlsUrl("anikototv.to", e, ep, audio)))
                    .put("tracks", JSONArray().put(JSONObject().put("file", "$base/subs/${e.anilist}/$ep/en.vtt").put("label", "English").put("default", true))))
            } ?: StandInResponse.notFound()
            else -> StandInResponse.notFound()
        }
    }
}
