// Stands in for the stream and subtitle providers the player resolves from: vidspark.to, vixsrc.to,
// streamdata.vaplayer.ru (MoviesAPI), enc-dec.app + api.wing.st (Cineby), h5-api.aoneroom.com + movieboxhd.net
// (MovieBox), vidrock.net, vidup.to, rest.opensubtitles.org and subs5.strem.io. Each answers in the shape its
// client reads, for the titles of StandInData; every host also serves /hls/ (master and media playlists whose
// EXTINF total is the title's runtime, and one tiny MPEG-TS segment of silent AAC) and /sub/ (WebVTT).
// A provider lacks a title when (tmdb id + its salt) % 5 == 0, so some providers fail for each title.
package tv.lumen.browse.standin

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

object ProviderHosts {
    private val salts = mapOf("vidspark" to 0, "moviesapi" to 1, "cineby" to 2, "vidrock" to 3, "vixsrc" to 4, "moviebox" to 0, "vidup" to 2)

    /** The title and its runtime for (tmdb, season, episode) at [provider], or null when the provider lacks it. */
    class Hit(val title: StandInData.Title, val season: Int, val episode: Int) {
        val key get() = "${if (title.isTv) "t" else "m"}${title.id}-$season-$episode"
        val seconds get() = title.runtime * 60
    }

    fun hit(provider: String, tmdb: Int?, season: Int = 0, episode: Int = 0): Hit? {
        val tv = season > 0 && episode > 0
        val t = StandInData.find(tmdb ?: return null, tv) ?: return null
        if ((t.id + (salts[provider] ?: 0)) % 5 == 0) return null
        if (tv && t.seasons.getOrNull(season - 1)?.getOrNull(episode - 1) == null) return null
        return Hit(t, if (tv) season else 0, if (tv) episode else 0)
    }

    val hosts: Map<String, StandInHost> = mapOf(
        "vidspark.to" to media(::vidspark),
        "vixsrc.to" to media(::vixsrc),
        "streamdata.vaplayer.ru" to media(::moviesApi),
        "enc-dec.app" to ::encDec,
        "api.wing.st" to media(::wing),
        "h5-api.aoneroom.com" to ::movieBox,
        "movieboxhd.net" to media { StandInResponse.notFound() },
        "vidrock.net" to media(::vidrock),
        "vidup.to" to media(::vidup),
        "rest.opensubtitles.org" to ::openSubtitles,
        "subs5.strem.io" to ::strem,
    )

    // ---- providers ----

    private fun vidspark(req: StandInRequest): StandInResponse {
        val p = req.path.removePrefix("/api/vidora/v1/").split('/')
        if (req.headers["x-player-key"].isNullOrBlank()) return StandInResponse(403, "{}".toByteArray())
        val h = hit("vidspark", p.getOrNull(1)?.toIntOrNull(), p.getOrNull(2)?.toIntOrNull() ?: 0, p.getOrNull(3)?.toIntOrNull() ?: 0)
            ?: return StandInResponse.json(JSONObject().put("result", false))
        val tracks = JSONArray(listOf("en" to "English", "es" to "Spanish").map { (c, n) -> JSONObject().put("file", sub("vidspark.to", h, c)).put("label", n) })
        return StandInResponse.json(JSONObject().put("result", true).put("sources", JSONArray()
            .put(JSONObject().put("source", "Hindi").put("url", "https://vidspark.to/hls/${h.key}/hi/master.m3u8"))
            .put(JSONObject().put("source", "Alpha").put("url", "https://vidspark.to/hls/${h.key}/en/master.m3u8").put("tracks", tracks))))
    }

    private fun moviesApi(req: StandInRequest): StandInResponse {
        val q = req.query
        val h = hit("moviesapi", q["tmdb"]?.toIntOrNull(), q["season"]?.toIntOrNull() ?: 0, q["episode"]?.toIntOrNull() ?: 0)
            ?: return StandInResponse.json(JSONObject().put("status_code", "404"))
        return StandInResponse.json(JSONObject().put("status_code", "200").put("data", JSONObject()
            .put("file_name", "${h.title.title.replace(' ', '.')}.1080p.WEB")
            .put("stream_urls", JSONArray().put("https://streamdata.vaplayer.ru/hls/${h.key}/en/master.m3u8"))))
    }

