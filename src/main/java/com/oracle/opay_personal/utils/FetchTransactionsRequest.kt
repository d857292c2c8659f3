/*
 * Loads one 50-item page of transactions on Dispatchers.IO. It builds the query string from the
 * filter arguments and picks the endpoint by role. It returns (true, raw body) on a 2xx status,
 * (false, text from ApiHelper.parseErrorResponse) on other statuses, and (false, "Network Error")
 * when anything throws.
 */
package com.oracle.opay_personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun fetchTransactionsRequest(
    page: Int,
    provider: String,
    deviceId: String,
    agentId: String,
    status: String,
    search: String,
    role: String,
    token: String
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    try {
        val params = mutableListOf<String>()
        params.add("limit=50")
        params.add("page=$page")
        // An empty value or the literal "all" means no filter, so that parameter is left out. For
        // example, page 1 with provider "all" and status "pending" gives
        // "limit=50&page=1&status=pending".
        if (provider.isNotEmpty() && provider != "all") params.add("provider=" + URLEncoder.encode(provider, "UTF-8"))
        if (deviceId.isNotEmpty() && deviceId != "all") params.add("deviceId=" + URLEncoder.encode(deviceId, "UTF-8"))
        if (agentId.isNotEmpty() && agentId != "all") params.add("agentId=" + URLEncoder.encode(agentId, "UTF-8"))
        if (status.isNotEmpty() && status != "all") params.add("status=" + URLEncoder.encode(status, "UTF-8"))
        // Search has no "all" sentinel, so only an empty string skips it. It is URL-encoded as
        // UTF-8 form data, so "a b" becomes "search=a+b".
        if (search.isNotEmpty()) params.add("search=" + URLEncoder.encode(search, "UTF-8"))

        // The match is exact and case-sensitive: any role other than "Agent" gets the company
        // payment-messages endpoint.
        val endpoint = if (role == "Agent") "/api/agent/transactions" else "/api/company/payment-messages"
        val url = URL("${ApiHelper.BASE_URL}$endpoint?${params.joinToString("&")}")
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
