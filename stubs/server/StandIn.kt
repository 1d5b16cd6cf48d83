// Stand-in for the app's backend: the one server behind https://service.example,
// https://store-server.example and https://mirror-app.example, served over HTTPS on this machine
// (stub.ip:443). It keeps accounts, sign-ins, pairings, cars, links, plans and the live relay in
// memory and answers from that state.
package stubs

import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.time.Instant
import java.time.YearMonth
import java.time.ZoneOffset
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

object StandIn {
    /** Says whether a purchase (productId, purchaseToken) is paid; only a test may replace it. */
    @Volatile var paid: (String, String) -> Boolean = { _, _ -> false }

    private class Fail(val code: Int, message: String) : Exception(message)
    private class Account(val email: String, val password: String, val name: String) {
        var plan = "free"
        var expiresAt: Long? = null
        val usage = mutableListOf<LongArray>() // [start, end] of each finished phone session
    }
    private class Car(val id: String, val key: String, var name: String) {
        var owner: String? = null
        var socket: WebSocket? = null
    }
    private class Link(val car: Car, val expires: Long) { var state = "pending" }
    private class Phone(val email: String, val socket: WebSocket, val start: Long) { var stats: String? = null }

    private const val TEN_MINUTES = 10 * 60_000L
    private val random = SecureRandom()
    private val accounts = HashMap<String, Account>()                 // email -> account
    private val sessions = HashMap<String, String>()                  // sid -> email
    private val trusted = HashMap<String, MutableSet<String>>()       // device cookie -> emails
    private val mailed = HashMap<String, Pair<String, Long>>()        // email -> code, expiry
    private val pairCodes = HashMap<String, Pair<String, Long>>()     // code -> email, expiry
    private val tokens = HashMap<String, String>()                    // device token -> email
    private val cars = HashMap<String, Car>()
    private val links = HashMap<String, Link>()
    private val phones = mutableListOf<Phone>()
    private var up = false

    /** Starts the server once per class loader; a port already bound means another copy is up. */
    @Synchronized fun ensureUp() {
        if (up) return
        val server = MockWebServer()
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.useHttps(sslContext().socketFactory, false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = try {
                synchronized(this@StandIn) { route(request) }
            } catch (e: Fail) {
                reply(e.code, mapOf("error" to e.message))
            } catch (e: Exception) {
                reply(400, mapOf("error" to "Bad request: ${e.message}"))
            }
        }
        val ip = System.getProperty("stub.ip", "127.0.0.1")
        try {
            // The server always uses port 443 on the stub.ip address. If that port is already
            // bound, this copy shuts its own server down and still marks itself up, so requests go
            // to whichever process holds the port.
            server.start(InetAddress.getByName(ip), 443)
            log("stub: serving https://$ip:443")
        } catch (e: BindException) {
            runCatching { server.shutdown() }
            log("stub: $ip:443 already bound, using the copy that is up")
        }
        up = true
    }