    private fun vidrock(req: StandInRequest): StandInResponse {
        val p = req.path.removePrefix("/api/").split('/')
        val h = hit("vidrock", p.getOrNull(1)?.toIntOrNull(), p.getOrNull(2)?.toIntOrNull() ?: 0, p.getOrNull(3)?.toIntOrNull() ?: 0)
            ?: return StandInResponse.notFound()
        return StandInResponse.json(JSONObject()
            .put("sources", JSONArray().put(JSONObject().put("server", "Rock").put("url", "https://vidrock.net/hls/${h.key}/en/master.m3u8")))
            .put("subtitles", JSONArray(listOf("en" to "English", "fr" to "French").map { (c, n) ->
                JSONObject().put("file", sub("vidrock.net", h, c)).put("label", n).put("lang", c) })))
    }

    private fun vidup(req: StandInRequest): StandInResponse {
        val p = req.path.removePrefix("/api/subtitles/").split('/')
        val h = hit("vidup", p.getOrNull(1)?.toIntOrNull(), p.getOrNull(2)?.toIntOrNull() ?: 0, p.getOrNull(3)?.toIntOrNull() ?: 0)
            ?: return StandInResponse.json(JSONArray())
        return StandInResponse.json(JSONArray(listOf("en" to "English", "de" to "German").map { (c, n) ->
            JSONObject().put("url", sub("vidup.to", h, c)).put("lang", c).put("label", n) }))
    }

    private fun vixsrc(req: StandInRequest): StandInResponse {
        val p = req.path.trim('/').split('/')
        val expires = System.currentTimeMillis() / 1000 + 3600
        return when {
            p[0] == "api" -> {
                val h = hit("vixsrc", p.getOrNull(2)?.toIntOrNull(), p.getOrNull(3)?.toIntOrNull() ?: 0, p.getOrNull(4)?.toIntOrNull() ?: 0)
                    ?: return StandInResponse.notFound()
                StandInResponse.json(JSONObject().put("src", "/embed/${h.key}"))
            }
            p[0] == "embed" -> {
                val key = p[1]
                val html = "<html><script>window.video = {id: '$key'};\nwindow.masterPlaylist = {params: {'token': '${token(key, expires)}', " +
                    "'expires': '$expires'}, url: 'https://vixsrc.to/playlist/$key?b=1'};\n" +
                    "window.streams = [{\"name\":\"Server1\",\"active\":false,\"url\":\"https://vixsrc.to/playlist/$key?b=1&ab=1\"}," +
                    "{\"name\":\"Server2\",\"active\":true,\"url\":\"https://vixsrc.to/playlist/$key?b=1\"}];\n" +
                    "window.canPlayFHD = true;</script></html>"
                StandInResponse(200, html.toByteArray(), "text/html; charset=utf-8")
            }
            p[0] == "playlist" -> {
                val key = p[1]
                val exp = req.query["expires"]?.toLongOrNull() ?: 0
                if (req.query["token"] != token(key, exp) || exp * 1000 < System.currentTimeMillis()) return StandInResponse(403, ByteArray(0), "text/plain")
                val h = keyHit(key) ?: return StandInResponse.notFound()
                hls(master(h, "https://vixsrc.to/hls/${h.key}/en", audioGroup = true))
            }
            else -> StandInResponse.notFound()
        }
    }

    private fun token(key: String, expires: Long) = Integer.toHexString("$key:$expires".hashCode())

    /** Cineby's three steps: enc wraps the wing URL, wing answers for it, dec unwraps the answer. */
    private fun encDec(req: StandInRequest): StandInResponse = when (req.path) {
        "/api/enc-cinejoy" -> {
            val target = req.query["url"].orEmpty()
            StandInResponse.json(JSONObject().put("result", JSONObject()
                .put("data", Base64.getUrlEncoder().encodeToString(target.toByteArray()))
                .put("state", JSONObject().put("n", target.length))))
        }
        "/api/dec-cinejoy" -> {
            val body = JSONObject(String(req.body))
            val text = String(Base64.getDecoder().decode(body.getString("text")))
            StandInResponse.json(JSONObject().put("result", JSONObject().put("data", JSONObject(text))))
        }
        else -> StandInResponse.notFound()
    }

