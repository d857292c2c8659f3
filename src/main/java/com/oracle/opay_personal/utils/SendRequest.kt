/*
 * Sends one request to any URL on Dispatchers.IO: the token as a Bearer credential when one is
 * given, and the body as JSON when there is one. It returns the status code with the raw body on a
 * 2xx status or the text from ApiHelper.parseErrorResponse on others, and (-1, "Network Error")
 * when anything throws.
 */
package com.oracle.opay_personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun sendRequest(method: String, urlStr: String, token: String, body: String? = null): Pair<Int, String> = withContext(Dispatchers.IO) {
    try {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = method
        // The sign-in calls have no token yet, so they send no Authorization header.
        if (token.isNotEmpty()) conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        if (body != null) {
            conn.setRequestProperty("Content-Type", "application/json")
            conn.doOutput = true
            OutputStreamWriter(conn.outputStream).use { it.write(body) }
        }

        val responseCode = conn.responseCode
        if (responseCode in 200..299) {
            val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            Pair(responseCode, response)
        } else {
            val errorResponse = conn.errorStream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() } ?: ""
            Pair(responseCode, ApiHelper.parseErrorResponse(errorResponse))
        }
    } catch (e: Exception) {
        Pair(-1, "Network Error")
    }
}
