package com.oracle.opay_personal.utils

import com.oracle.opay_personal.signIn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.Backend

class ApiHelperTest {
    private val base = Backend.url
    /**
     * Each call signs in again and gets a new token from a new OTP.
     */
    private fun owner() = signIn("owner@example.com", "owner123", "company_owner")

    private fun JSONArray.strings(key: String) = (0 until length()).map { getJSONObject(it).getString(key) }

    @Test
    fun signInChecksPasswordRoleAndSingleUseOtp() = runBlocking {
        // Password and role are checked before any OTP is sent; each refusal comes back as (false,
        // server message).
        assertEquals(false to "Invalid email or password", ApiHelper.login("owner@example.com", "wrong", "company_owner"))
        assertEquals(false to "Wrong role for this account", ApiHelper.login("owner@example.com", "owner123", "agent"))
        assertTrue(ApiHelper.login("agent@example.com", "agent123", "agent").first)
        val otp = Backend.sms.getValue("01722222222")
        // A code that differs from the one sent is refused.
        assertEquals(false to "Invalid or expired OTP", ApiHelper.verifyLogin("agent@example.com", "agent123", "x$otp"))
        val (ok, body) = ApiHelper.verifyLogin("agent@example.com", "agent123", otp)
        assertTrue(ok)
        assertTrue(JSONObject(body).getString("token").isNotEmpty())
        // Reusing the code that already succeeded is refused, so each OTP works only once.
        assertEquals(false to "Invalid or expired OTP", ApiHelper.verifyLogin("agent@example.com", "agent123", otp))
    }

    @Test
    fun deviceIsRegisteredOnceActivated() = runBlocking {
        val token = owner()
        // For an unknown device code the result is false with a null name.
        assertEquals(false to null, ApiHelper.checkRegistration("DEV-NEW"))
        assertTrue(ApiHelper.activateDevice("DEV-NEW", "Galaxy A15", "Counter 2", token).first)
        assertEquals(true to "Counter 2", ApiHelper.checkRegistration("DEV-NEW"))
        // A second activation of the same code is refused, and this message carries the status
        // code in front.
        assertEquals(false to "HTTP 409: Device already registered", ApiHelper.activateDevice("DEV-NEW", "Galaxy", "Again", token))
        val devices = JSONObject(ApiHelper.fetchDevices(token).second).getJSONArray("devices")
        // The newly activated device is listed after the one already in the data.
        assertEquals(listOf("DEV-001", "DEV-NEW"), devices.strings("deviceCode"))
    }

    @Test
    fun agentsAreCreatedListedAndDeleted() = runBlocking {
        val token = owner()
        assertTrue(ApiHelper.createAgent(token, "Salma", "salma@example.com", "01733333333", "pass123").first)
        val body = JSONObject().put("name", "Nila").put("email", "nila@example.com").put("password", "pass456")
        // A raw post without a phone is accepted too, and its body holds the new agent's id, which
        // is used for the deletes below.
        val (posted, created) = ApiHelper.post("$base/api/company/agents", body.toString(), token)
        assertTrue(posted)
        // This lambda fetches again each time it is called, so each assertion sees the list as it
        // is at that point.
        val names = { JSONObject(runBlocking { ApiHelper.fetchAgents(token) }.second).getJSONArray("agents").strings("name") }
        assertEquals(listOf("Karim Mia", "Salma", "Nila"), names())
        val id = JSONObject(created).getString("id")
        // The status is the second element for delete, because deleteRequest returns (text,
        // status). The second delete of the same id gets a 404 with the server's message.
        assertEquals(200, ApiHelper.delete("$base/api/company/agents/$id", token).second)
        assertEquals("Agent not found" to 404, ApiHelper.delete("$base/api/company/agents/$id", token))
        assertEquals(listOf("Karim Mia", "Salma"), names())
    }

    @Test
    fun dashboardFiguresAndDueComeFromTheData() = runBlocking {
        val token = owner()
        val stats = JSONObject(ApiHelper.fetchDashboardStats(token).second)
        assertEquals(12, stats.getInt("totalTransactions"))
        assertEquals(3900.0, stats.getDouble("successAmount"), 0.0)
        assertEquals(39.0, stats.getDouble("due"), 1e-9)
        // After paying, the due reads 0, and a second payment is refused because nothing is owed.
        assertTrue(ApiHelper.payDue(token).first)
        assertEquals(0.0, JSONObject(ApiHelper.fetchDashboardStats(token).second).getDouble("due"), 1e-9)
        assertEquals(false to "No due to pay", ApiHelper.payDue(token))
    }

    @Test
    fun transactionsAreFilteredSearchedAndPagedByRole() = runBlocking {
        val token = owner()
        val agent = signIn("agent@example.com", "agent123", "agent")
        val filters = JSONObject(ApiHelper.fetchTransactionsFilters(token, "company_owner").second)
        assertEquals("[\"Nagad\",\"Rocket\",\"bKash\"]", filters.getJSONArray("providers").toString())
        assertTrue("Karim Mia" in filters.getJSONArray("agents").strings("name"))
        // An agent's filters come back with an empty agents list.
        assertEquals(0, JSONObject(ApiHelper.fetchTransactionsFilters(agent, "Agent").second).getJSONArray("agents").length())
        val ids = { result: Pair<Boolean, String> -> JSONObject(result.second).getJSONArray("data").strings("trxId") }
        assertEquals(listOf("TRX009"), ids(ApiHelper.fetchTransactions(token, "company_owner", "bKash", "d1", "all", "success", "")))
        assertEquals(listOf("TRX004", "TRX008"), ids(ApiHelper.fetchTransactions(agent, "Agent", "all", "", "all", "success", "trx00")))
        // All 12 transactions fit on the first page, so page 2 is empty.
        assertEquals(12, ids(ApiHelper.fetchTransactions(token, "company_owner", "all", "all", "all", "all", "")).size)
        assertEquals(emptyList<String>(), ids(ApiHelper.fetchTransactions(token, "company_owner", "all", "all", "all", "all", "", page = 2)))
        // An owner's token used with the agent role is refused.
        assertEquals(false to "Only agents may do this", ApiHelper.fetchTransactions(token, "Agent", "all", "all", "all", "all", ""))
    }

    @Test
    fun publicSettingsOrNullWhenTheServerFails() = runBlocking {
        assertEquals("16247", ApiHelper.getPublicSettings()!!.getString("supportPhone"))
        val settings = Backend.settings
        Backend.settings = null
        try {
            assertNull(ApiHelper.getPublicSettings())
        } finally {
            Backend.settings = settings
        }
    }

    @Test
    fun errorBodiesAndNetworkFailuresBecomeMessages() = runBlocking {
        // A blank body or one without a message gives the generic text. A JSON message is returned
        // as it is, and a non-JSON body is shown with a prefix.
        assertEquals("Unknown API error", ApiHelper.parseErrorResponse(" "))
        assertEquals("Unknown API error", ApiHelper.parseErrorResponse("{}"))
        assertEquals("Nope", ApiHelper.parseErrorResponse("{\"message\":\"Nope\"}"))
        assertEquals("Server Error: <html>", ApiHelper.parseErrorResponse("<html>"))
        // Nothing listens on port 1 of the loopback, so the connection throws and sendRequest's
        // catch turns it into (false, "Network Error").
        assertEquals(false to "Network Error", ApiHelper.post("http://127.0.0.1:1/api", "{}", "token"))
    }
}