    private fun wing(req: StandInRequest): StandInResponse {
        if (req.path != "/g") return StandInResponse.notFound()
        val q = StandInRequest("GET", String(req.body), emptyMap(), ByteArray(0)).query
        // "secret" carries no captions and tops out at 720p, so the client goes on to prefer "Nebula".
        val h = hit("cineby", q["tmdb"]?.toIntOrNull(), q["season"]?.toIntOrNull() ?: 0, q["episode"]?.toIntOrNull() ?: 0)
            ?: return StandInResponse(404, ByteArray(0), "application/octet-stream")
        val server = q["server"].orEmpty()
        val stream = JSONObject().put("playlist", "https://api.wing.st/hls/${h.key}/${if (server == "secret") "en720" else "en"}/master.m3u8")
        if (server != "secret") stream.put("captions", JSONArray(listOf("en" to "English", "it" to "Italian").map { (c, n) ->
            JSONObject().put("url", sub("api.wing.st", h, c)).put("language", c).put("label", n) }))
        return StandInResponse(200, JSONObject().put("stream", JSONArray().put(stream)).toString().toByteArray(), "application/octet-stream")
    }

    private fun movieBox(req: StandInRequest): StandInResponse {
        val path = req.path.removePrefix("/wefeed-h5api-bff")
        val q = req.query
        val data: Any = when (path) {
            "/home" -> JSONObject().put("operatingList", JSONArray()
                .put(JSONObject().put("type", "BANNER").put("banner", JSONObject().put("items", JSONArray(StandInData.movies.take(4).map { subject(it) }))))
                .put(JSONObject().put("type", "SUBJECTS_MOVIE").put("title", "Popular Movie").put("opId", "mb-popular")
                    .put("subjects", JSONArray(StandInData.movies.sortedByDescending { it.pop }.take(12).map { subject(it) }))))
            "/subject/search", "/subject/filter" -> {
                val b = JSONObject(String(req.body).ifBlank { "{}" })
                val all = (StandInData.movies + StandInData.series).filter { !it.adult }
                val hits = if (path == "/subject/search") all.filter { StandInData.matches(it.title, b.optString("keyword")) }
                    else all.filter { t -> t.genres.any { StandInData.genreName(it, t.isTv).equals(b.optString("genre"), true) } }
                val per = b.optInt("perPage", 24)
                JSONObject().put("items", JSONArray(hits.drop((b.optInt("page", 1) - 1) * per).take(per).map { subject(it) }))
            }
            "/detail" -> {
                val t = bySlug(q["detailPath"]) ?: return StandInResponse.notFound()
                JSONObject().put("subject", subject(t))
                    .put("stars", JSONArray(t.cast.map { (n, role) -> JSONObject().put("staffId", "p$n").put("name", StandInData.people[n - 1]).put("character", role) }))
                    .put("resource", JSONObject().put("seasons", JSONArray(t.seasons.mapIndexed { i, eps ->
                        JSONObject().put("se", i + 1).put("maxEp", eps.size).put("allEp", (1..eps.size).joinToString(",")) })))
            }
            "/subject/play" -> {
                val t = bySlug(q["detailPath"]) ?: return StandInResponse.notFound()
                val h = hit("moviebox", t.id, q["se"]?.toIntOrNull() ?: 0, q["ep"]?.toIntOrNull() ?: 0)?.takeIf { it.title.isTv == t.isTv }
                if (h == null) JSONObject().put("hasResource", false).put("streams", JSONArray())
                else JSONObject().put("hasResource", true).put("streams", JSONArray()).put("hls", JSONArray(listOf(1080, 720).map {
                    JSONObject().put("url", "https://movieboxhd.net/hls/${h.key}/en/$it.m3u8").put("format", "HLS").put("resolutions", "$it")
                        .put("id", "${h.key}-$it").put("duration", h.seconds).put("codecName", "h264") }))
            }
            "/subject/caption" -> {
                val t = bySlug(q["detailPath"]) ?: return StandInResponse.notFound()
                val key = q["id"].orEmpty().substringBeforeLast('-')
                val h = keyHit(key)?.takeIf { it.title.id == t.id } ?: return StandInResponse.notFound()
                JSONObject().put("captions", JSONArray(listOf("en" to "English", "pt" to "Portuguese").map { (c, n) ->
                    JSONObject().put("id", "mb-$c").put("lan", c).put("lanName", n).put("url", sub("movieboxhd.net", h, c)) }))
            }
            else -> return StandInResponse.notFound()
        }
        return StandInResponse.json(JSONObject().put("code", 0).put("data", data))
    }

    private fun slug(t: StandInData.Title) = t.title.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-') + "-" + t.id

