/*
 * Reads the public settings without a token and returns the "data" object only when the server
 * reports success; otherwise it returns null.
 */
package com.oracle.opay_personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

suspend fun getPublicSettingsRequest(): JSONObject? = withContext(Dispatchers.IO) {
    try {
        val url = URL("${ApiHelper.BASE_URL}/api/public/settings")
        with(url.openConnection() as HttpURLConnection) {
            requestMethod = "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            setRequestProperty("X-Bypass-Warning", "true")
            // Only status 200 counts here, not any 2xx. A 200 whose JSON lacks success=true falls
            // through to null, and so does any exception, including malformed JSON.
            if (responseCode == 200) {
                val response = BufferedReader(InputStreamReader(inputStream)).use { it.readText() }
                val json = JSONObject(response)
                if (json.optBoolean("success")) {
                    // optJSONObject yields null when "data" is missing or is not an object, so
                    // null can come back even on success.
                    return@withContext json.optJSONObject("data")
                }
            }
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return@withContext null
}
