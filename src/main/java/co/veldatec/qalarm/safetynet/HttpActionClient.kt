/*
 * Performs one HTTP call per Request and returns the status, body, flattened headers, byte counts
 * and a JSON log line that hides credentials. execute first runs requireCleartextPolicy, so plain
 * http is only attempted toward hosts judged local. It then builds the connection, writes any
 * body, reads the response and disconnects. substitute fills {{key}} placeholders in templates,
 * independently of execute.
 */
package co.veldatec.qalarm.safetynet

import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.util.Locale
import org.json.JSONObject

object HttpActionClient {
    data class Request(
        val method: String,
        val url: String,
        val headers: Map<String, String> = emptyMap(),
        val body: String? = null,
        val connectTimeoutMs: Int = 15_000,
        val readTimeoutMs: Int = 15_000,
        val followRedirects: Boolean = true,
        val wifiOnly: Boolean = false,
        val authBearer: String? = null,
        val authApiKeyHeader: String? = null,
        val authApiKeyValue: String? = null,
    )

    data class Response(
        val status: Int,
        val body: String,
        val headers: Map<String, String>,
        val bytesSent: Int,
        val bytesReceived: Int,
        val redactedLog: String,
    )

    fun execute(req: Request): Response {
        requireCleartextPolicy(req.url)
        val url = URL(req.url)
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = req.method.uppercase(Locale.US)
            connectTimeout = req.connectTimeoutMs
            readTimeout = req.readTimeoutMs
            instanceFollowRedirects = req.followRedirects
            doInput = true
            // Headers are applied in order: caller headers, then Bearer, then API key. An auth
            // value therefore replaces a caller header of the same name, and User-Agent is added
            // only when the caller set none.
            req.headers.forEach { (key, value) -> setRequestProperty(key, value) }
            req.authBearer?.let { setRequestProperty("Authorization", "Bearer $it") }
            req.authApiKeyHeader?.let { header ->
                req.authApiKeyValue?.let { value -> setRequestProperty(header, value) }
            }
            if (getRequestProperty("User-Agent") == null) {
                setRequestProperty("User-Agent", "Veldatec-qAlarm/0.2")
            }
            // The body is written only for methods other than GET and HEAD, so a GET with a body
            // sends nothing on the wire.
            if (req.body != null && req.method.uppercase(Locale.US) !in setOf("GET", "HEAD")) {
                doOutput = true
                OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(req.body) }
            }
        }

        val status = connection.responseCode
        /**
         * Non-2xx responses are read from errorStream, which can be null; the body then becomes
         * empty rather than throwing.
         */
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
        /**
         * Null keys, such as the status line, are dropped, and multi-valued headers are joined
         * with commas, so two Set-Cookie values become "a,b".
         */
        val headers = connection.headerFields
            ?.filterKeys { it != null }
            ?.mapKeys { it.key!! }
            ?.mapValues { entry -> entry.value?.joinToString(",") ?: "" }
            ?: emptyMap()

        /**
         * This counts the request body even when it was not written, as for a GET carrying a body.
         */
        val sent = req.body?.toByteArray(Charsets.UTF_8)?.size ?: 0
        /**
         * This counts the UTF-8 bytes of the decoded text, so "é" counts as 2.
         */
        val received = body.toByteArray(Charsets.UTF_8).size
        /**
         * The log keeps the method and URL as given and reports auth only as a kind; bearer wins
         * when both bearer and API key are set.
         */
        val log = JSONObject()
            .put("method", req.method)
            .put("url", req.url)
            .put("status", status)
            .put("bytesSent", sent)
            .put("bytesReceived", received)
            .put(
                "auth",
                when {
                    req.authBearer != null -> "bearer:***"
                    req.authApiKeyValue != null -> "apiKey:***"
                    else -> "none"
                },
            )
            .toString()

        connection.disconnect()
        return Response(status, body, headers, sent, received, log)
    }

    fun requireCleartextPolicy(url: String) {
        val parsed = URL(url)
        if (parsed.protocol.equals("https", ignoreCase = true)) return
        if (!parsed.protocol.equals("http", ignoreCase = true)) throw IllegalArgumentException("Unsupported URL scheme")

        val host = parsed.host.lowercase(Locale.US)
        // mDNS hosts are accepted without a lookup
        if (host.endsWith(".local")) return
        val address = runCatching { InetAddress.getByName(host) }.getOrNull()
        // The private ranges are checked on the resolved address, so a name such as
        // "10.example.com" counts only if it resolves to one.
        val ip = address?.hostAddress.orEmpty()
        val local = ip.startsWith("192.168.") ||
            ip.startsWith("10.") ||
            ip.matches(Regex("172\\.(1[6-9]|2\\d|3[0-1])\\..*")) ||
            address?.isSiteLocalAddress == true ||
            host == "localhost" ||
            host == "127.0.0.1"
        if (!local) {
            throw IllegalArgumentException("Plain HTTP is only allowed on the local network")
        }
    }

    /**
     * Each key replaces all its occurrences in map iteration order, so a value containing another
     * {{key}} may be expanded by a later key.
     */
    fun substitute(template: String, vars: Map<String, String>): String {
        var result = template
        vars.forEach { (key, value) -> result = result.replace("{{$key}}", value) }
        return result
    }
}