    private fun bySlug(slug: String?) = (StandInData.movies + StandInData.series).firstOrNull { slug(it) == slug }

    private fun subject(t: StandInData.Title) = JSONObject()
        .put("subjectId", "mb${t.id}").put("subjectType", if (t.isTv) 2 else 1).put("title", t.title)
        .put("detailPath", slug(t)).put("releaseDate", t.date.toString()).put("description", t.overview)
        .put("genre", t.genres.joinToString(",") { StandInData.genreName(it, t.isTv) }).put("imdbRatingValue", t.vote)
        .put("duration", if (t.isTv) 0 else t.runtime * 60).put("countryName", t.country)
        .put("cover", JSONObject().put("url", "https://image.tmdb.org/t/p/w500/p${t.id}.jpg").put("avgHueDark", "#1A2B3C"))

    private fun openSubtitles(req: StandInRequest): StandInResponse {
        val parts = req.path.removePrefix("/search/").split('/').associate { it.substringBefore('-') to it.substringAfter('-') }
        val t = StandInData.byImdb("tt" + parts["imdbid"]) ?: return StandInResponse.json(JSONArray())
        val se = parts["season"]?.toIntOrNull() ?: 0
        val ep = parts["episode"]?.toIntOrNull() ?: 0
        val langs = listOf("eng" to "English", "spa" to "Spanish", "fre" to "French")
            .filter { parts["sublanguageid"] == null || it.first == parts["sublanguageid"] }
        return StandInResponse.json(JSONArray(langs.map { (c, n) ->
            JSONObject().put("IDSubtitleFile", "${t.id}$se$ep${c.hashCode() and 0xffff}").put("LanguageName", n).put("SubLanguageID", c) }))
    }

    private fun strem(req: StandInRequest): StandInResponse {
        val id = req.path.substringAfterLast('/')
        if (id.isBlank() || !id.all { it.isDigit() }) return StandInResponse.notFound()
        return StandInResponse(200, "1\n00:00:01,000 --> 00:00:04,000\nSubtitle $id\n".toByteArray(), "text/plain; charset=utf-8")
    }

    // ---- media shared by the provider hosts ----

    private fun keyHit(key: String): Hit? {
        val m = Regex("""([mt])(\d+)-(\d+)-(\d+)""").matchEntire(key) ?: return null
        val t = StandInData.find(m.groupValues[2].toInt(), m.groupValues[1] == "t") ?: return null
        return Hit(t, m.groupValues[3].toInt(), m.groupValues[4].toInt())
    }

    private fun sub(host: String, h: Hit, lang: String) = "https://$host/sub/${h.key}/$lang.vtt"

    /** /hls/{key}/{lang}[720]/master.m3u8, /hls/{key}/{lang}/{height}.m3u8, /hls/seg.ts and /sub/{key}/{lang}.vtt on any host. */
    private fun media(api: StandInHost): StandInHost = media@{ req ->
        val p = req.path.trim('/').split('/')
        val host = req.uri.host
        when {
            p[0] == "hls" && p.getOrNull(1) == "seg.ts" -> StandInResponse(200, segment, "video/mp2t")
            p[0] == "hls" && p.size == 4 -> {
                val h = keyHit(p[1])
                val lang = p[2].takeWhile { it.isLetter() }
                when {
                    h == null -> StandInResponse.notFound()
                    p[3] == "master.m3u8" -> hls(master(h, "https://$host/hls/${h.key}/$lang", lang = lang, max = if (p[2].endsWith("720")) 720 else 1080))
                    else -> hls(mediaPlaylist(h, "https://$host/hls/seg.ts"))
                }
            }
            p[0] == "sub" && p.size == 3 -> {
                val h = keyHit(p[1]) ?: return@media StandInResponse.notFound()
                val lang = p[2].removeSuffix(".vtt")
                StandInResponse(200, "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n[$lang] ${h.title.title}\n".toByteArray(), "text/vtt; charset=utf-8")
            }
            else -> api(req)
        }
    }

    private fun hls(text: String) = StandInResponse(200, text.toByteArray(), "application/vnd.apple.mpegurl")