    @JvmStatic fun main(args: Array<String>) {
        ensureUp()
        Thread.currentThread().join()
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore") ?: error("-Dstub.keystore is not set")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.path.orEmpty().substringBefore('?')
        val text = r.body.readUtf8()
        val b = if (text.isBlank()) JSONObject() else JSONObject(text)
        when ("${r.method} $path") {
            "POST /api/register" -> return register(r, b)
            "POST /api/login" -> return login(r, b)
            "GET /api/logout" -> {
                cookies(r)["sid"]?.let { sessions.remove(it) }
                return reply(200, mapOf("ok" to true), "sid=; Path=/; Max-Age=0; Secure; HttpOnly")
            }
            "GET /api/me" -> account(r).let { a ->
                return reply(200, mapOf("name" to a.name, "email" to a.email, "plan" to plan(a),
                    "mirror" to tokens.containsValue(a.email), "devices" to cars.values.any { it.owner == a.email }))
            }
            "GET /api/usage" -> return usage(account(r))
            "POST /api/account/delete" -> return delete(account(r), b)
            "POST /api/live/pair" -> {
                val a = account(r)
                pairCodes.values.removeIf { it.second < now() }
                var code: String
                do code = "%06d".format(random.nextInt(1_000_000)) while (code in pairCodes)
                pairCodes[code] = a.email to now() + TEN_MINUTES
                log("stub: pair code $code for ${a.email}")
                return reply(200, mapOf("code" to code))
            }
            "POST /api/live/pair/claim" -> {
                val (email, expires) = pairCodes.remove(b.str("code")) ?: throw Fail(404, "Unknown or used code")
                if (expires < now() || email !in accounts) throw Fail(404, "Unknown or used code")
                val token = newId()
                tokens[token] = email
                log("stub: paired ${b.str("name")} to $email")
                return reply(200, mapOf("token" to token, "user" to accounts[email]!!.name))
            }
            // "user" is the account name, the one the app keeps from /api/me and compares.
            "GET /api/live/device" -> return reply(200, mapOf("user" to accounts[deviceUser(r)]!!.name))
            "POST /api/car/link" -> return carLink(b)
            "GET /api/app/latest" -> {
                val file = File("stubs/server/latest.json")
                if (!file.isFile) throw Fail(404, "No release published")
                return reply(200, JSONObject(file.readText()))
            }
            "POST /api/billing/verify" -> return verify(account(r), b)
            "GET /api/billing/status" -> return reply(200, status(account(r)))
            "GET /api/live/ws" -> return MockResponse().withWebSocketUpgrade(phoneListener(deviceUser(r)))
            "GET /api/live/car" -> {
                val car = cars.values.firstOrNull { it.key == bearer(r) && it.owner != null } ?: throw Fail(401, "Car not linked")
                return MockResponse().withWebSocketUpgrade(carListener(car))
            }
        }
        if (path.startsWith("/api/link/")) {
            val rest = path.removePrefix("/api/link/")
            if (r.method == "GET" && '/' !in rest) return getLink(account(r), rest)
            if (r.method == "POST" && rest.endsWith("/approve")) return approve(account(r), rest.removeSuffix("/approve"))
        }
        throw Fail(404, "Not found")
    }

    // ---- accounts ----

    private fun register(r: RecordedRequest, b: JSONObject): MockResponse {
        val email = b.str("email").trim().lowercase()
        val password = b.str("password")
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Fail(400, "Enter a valid email address")
        if (password.length < 8) throw Fail(400, "The password needs at least 8 characters")
        if (email in accounts) throw Fail(409, "This email is already registered")
        val name = (b.opt("name") as? String)?.trim().orEmpty().ifEmpty { email }
        accounts[email] = Account(email, password, name)
        log("stub: registered $email")
        return signIn(email, cookies(r)["device"])
    }

    private fun login(r: RecordedRequest, b: JSONObject): MockResponse {
        val a = accounts[b.str("user").trim().lowercase()]
        if (a == null || a.password != b.str("password")) throw Fail(401, "Wrong email or password")
        val device = cookies(r)["device"]
        if (device == null || a.email !in trusted[device].orEmpty()) {
            val otp = b.opt("otp") as? String
            if (otp == null) {
                val code = "%06d".format(random.nextInt(1_000_000))
                mailed[a.email] = code to now() + TEN_MINUTES
                // No mail is sent. The code is only printed and appended to the stub.log file, and
                // tests read it back from there with mailedCode.
                log("MAIL to=${a.email} code=$code")
                return reply(401, mapOf("error" to "Enter the code we mailed you", "needOtp" to true))
            }
            val sent = mailed[a.email]
            if (sent == null || sent.first != otp.trim() || sent.second < now()) {
                return reply(401, mapOf("error" to "Wrong or expired code", "needOtp" to true))
            }
            mailed.remove(a.email)
        }
        return signIn(a.email, device)
    }

