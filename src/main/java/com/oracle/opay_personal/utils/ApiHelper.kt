/*
 * Wraps a JSON HTTP backend in suspend functions that move blocking HttpURLConnection work onto
 * Dispatchers.IO, so callers can await results from any coroutine. Every request shown is built
 * against BASE_URL. Most results come back as a Pair of a success flag and a message or raw
 * response string. The device and password calls build their requests inline, check the status
 * code, and on failure turn the error body into text through parseErrorResponse. Exceptions are
 * caught and reported in the Pair rather than thrown.
 */
package com.oracle.opay_personal.utils

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ApiHelper {
    /**
     * The system property api.base.url, when set, points the client at another backend.
     * trimEnd('/') strips any trailing slashes, so appending paths that start with "/api/" never
     * produces a double slash.
     */
    val BASE_URL = (System.getProperty("api.base.url") ?: "https://backend.example").trimEnd('/')

    /**
     * Like the other one-line wrappers below, this only moves the call onto the IO dispatcher; the
     * request itself happens in the helper.
     */
    suspend fun getPublicSettings(): JSONObject? = withContext(Dispatchers.IO) {
        getPublicSettingsRequest()
    }

    suspend fun login(email: String, pass: String, expectedRole: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { loginRequest(email, pass, expectedRole) }

    suspend fun verifyLogin(email: String, pass: String, otp: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { verifyLoginRequest(email, pass, otp) }

    /**
     * Returns (true, customName) only for a 200 response whose JSON has registered set to true.
     * Any other status, a false flag, a malformed body or an exception all give (false, null), so
     * "not registered" and a failed check look the same.
     */
    suspend fun checkRegistration(deviceCode: String): Pair<Boolean, String?> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/api/devices/check-registration/$deviceCode")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            conn.setRequestProperty("X-Bypass-Warning", "true")
            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val jsonResponse = JSONObject(response)
                // getBoolean throws if "registered" is missing or not a boolean, and the catch
                // below turns that into the (false, null) result.
                val isRegistered = jsonResponse.getBoolean("registered")
                if (isRegistered) {
                    // An empty or missing customName becomes null, so
                    // {"registered":true,"customName":""} gives (true, null).
                    val customName = jsonResponse.optString("customName", "").takeIf { it.isNotEmpty() }
                    return@withContext Pair(true, customName)
                }
            }
        } catch (e: Exception) { e.printStackTrace() }
        return@withContext Pair(false, null)
    }

    /**
     * Posts the device code and both names as JSON with the bearer token; both 200 and 201 count
     * as success.
     */
    suspend fun activateDevice(deviceCode: String, deviceName: String, customName: String, token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/api/devices/activate")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
            conn.setRequestProperty("X-Bypass-Warning", "true")
            conn.doOutput = true

            val body = JSONObject().apply {
                put("deviceCode", deviceCode)
                put("deviceName", deviceName)
                put("customName", customName)
            }

            // The body must be written and the writer closed before responseCode is read, because
            // reading it completes the request.
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }

            val responseCode = conn.responseCode
            if (responseCode == 200 || responseCode == 201) {
                return@withContext Pair(true, "Device registered successfully")
            } else {
                // The error body may be missing; fall back to an empty string
                val errResponse = conn.errorStream?.let { stream ->
                    BufferedReader(InputStreamReader(stream)).use { it.readText() }
                } ?: ""
                // For example, a 409 with body {"message":"Already active"} gives "HTTP 409:
                // Already active".
                return@withContext Pair(false, "HTTP $responseCode: ${parseErrorResponse(errResponse)}")
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // Connection and parsing failures become a failure Pair carrying the exception message
            // instead of propagating.
            return@withContext Pair(false, "Network Error: ${e.message}")
        }
    }

    /**
     * The helper takes token before body, the reverse of this wrapper's parameter order.
     */
    suspend fun post(urlStr: String, body: String, token: String): Pair<Boolean, String> =
        withContext(Dispatchers.IO) { postRequest(urlStr, token, body) }

    /**
     * Unlike the other calls, this returns a String first and an Int second.
     */
    suspend fun delete(urlStr: String, token: String): Pair<String, Int> =
        withContext(Dispatchers.IO) { deleteRequest(urlStr, token) }

    suspend fun fetchDashboardStats(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { fetchDashboardStatsRequest(token) }
    suspend fun payDue(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { payDueRequest(token) }
    suspend fun createAgent(token: String, name: String, email: String, phone: String, pass: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { createAgentRequest(token, name, email, phone, pass) }
    suspend fun sendOtpAuth(phone: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { sendOtpAuthRequest(phone) }

    /**
     * Any 2xx status counts as success here, a wider range than activateDevice accepts. On an
     * exception only "Network Error" is returned, without its message.
     */
    suspend fun changePassword(token: String, newPass: String, otp: String): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$BASE_URL/api/auth/change-password")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("User-Agent", "Mozilla/5.0")
            conn.setRequestProperty("X-Bypass-Warning", "true")
            conn.doOutput = true
            val body = JSONObject().apply { put("newPassword", newPass); put("otp", otp) }
            OutputStreamWriter(conn.outputStream).use { it.write(body.toString()) }
            val responseCode = conn.responseCode
            if (responseCode in 200..299) return@withContext Pair(true, "Password changed successfully")
            val errResponse = conn.errorStream?.let { stream -> BufferedReader(InputStreamReader(stream)).use { it.readText() } } ?: ""
            // Unlike activateDevice, this failure message has no HTTP status prefix.
            return@withContext Pair(false, parseErrorResponse(errResponse))
        } catch (e: Exception) { return@withContext Pair(false, "Network Error") }
    }

    suspend fun fetchMyProfile(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { fetchMyProfileRequest(token) }
    suspend fun updateProfile(token: String, phone: String, companyName: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { updateProfileRequest(token, phone, companyName) }
    suspend fun fetchAgents(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { fetchAgentsRequest(token) }
    suspend fun fetchDevices(token: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { fetchDevicesRequest(token) }
    /**
     * role is passed before token to the helper, the reverse of this function's parameters.
     */
    suspend fun fetchTransactionsFilters(token: String, role: String): Pair<Boolean, String> = withContext(Dispatchers.IO) { fetchTransactionsFiltersRequest(role, token) }

    /**
     * page defaults to 1. The helper receives page first and token last, so a change to either
     * signature must keep this mapping aligned.
     */
    suspend fun fetchTransactions(
        token: String, role: String, provider: String, deviceId: String, agentId: String, status: String, search: String, page: Int = 1
    ): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        fetchTransactionsRequest(page, provider, deviceId, agentId, status, search, role, token)
    }

    /**
     * A null or blank body gives "Unknown API error". Valid JSON gives its message field, or that
     * same default if the field is absent. Anything else, such as an HTML error page, gives
     * "Server Error: " followed by the first 100 characters.
     */
    fun parseErrorResponse(response: String?): String {
        if (response.isNullOrBlank()) return "Unknown API error"
        return try {
            val json = JSONObject(response)
            json.optString("message", "Unknown API error")
        } catch (e: Exception) {
            "Server Error: ${response.take(100)}"
        }
    }

}
