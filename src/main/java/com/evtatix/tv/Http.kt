/*
 * Wraps HttpURLConnection for one-shot requests. getJson and postJson both go through request,
 * which sends an optional UTF-8 JSON body and returns the status code with the text read from the
 * success or error stream. getBytes fetches raw image data. Each call opens its own connection
 * with caching off and disconnects it in finally, so no state is shared between calls.
 */
package com.evtatix.tv

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Minimal HTTP/JSON client. Request failures come back as a Result with code 0
 * and the exception message as the body.
 */
object Http {

    /**
     * body is empty when no stream could be read, so an empty body alone does not mean the request
     * failed.
     */
    class Result(val code: Int, val body: String)

    fun getJson(url: String, timeoutMs: Int = 4000): Result =
        request("GET", url, null, timeoutMs)

    fun postJson(url: String, json: String, timeoutMs: Int = 4000): Result =
        request("POST", url, json, timeoutMs)

    // Download an image. null on a non-2xx response or any failure.
    fun getBytes(url: String, timeoutMs: Int = 8000): ByteArray? {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                setRequestProperty("Accept", "image/*")
                setRequestProperty("Connection", "close")
            }
            // Reading responseCode is what connects and sends the request; any non-2xx status,
            // such as 304 or 404, returns null.
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.use { input ->
                val out = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var n: Int
                // A read error ends the download with what was read so far; 4 MB cap.
                while ((try { input.read(buf) } catch (_: Exception) { -1 }).also { n = it } > 0) {
                    out.write(buf, 0, n)
                    // The size check runs after each write, so the returned array can exceed 4 MB
                    // by at most one buffer, that is 4,194,304 + 8,192 bytes.
                    if (out.size() > 4 * 1024 * 1024) break
                }
                out.toByteArray()
            }
        } catch (_: Exception) {
            null
        } finally {
            // This runs even after the early null return, and its own exceptions are swallowed so
            // they cannot replace the result.
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    private fun request(method: String, url: String, body: String?, timeoutMs: Int): Result {
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Connection", "close")
                // Writing inside apply sends the body before responseCode is read, and closing the
                // stream through use ends the request body.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val code = conn.responseCode
            // Getting a stream can throw, and errorStream can be null when the server sent no
            // body. Both cases end as an empty body with the real status code, not as a code-0
            // Result.
            val stream = try {
                if (code in 200..299) conn.inputStream else conn.errorStream
            } catch (e: Exception) { null }
            val text = stream?.let { readAll(it) } ?: ""
            Result(code, text)
        } catch (e: Exception) {
            // HTTP never uses code 0 as a status, so callers can test for it to separate transport
            // failures from server replies.
            Result(0, e.message ?: "")
        } finally {
            try { conn?.disconnect() } catch (_: Exception) {}
        }
    }

    private fun readAll(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8192)
        var n: Int
        // A read error ends the body with what was read so far.
        while ((try { input.read(buf) } catch (_: Exception) { -1 }).also { n = it } > 0) {
            out.write(buf, 0, n)
            if (out.size() > 2 * 1024 * 1024) break // safety cap
        }
        // Bytes are decoded as UTF-8 whatever charset the server declares; if the cap cuts a
        // character in half, it decodes to a replacement character.
        return String(out.toByteArray(), Charsets.UTF_8)
    }
}
