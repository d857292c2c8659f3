/*
 * Fetches the signed-in user's profile from /api/auth/me on Dispatchers.IO, sending the token as a
 * Bearer credential. The pair's first value is true only for a 2xx status. The second value is
 * then the raw response body, the text from ApiHelper.parseErrorResponse on other statuses, or
 * "Network Error" when anything throws.
 */
package com.oracle.opay_personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchMyProfileRequest(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        val url = URL("${ApiHelper.BASE_URL}/api/auth/me")
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Authorization", "Bearer $token")
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        conn.setRequestProperty("X-Bypass-Warning", "true")
        
        val responseCode = conn.responseCode
        if (responseCode in 200..299) {
            val response = BufferedReader(InputStreamReader(conn.inputStream)).use { it.readText() }
            Pair(true, response)
        } else {
            // When errorStream is null, an empty string is handed to the parser instead.
            val errorResponse = conn.errorStream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() } ?: ""
            Pair(false, ApiHelper.parseErrorResponse(errorResponse))
        }
    } catch (e: Exception) {
        Pair(false, "Network Error")
    }
}