    private fun signIn(email: String, device: String?): MockResponse {
        val id = device ?: newId()
        trusted.getOrPut(id) { mutableSetOf() }.add(email)
        val sid = newId()
        sessions[sid] = email
        return reply(200, mapOf("email" to email), "sid=$sid; Path=/; Secure; HttpOnly",
            "device=$id; Path=/; Max-Age=31536000; Secure; HttpOnly")
    }

    private fun usage(a: Account): MockResponse {
        val month = YearMonth.now(ZoneOffset.UTC)
        val open = phones.filter { it.email == a.email }.map { longArrayOf(it.start, now()) }
        val spans = (a.usage + open).filter { YearMonth.from(Instant.ofEpochMilli(it[0]).atZone(ZoneOffset.UTC)) == month }
        val seconds = spans.sumOf { (it[1] - it[0]) / 1000 }
        return reply(200, mapOf("user" to a.email, "month" to month.toString(), "plan" to plan(a), "minutes" to seconds / 60,
            "seconds" to seconds, "sessions" to spans.size, "active" to open.isNotEmpty()))
    }

    private fun delete(a: Account, b: JSONObject): MockResponse {
        if (b.opt("password") != a.password) throw Fail(403, "Wrong password")
        accounts.remove(a.email)
        sessions.values.removeIf { it == a.email }
        trusted.values.forEach { it.remove(a.email) }
        mailed.remove(a.email)
        pairCodes.values.removeIf { it.first == a.email }
        tokens.values.removeIf { it == a.email }
        phones.filter { it.email == a.email }.forEach { it.socket.close(1000, "account deleted") }
        cars.values.filter { it.owner == a.email }.forEach { car ->
            car.socket?.close(1000, "account deleted")
            cars.remove(car.id)
            links.values.removeIf { it.car === car }
        }
        log("stub: deleted ${a.email}")
        return reply(200, mapOf("ok" to true))
    }

    // ---- cars and links (the stand-in plays the car's side) ----

    private fun carLink(b: JSONObject): MockResponse {
        val id = b.opt("car") as? String
        val car = if (id != null) cars[id] ?: throw Fail(404, "Unknown car")
        else Car("car-" + newId().take(8), newId(), "Car").also { cars[it.id] = it }
        (b.opt("name") as? String)?.takeIf { it.isNotBlank() }?.let { car.name = it }
        val token = newId()
        links[token] = Link(car, now() + TEN_MINUTES)
        return reply(200, mapOf("token" to token, "car" to car.id, "key" to car.key, "url" to "https://store-server.example/link/$token"))
    }

    private fun link(token: String) = links[token]?.takeIf { it.expires > now() } ?: throw Fail(404, "Link not found or expired")

    private fun getLink(a: Account, token: String): MockResponse {
        val l = link(token)
        val body = mutableMapOf<String, Any?>("state" to l.state, "device" to l.car.name, "you" to a.email,
            "expires" to l.expires, "direction" to "car")
        l.car.owner?.let { body["owner"] = it }
        return reply(200, body)
    }

    private fun approve(a: Account, token: String): MockResponse {
        val l = link(token)
        if (l.car.owner != null && l.car.owner != a.email) throw Fail(409, "This car is linked to another account")
        l.car.owner = a.email
        l.state = "approved"
        log("stub: ${l.car.id} linked to ${a.email}")
        return reply(200, mapOf("state" to l.state))
    }

    // ---- billing ----

    private fun plan(a: Account): String {
        if (a.expiresAt?.let { it <= now() } == true) { a.plan = "free"; a.expiresAt = null }
        return a.plan
    }

    private fun status(a: Account) = plan(a).let { plan ->
        mapOf("plan" to plan, "expiresAt" to a.expiresAt?.let { Instant.ofEpochMilli(it).toString() }, "free" to (plan == "free"))
    }

