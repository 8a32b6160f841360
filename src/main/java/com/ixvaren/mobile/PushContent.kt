package com.ixvaren.mobile

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Resolves a content_code to its title/body through the fetch_notification_content(p_code) RPC,
 * using the same endpoint and key as receipt delivery.
 *
 * Every failure mode degrades to null and the caller keeps the generic body; a malformed response
 * never raises.
 */
object PushContent {

    private const val TAG = "IXVAREN_PUSH_CONTENT"
    /**
     * The code is 32 lowercase hex characters. That is why it can be put into the JSON body in
     * fetch without escaping.
     */
    private val code = Regex("^[0-9a-f]{32}$")

    data class Content(val title: String?, val body: String?)

    /** Resolved title/body, or null when the content is unavailable for any reason. Blocking
     *  network I/O with the given connect and read timeouts. */
    fun fetch(context: Context, contentCode: String?, timeoutMs: Int = 4000): Content? {
        if (contentCode == null || !code.matches(contentCode)) return null
        // Without an endpoint, the method returns null before any network use.
        val (base, key) = PushReceipts.endpoint(context) ?: return null
        var connection: HttpURLConnection? = null
        return try {
            connection = (URL("$base/rest/v1/rpc/fetch_notification_content")
                .openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("apikey", key)
                setRequestProperty("Authorization", "Bearer $key")
            }
            connection.outputStream.use {
                it.write("""{"p_code":"$contentCode"}""".toByteArray(Charsets.UTF_8))
            }
            // A non-2xx status yields null here and skips parsing.
            val responseCode = connection.responseCode
            // Only a 2xx response carries a body to parse.
            val body = if (responseCode in 200..299) {
                connection.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            } else {
                null
            }
            // Only the status is logged. Titles and bodies never reach the log.
            Log.i(TAG, "EVENT=PUSH_CONTENT_FETCHED status=$responseCode")
            body?.let(::parse)
        } catch (error: Exception) {
            Log.w(TAG, "EVENT=PUSH_CONTENT_FAILED class=${error.javaClass.simpleName}")
            null
        } finally {
            // A failed write or read disconnects too, so no socket is left open.
            connection?.disconnect()
        }
    }

    /**
     * Parses an object {"title","body"}. Any parse failure and any absent field degenerates to
     * null rather than to a crash.
     */
    fun parse(json: String): Content? {
        val content = runCatching {
            val root = JSONObject(json)
            // The title is capped at 200 UTF-16 chars and the body at 500.
            Content(parseField(root, "title")?.take(200), parseField(root, "body")?.take(500))
        }.getOrNull()
        // A row carrying neither field carries nothing worth overriding the generic preview with.
        return content?.takeIf { it.title != null || it.body != null }
    }

    private fun parseField(root: JSONObject, field: String): String? =
        if (root.isNull(field)) null else root.optString(field).trim().takeIf { it.isNotEmpty() }

    /**
     * Returns a copy of the data map with the content's title and body substituted. Null content
     * returns the map untouched.
     */
    fun applyTo(data: Map<String, String>, content: Content?): Map<String, String> {
        if (content == null) return data
        // The caller's map is copied, never modified. Only the fields that are present replace the
        // entries of the same name.
        val merged = data.toMutableMap()
        content.title?.let { merged["title"] = it }
        content.body?.let { merged["body"] = it }
        return merged
    }
}
