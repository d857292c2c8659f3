/*
 * Stand-in for the app's backend, which can't be had here. An in-memory HTTP server on 127.0.0.1
 * (a free port) that serves the endpoints ApiHelper calls and does their work on seeded data: one
 * company owner, one agent, one device and a dozen payment messages; the due is 1% of what was
 * paid in. Touching Backend starts it and points ApiHelper at it through the system property
 * api.base.url. Each OTP it "sends" by SMS is kept in [sms] under the phone number, where the
 * tests and the start read it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object Backend {
    class User(val id: String, val name: String, val email: String, var password: String, var phone: String, val role: String)
    class Device(val id: String, val code: String, val name: String, val customName: String)
    class Fail(val status: Int, message: String) : Exception(message)

    val users = mutableListOf(
        User("u1", "Rahim Uddin", "owner@example.com", "owner123", "01711111111", "company_owner"),
        User("u2", "Karim Mia", "agent@example.com", "agent123", "01722222222", "agent")
    )
    var companyName = "Demo Traders"
    val devices = mutableListOf(Device("d1", "DEV-001", "Pixel 7", "Counter 1"))
    val messages = (1..12).map { i ->
        JSONObject().put("trxId", "TRX%03d".format(i)).put("sender", "018100000%02d".format(i))
            .put("amount", 100.0 * i).put("provider", listOf("bKash", "Nagad", "Rocket")[i % 3])
            .put("status", listOf("success", "success", "pending", "failed")[i % 4])
            .put("agentId", if (i % 2 == 0) "u2" else "").put("deviceId", if (i % 4 == 0) "" else "d1")
    }
    var settings: JSONObject? = JSONObject().put("supportPhone", "16247")
    var paid = 0.0
    val sms = mutableMapOf<String, String>()
    private val tokens = mutableMapOf<String, User>()
    private val random = SecureRandom()

    val url: String = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
        createContext("/") { exchange -> synchronized(this@Backend) { answer(exchange) } }
        start()
        "http://127.0.0.1:${address.port}"
    }.also { System.setProperty("api.base.url", it) }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            route(exchange)
        } catch (f: Fail) {
            f.status to JSONObject().put("message", f.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Pair<Int, JSONObject> {
        val path = exchange.requestURI.path
        val last = path.substringAfterLast('/')
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val text = exchange.requestBody.bufferedReader().readText()
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val caller = tokens[exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
        fun user() = caller ?: throw Fail(401, "Unauthorized")
        fun owner() = user().also { if (it.role != "company_owner") throw Fail(403, "Only the company owner may do this") }
        return when ("${exchange.requestMethod} $path") {
            "GET /api/public/settings" ->
                200 to JSONObject().put("success", true).put("data", settings ?: throw Fail(503, "Settings unavailable"))
            "POST /api/auth/login" -> {
                val found = signIn(body)
                if (found.role != body.optString("role")) throw Fail(403, "Wrong role for this account")
                sendOtp(found.phone)
            }
            "POST /api/auth/verify-login" -> {
                val found = signIn(body)
                takeOtp(found.phone, body.optString("otp"))
                val token = UUID.randomUUID().toString()
                tokens[token] = found
                200 to JSONObject().put("token", token).put("user", profile(found))
            }
            "POST /api/auth/send-otp" ->
                sendOtp(users.find { it.phone == body.optString("phone") }?.phone ?: throw Fail(404, "No user has this phone"))
            "GET /api/auth/me" -> 200 to profile(user())
            "POST /api/auth/update-profile" -> {
                val me = user()
                me.phone = body.optString("phone").ifBlank { throw Fail(400, "Phone is required") }
                if (me.role == "company_owner") companyName = body.optString("companyName").ifBlank { companyName }
                200 to profile(me)
            }
            "POST /api/auth/change-password" -> {
                val me = user()
                val newPassword = body.optString("newPassword")
                if (newPassword.length < 6) throw Fail(400, "Password must be at least 6 characters")
                takeOtp(me.phone, body.optString("otp"))
                me.password = newPassword
                200 to JSONObject().put("message", "Password changed")
            }
            "POST /api/devices/activate" -> {
                owner()
                val code = body.optString("deviceCode")
                if (devices.any { it.code == code }) throw Fail(409, "Device already registered")
                val device = Device("d${devices.size + 1}", code, body.optString("deviceName"), body.optString("customName"))
                devices += device
                201 to deviceJson(device)
            }
            "GET /api/company/devices" -> { owner(); 200 to JSONObject().put("devices", JSONArray(devices.map(::deviceJson))) }
            "GET /api/company/agents" -> { owner(); 200 to JSONObject().put("agents", JSONArray(agents().map(::profile))) }
            "POST /api/company/agents" -> {
                owner()
                val (name, email, password) = listOf("name", "email", "password").map { body.optString(it) }
                if (name.isBlank() || email.isBlank() || password.isBlank()) throw Fail(400, "Name, email and password are required")
                if (users.any { it.email == email }) throw Fail(409, "Email already in use")
                val agent = User("u${users.size + 1}", name, email, password, body.optString("phone"), "agent")
                users += agent
                201 to profile(agent)
            }
            "GET /api/company/dashboard-stats" -> {
                owner()
                200 to JSONObject().put("totalTransactions", messages.size).put("successAmount", successAmount())
                    .put("pendingCount", messages.count { it.getString("status") == "pending" })
                    .put("devices", devices.size).put("agents", agents().size).put("due", due())
            }
            "POST /api/company/pay-due" -> {
                owner()
                val due = due()
                if (due <= 0) throw Fail(400, "No due to pay")
                paid += due
                200 to JSONObject().put("message", "Due paid").put("paid", due)
            }
            "GET /api/company/payment-messages" -> { owner(); page(messages, query) }
            "GET /api/agent/transactions" -> page(agentMessages(user()), query)
            "GET /api/company/transactions-filters" -> { owner(); filters(messages, agents()) }
            "GET /api/agent/transactions-filters" -> filters(agentMessages(user()), emptyList())
            "DELETE /api/company/agents/$last" -> {
                owner()
                if (!users.removeIf { it.role == "agent" && it.id == last }) throw Fail(404, "Agent not found")
                200 to JSONObject().put("message", "Agent deleted")
            }
            "GET /api/devices/check-registration/$last" -> {
                val device = devices.find { it.code == last }
                200 to JSONObject().put("registered", device != null).put("customName", device?.customName ?: "")
            }
            else -> throw Fail(404, "Not found")
        }
    }

    private fun signIn(body: JSONObject) =
        users.find { it.email == body.optString("email") && it.password == body.optString("password") }
            ?: throw Fail(401, "Invalid email or password")

    private fun sendOtp(phone: String): Pair<Int, JSONObject> {
        sms[phone] = "%06d".format(random.nextInt(1_000_000))
        return 200 to JSONObject().put("message", "OTP sent")
    }

    /** An OTP is good once: a right one is used up, a wrong one leaves it waiting. */
    private fun takeOtp(phone: String, otp: String) {
        if (otp.isEmpty() || sms[phone] != otp) throw Fail(400, "Invalid or expired OTP")
        sms.remove(phone)
    }

    private fun profile(user: User) = JSONObject().put("id", user.id).put("name", user.name).put("email", user.email)
        .put("phone", user.phone).put("role", user.role).put("companyName", companyName)

    private fun deviceJson(device: Device) = JSONObject().put("id", device.id).put("deviceCode", device.code)
        .put("deviceName", device.name).put("customName", device.customName)

    private fun agents() = users.filter { it.role == "agent" }

    private fun agentMessages(user: User) =
        if (user.role == "agent") messages.filter { it.getString("agentId") == user.id } else throw Fail(403, "Only agents may do this")

    private fun successAmount() = messages.filter { it.getString("status") == "success" }.sumOf { it.getDouble("amount") }

    private fun due() = successAmount() / 100 - paid

    private fun page(from: List<JSONObject>, query: Map<String, String>): Pair<Int, JSONObject> {
        val search = query["search"]?.lowercase()
        val found = from.filter { m ->
            listOf("provider", "deviceId", "agentId", "status").all { query[it] == null || m.getString(it) == query[it] } &&
                (search == null || m.getString("trxId").lowercase().contains(search) || m.getString("sender").contains(search))
        }
        val limit = query["limit"]?.toIntOrNull() ?: 50
        val page = query["page"]?.toIntOrNull() ?: 1
        return 200 to JSONObject().put("data", JSONArray(found.drop((page - 1) * limit).take(limit)))
            .put("total", found.size).put("page", page)
    }

    private fun filters(from: List<JSONObject>, agents: List<User>) = 200 to JSONObject()
        .put("providers", JSONArray(from.map { it.getString("provider") }.distinct()))
        .put("statuses", JSONArray(from.map { it.getString("status") }.distinct()))
        .put("devices", JSONArray(devices.map(::deviceJson)))
        .put("agents", JSONArray(agents.map(::profile)))
}
