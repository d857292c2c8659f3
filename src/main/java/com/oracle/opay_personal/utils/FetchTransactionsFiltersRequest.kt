/*
 * Fetches the option lists for the transaction filters on Dispatchers.IO with Bearer auth. The
 * endpoint is chosen by role. It returns (true, raw body) on a 2xx status, (false, text from
 * ApiHelper.parseErrorResponse) on other statuses, and (false, "Network Error") on any exception.
 */
package com.oracle.opay_personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchTransactionsFiltersRequest(role: String, token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        // This uses the same exact "Agent" test as fetchTransactionsRequest, so both calls reach
        // the agent side or the company side together.
        val endpoint = if (role == "Agent") "/api/agent/transactions-filters" else "/api/company/transactions-filters"
        val url = URL("${ApiHelper.BASE_URL}$endpoint")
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
            val errorResponse = conn.errorStream?.let { BufferedReader(InputStreamReader(it)) }?.use { it.readText() } ?: ""
            Pair(false, ApiHelper.parseErrorResponse(errorResponse))
        }
    } catch (e: Exception) {
        Pair(false, "Network Error")
    }
}
