// Stands in for the Google backends of the served Firebase parts: firebaseinstallations.googleapis.com (create an
// installation, generate an auth token), firebaseremoteconfig.googleapis.com (fetch: the template of
// stubs/data/remote_config.json) and firebaseremoteconfigrealtime.googleapis.com (the latest template version).
package tv.lumen.browse.standin

import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.zip.GZIPInputStream

object GoogleHosts {
    private val template: JSONObject by lazy {
        JSONObject(File(System.getProperty("standin.data", "stubs/data"), "remote_config.json").readText())
    }

    /** Remote Config parameters as sent (a test may put other values before the app fetches). */
    val parameters: MutableMap<String, String> by lazy {
        val p = template.getJSONObject("parameters")
        java.util.concurrent.ConcurrentHashMap(p.keys().asSequence().associateWith { p.get(it).toString() })
    }

    /** POST projects/<n>/namespaces/<ns>:fetch: the whole template, as a first fetch gets it. */
    fun fetch(req: StandInRequest): StandInResponse = StandInResponse.json(JSONObject().put("state", "UPDATE")
        .put("entries", JSONObject(parameters as Map<*, *>)).put("templateVersion", template.getLong("templateVersion").toString())
        .put("experimentDescriptions", JSONArray()).put("personalizationMetadata", JSONObject()))

    /** POST ...:streamFetchInvalidations: one message with the latest template version, then the stream ends. */
    fun realtime(req: StandInRequest): StandInResponse =
        StandInResponse.json(JSONObject().put("latestTemplateVersionNumber", template.getLong("templateVersion").toString()))

    /** POST projects/<p>/installations and .../installations/<fid>/authTokens:generate; DELETE answers {}. */
    fun installations(req: StandInRequest): StandInResponse {
        val token = { seed: String -> JSONObject().put("token", "standin-auth-${seed.hashCode().toUInt()}").put("expiresIn", "604800s") }
        val fid = req.path.substringAfter("/installations/", "").substringBefore('/')
        return when {
            req.method == "DELETE" -> StandInResponse.json(JSONObject())
            req.path.endsWith(":generate") -> StandInResponse.json(token(fid))
            req.path.endsWith("/installations") -> {
                val raw = if (req.headers["content-encoding"] == "gzip") GZIPInputStream(req.body.inputStream()).readBytes() else req.body
                val asked = JSONObject(String(raw).ifBlank { "{}" }).optString("fid").ifBlank { "standin${req.body.size}" }
                StandInResponse.json(JSONObject().put("name", "${req.path.substringAfter("/v1/").trim('/')}/$asked").put("fid", asked)
                    .put("refreshToken", "standin-refresh-$asked").put("authToken", token(asked)))
            }
            else -> StandInResponse.notFound()
        }
    }
}