    private fun verify(a: Account, b: JSONObject): MockResponse {
        val product = b.str("productId")
        val tier = when {
            "pro" in product -> "pro"
            "light" in product -> "light"
            else -> throw Fail(400, "Unknown product")
        }
        if (!paid(product, b.str("purchaseToken"))) return reply(202, mapOf("plan" to "free", "free" to true, "expiresAt" to null))
        a.plan = tier
        // A paid plan lasts a fixed 30 days from verification, whatever the product. plan() drops
        // it back to free on the first read after that time.
        a.expiresAt = now() + 30L * 24 * 3600_000
        return reply(200, status(a))
    }

    // ---- live relay ----

    private fun phoneListener(email: String) = object : WebSocketListener() {
        var phone: Phone? = null
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StandIn) {
            // The ICE server list always holds a single STUN entry on stub.ip port 3478.
            val ice = listOf(mapOf("urls" to "stun:${System.getProperty("stub.ip", "127.0.0.1")}:3478"))
            webSocket.send(JSONObject(mapOf("type" to "joined", "iceServers" to ice)).toString())
            phone = Phone(email, webSocket, now()).also { phones += it }
            log("stub: phone of $email joined")
        }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StandIn) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
            when (m.opt("type")) {
                "phone-stats" -> phone?.stats = text
                else -> {
                    val car = cars[m.opt("to") as? String]
                    if (car?.owner != email) log("stub: phone message for unknown car dropped: $text")
                    else car.socket?.send(m.apply { remove("to"); put("from", "phone") }.toString())
                }
            }
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            end()
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = end()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()
        private fun end() = synchronized(this@StandIn) {
            val p = phone ?: return@synchronized
            phone = null
            phones.remove(p)
            accounts[p.email]?.usage?.add(longArrayOf(p.start, now()))
            log("stub: phone of $email left after ${(now() - p.start) / 1000} s, last stats ${p.stats}")
        }
    }

    private fun carListener(car: Car) = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@StandIn) {
            car.socket?.close(1000, "replaced")
            car.socket = webSocket
            webSocket.send(JSONObject(mapOf("type" to "joined", "id" to car.id)).toString())
            log("stub: ${car.id} joined")
        }
        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@StandIn) {
            val m = runCatching { JSONObject(text) }.getOrNull() ?: return@synchronized
            toPhones(car, m.put("from", car.id))
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            gone(webSocket)
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)
        private fun gone(webSocket: WebSocket) = synchronized(this@StandIn) {
            if (car.socket !== webSocket) return@synchronized
            car.socket = null
            toPhones(car, JSONObject(mapOf("type" to "car-gone", "id" to car.id)))
            log("stub: ${car.id} left")
        }
    }

    private fun toPhones(car: Car, m: JSONObject) = phones.filter { it.email == car.owner }.forEach { it.socket.send(m.toString()) }

    // ---- helpers ----

    private fun now() = System.currentTimeMillis()
    private fun newId() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun JSONObject.str(key: String) = opt(key) as? String ?: throw Fail(400, "Missing $key")
    private fun bearer(r: RecordedRequest) = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun deviceUser(r: RecordedRequest) = tokens[bearer(r)]?.takeIf { it in accounts } ?: throw Fail(401, "Unknown device")
    private fun account(r: RecordedRequest) = cookies(r)["sid"]?.let { sessions[it] }?.let { accounts[it] } ?: throw Fail(401, "Sign in first")

    private fun cookies(r: RecordedRequest) = r.headers.values("Cookie").flatMap { it.split(';') }
        .filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }

    private fun reply(code: Int, body: Any, vararg cookies: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody((body as? JSONObject ?: JSONObject(body as Map<*, *>)).toString())
        .apply { cookies.forEach { addHeader("Set-Cookie", it) } }

    private fun log(line: String) {
        println(line)
        System.getProperty("stub.log")?.let { runCatching { File(it).appendText(line + "\n") } }
    }
}