    private fun master(h: Hit, base: String, audioGroup: Boolean = false, lang: String = "en", max: Int = 1080): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n")
        if (audioGroup) append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"$lang\",NAME=\"English\",DEFAULT=YES,AUTOSELECT=YES,URI=\"$base/audio.m3u8\"\n")
        else append("#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",LANGUAGE=\"$lang\",NAME=\"$lang\",DEFAULT=YES,AUTOSELECT=YES\n")
        for ((w, ht) in listOf(1920 to 1080, 1280 to 720, 854 to 480).filter { it.second <= max }) {
            // BANDWIDTH is the height times 4000, so 1080 gives 4,320,000 bit/s. These variants
            // all lead to the same audio-only segment, unlike a real master playlist, where each
            // variant's figure tracks its own encoded bitrate.
            append("#EXT-X-STREAM-INF:BANDWIDTH=${ht * 4000},RESOLUTION=${w}x$ht,CODECS=\"mp4a.40.2\",AUDIO=\"aud\"\n$base/$ht.m3u8\n")
        }
    }

    /** Segments of at most 600 s adding up to the title's runtime, all the same tiny segment. */
    private fun mediaPlaylist(h: Hit, seg: String): String = buildString {
        append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:600\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n")
        var left = h.seconds
        // Each EXTINF states up to 600 s, yet every entry points at the same segment of about one
        // second of silent audio, so the stated total rather than the media carries the runtime: a
        // 95-minute title gives 5700 s, as nine 600 s entries and one of 300 s. In a real HLS
        // stream, each EXTINF gives its own segment's actual duration.
        while (left > 0) { val d = minOf(600, left); append("#EXTINF:$d.0,\n$seg\n"); left -= d }
        append("#EXT-X-ENDLIST\n")
    }

    /** One second of silent mono AAC-LC (44.1 kHz) in ADTS frames, in MPEG-TS: PAT, PMT (pid 0x1000) and PES (pid 0x101). */
    val segment: ByteArray by lazy {
        val out = java.io.ByteArrayOutputStream()
        val cc = IntArray(0x2000)
        fun packets(pid: Int, payload: ByteArray, section: Boolean) {
            var off = 0
            var first = true
            while (off < payload.size || first) {
                val n = minOf(184, payload.size - off)
                out.write(0x47); out.write((if (first) 0x40 else 0) or (pid shr 8)); out.write(pid and 0xff)
                if (n < 184 && !section) {
                    out.write(0x30 or (cc[pid]++ and 0xf)); val af = 183 - n; out.write(af)
                    if (af > 0) { out.write(0); repeat(af - 1) { out.write(0xff) } }
                } else out.write(0x10 or (cc[pid]++ and 0xf))
                out.write(payload, off, n)
                if (section) repeat(184 - n) { out.write(0xff) }
                off += n; first = false
            }
        }
        fun psi(body: IntArray): ByteArray {
            val crc = crc32mpeg(body.map { it.toByte() }.toByteArray())
            return (intArrayOf(0) + body + intArrayOf(crc ushr 24, (crc ushr 16) and 0xff, (crc ushr 8) and 0xff, crc and 0xff)).map { it.toByte() }.toByteArray()
        }
        packets(0, psi(intArrayOf(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00)), true)
        packets(0x1000, psi(intArrayOf(0x02, 0xB0, 0x12, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x01, 0xF0, 0x00, 0x0F, 0xE1, 0x01, 0xF0, 0x00)), true)
        val raw = byteArrayOf(0x01, 0x40, 0x20, 0x07)
        val len = 7 + raw.size
        val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, (0x40 or (len shr 11)).toByte(), ((len shr 3) and 0xff).toByte(),
            (((len and 7) shl 5) or 0x1f).toByte(), 0xFC.toByte()) + raw
        val es = java.io.ByteArrayOutputStream().apply { repeat(43) { write(frame) } }.toByteArray()
        val pts = 126_000L
        val pes = byteArrayOf(0, 0, 1, 0xC0.toByte(), ((es.size + 8) shr 8).toByte(), ((es.size + 8) and 0xff).toByte(), 0x80.toByte(), 0x80.toByte(), 5,
            (0x21L or ((pts shr 29) and 0x0e)).toByte(), (pts shr 22).toByte(), (0x01L or ((pts shr 14) and 0xfe)).toByte(),
            (pts shr 7).toByte(), (0x01L or ((pts shl 1) and 0xfe)).toByte()) + es
        packets(0x101, pes, false)
        out.toByteArray()
    }

    private fun crc32mpeg(data: ByteArray): Int {
        var crc = -1
        for (b in data) {
            crc = crc xor ((b.toInt() and 0xff) shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }
}
