// Stands in for the Google backends the served Firebase SDKs call: firebaseinstallations.googleapis.com
// (installations and auth tokens), firebaseremoteconfig.googleapis.com (the fetch) and app-measurement.com
// (analytics, accepted and discarded). Remote Config answers from the published template in
// stubs/data/remote-config.json (the REST shape: parameters{key: {defaultValue{value}}}, version{versionNumber}),
// read on each request. The realtime stream (firebaseremoteconfigrealtime.googleapis.com) is never asked under
// Robolectric: the SDK writes its POST body without setDoOutput(true), which Android's HttpURLConnection allows
// and the JVM's refuses, so the SDK backs off and reports a stream error to the listener.
package tv.lumen.browse.standin

import org.json.JSONObject
import java.io.File
import java.util.UUID
import java.util.zip.GZIPInputStream

object FirebaseHosts {
    /** The published template; a test may point this at a file of its own, and edit it to publish. */
    @Volatile
    var templateFile = File(System.getProperty("standin.data", "stubs/data"), "remote-config.json")

    private fun template() = JSONObject(templateFile.readText())

    val hosts: Map<String, StandInHost> = mapOf(
        "firebaseinstallations.googleapis.com" to ::installations,
        "firebaseremoteconfig.googleapis.com" to ::fetch,
        "app-measurement.com" to { req -> StandInResponse(if (req.method == "GET") 404 else 204, ByteArray(0)) },
    )

    private fun body(req: StandInRequest): JSONObject {
        val raw = if (req.headers["content-encoding"] == "gzip") GZIPInputStream(req.body.inputStream()).readBytes() else req.body
        return if (raw.isEmpty()) JSONObject() else JSONObject(String(raw))
    }

    private fun authToken() = JSONObject().put("token", "fis." + UUID.randomUUID()).put("expiresIn", "604800s")

    /** POST v1/projects/{p}/installations and POST .../installations/{fid}/authTokens:generate; DELETE. */
    private fun installations(req: StandInRequest): StandInResponse {
        val p = req.path.removePrefix("/v1/")
        return when {
            req.method == "DELETE" -> StandInResponse.json(JSONObject())
            p.endsWith("/authTokens:generate") -> StandInResponse.json(authToken())
            p.endsWith("/installations") -> {
                val fid = body(req).optString("fid").ifEmpty { UUID.randomUUID().toString() }
                StandInResponse.json(JSONObject().put("name", "$p/$fid").put("fid", fid)
                    .put("refreshToken", "fis-refresh." + UUID.randomUUID()).put("authToken", authToken()))
            }
            else -> StandInResponse.notFound()
        }
    }

    /** POST v1/projects/{number}/namespaces/firebase:fetch: every parameter's default value, as a string. */
    private fun fetch(req: StandInRequest): StandInResponse {
        if (!req.path.endsWith(":fetch") || req.headers["x-goog-firebase-installations-auth"].isNullOrBlank()) return StandInResponse.notFound()
        val t = template()
        val params = t.optJSONObject("parameters") ?: JSONObject()
        val entries = JSONObject()
        for (key in params.keys()) entries.put(key, params.getJSONObject(key).getJSONObject("defaultValue").get("value").toString())
        return StandInResponse.json(JSONObject().put("entries", entries).put("state", if (entries.length() == 0) "NO_TEMPLATE" else "UPDATE")
            .put("templateVersion", t.getJSONObject("version").getString("versionNumber")))
    }
}
