// Replacement for the app's backend (a server that can't be had), on this machine: keeps customers, checks
// passwords, holds sessions by cookie, updates profiles, stores cards, takes password-reset requests and serves
// the company. Settings: -Dbackend.port (8765), -Dbackend.country (USA; CAN for a Canadian run).
package backend

import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID

class BackendServer(port: Int, private val country: String) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val json = Moshi.Builder().build().adapter<Map<String, Any?>>(
        Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))
    private val customers = mutableMapOf<String, MutableMap<String, Any?>>() // by id
    private val sessions = mutableMapOf<String, String>() // session -> customer id
    val resetRequests = mutableListOf<String>()

    private class Refusal(val status: Int, val reason: String) : Exception(reason)

    init {
        server.createContext("/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/')
        val body = exchange.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { json.fromJson(it) }.orEmpty()
        val session = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim() }.firstOrNull { it.startsWith("session=") }?.removePrefix("session=")
        val (status, answer) = try {
            200 to when {
                path == "/company" -> mapOf("name" to "Sample Eatery", "address" to mapOf("country" to country))
                path == "/customer/login" -> signIn(exchange, body)
                path == "/customer/signup" -> signUp(exchange, body)
                path == "/customer/profile" && exchange.requestMethod == "GET" -> public(customer(session))
                path == "/customer/profile" -> public(customer(session).apply {
                    listOf("firstName", "lastName", "phone", "isOptout").forEach { key -> body[key]?.let { put(key, it) } }
                })
                path == "/customer/password/reset" -> {
                    val email = body["email"] as? String
                    if (customers.values.none { it["email"] == email }) throw Refusal(404, "No account was found for this email address.")
                    resetRequests += email!!
                    null
                }
                path.startsWith("/customer/") && path.endsWith("/cards") -> addCard(path.split("/")[2], customer(session), body)
                else -> throw Refusal(404, "Unknown request.")
            }
        } catch (refusal: Refusal) {
            refusal.status to mapOf("isSuccessful" to false, "reason" to refusal.reason)
        }
        val bytes = answer?.let { json.toJson(it).toByteArray() } ?: ByteArray(0)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun customer(session: String?) =
        session?.let { sessions[it] }?.let { customers[it] } ?: throw Refusal(401, "Please log in first.")

    private fun public(customer: Map<String, Any?>) = customer - "password" - "cards" - "facebookToken"

    private fun openSession(exchange: HttpExchange, customer: Map<String, Any?>): Map<String, Any?> {
        val session = UUID.randomUUID().toString()
        sessions[session] = customer["id"] as String
        exchange.responseHeaders.add("Set-Cookie", "session=$session; Path=/")
        return public(customer)
    }

    private fun newCustomer(fields: Map<String, Any?>) = fields.toMutableMap().also {
        it["id"] = UUID.randomUUID().toString()
        it["cards"] = mutableListOf<Map<String, Any?>>()
        customers[it["id"] as String] = it
    }

    private fun signIn(exchange: HttpExchange, body: Map<String, Any?>): Map<String, Any?> = when ((body["type"] as? Double)?.toInt()) {
        1 -> customers.values.firstOrNull { it["email"] == body["email"] && it["password"] == body["password"] }
            ?.let { openSession(exchange, it) } ?: throw Refusal(401, "The email or password you entered is incorrect.")
        3 -> {
            val token = body["accessToken"] as? String ?: throw Refusal(401, "Facebook sign-in gave no access token.")
            val customer = customers.values.firstOrNull { it["facebookToken"] == token }
                ?: newCustomer(mapOf("firstName" to "", "lastName" to "", "email" to "", "facebookToken" to token))
            openSession(exchange, customer)
        }
        else -> throw Refusal(400, "Unknown sign-in type.")
    }

    private fun signUp(exchange: HttpExchange, body: Map<String, Any?>): Map<String, Any?> {
        val email = body["email"] as? String
        if (email.isNullOrBlank() || (body["password"] as? String).isNullOrEmpty()) throw Refusal(400, "An email and a password are needed.")
        if (customers.values.any { it["email"] == email }) throw Refusal(409, "An account already exists for $email.")
        return openSession(exchange, newCustomer(body - "id"))
    }

    @Suppress("UNCHECKED_CAST")
    private fun addCard(userId: String, customer: MutableMap<String, Any?>, body: Map<String, Any?>): Map<String, Any?> {
        if (customer["id"] != userId) throw Refusal(403, "This card can't be added to another customer.")
        val number = body["cardNumber"] as? String ?: throw Refusal(400, "The card number is missing.")
        val card = body - "cardNumber" - "cvv" + mapOf(
            "id" to ((body["id"] as? String) ?: UUID.randomUUID().toString()),
            "isLocal" to false, "lastFour" to number.takeLast(4), "cardNumberEnding" to number.takeLast(4))
        val cards = customer["cards"] as MutableList<Map<String, Any?>>
        cards.removeAll { it["id"] == card["id"] }
        cards += card
        return card
    }
}

fun main() {
    val port = System.getProperty("backend.port", "8765").toInt()
    BackendServer(port, System.getProperty("backend.country", "USA")).start()
    println("Backend replacement on http://localhost:$port/")
}
