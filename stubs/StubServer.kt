/*
 * Stand-in for the app's WordPress REST back ends, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 serving the push server (/wp-json/app-push/v1) and the tracking server
 * (/wp-json/tracking-location/v1). stubs/hosts, given to the JVM, points push.example and
 * app.example at it; its RSA keystore (made by android-prep.sh) is also the JVM's trust store.
 * Tests and the start run start and stop it in their own JVM.
 */
package ir.ixdetec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private const val PUSH = "/wp-json/app-push/v1"
    private const val TRACKING = "/wp-json/tracking-location/v1"

    class Message(val id: Long, val channel: String, val json: JSONObject)

    class Point(val token: String, val json: JSONObject)

    private val lock = Object()
    private var server: HttpsServer? = null
    private var stopped = false
    private var nextId = 1L
    private val messages = mutableListOf<Message>()
    private val devices = mutableMapOf<String, String>()
    private val points = mutableListOf<Point>()

    /** Whether /poll answers with push switched on. */
    @Volatile var enabled = true

    /** When set, /register assigns this channel instead of the one asked for. */
    @Volatile var assignChannel: String? = null

    fun start(port: Int = 443) {
        val ks = KeyStore.getInstance("PKCS12")
        val password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray()
        FileInputStream(System.getProperty("javax.net.ssl.trustStore")).use { ks.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, password)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        synchronized(lock) {
            stopped = false
            nextId = 1L
            messages.clear()
            devices.clear()
            points.clear()
        }
        enabled = true
        assignChannel = null
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { ex -> runCatching { handle(ex) }.onFailure { ex.close() } }
            start()
        }
    }

    fun stop() {
        synchronized(lock) {
            stopped = true
            lock.notifyAll()
        }
        server?.stop(0)
        server = null
    }

    /** The push server's admin side: queues a message under the next id and returns it. */
    fun send(title: String, body: String, url: String = "", imageUrl: String = "", channel: String = "ixdetec"): JSONObject =
        synchronized(lock) {
            val json = JSONObject()
                .put("id", nextId)
                .put("title", title)
                .put("body", body)
                .put("url", url)
                .put("image_url", imageUrl)
            messages += Message(nextId++, channel, json)
            lock.notifyAll()
            json
        }

    fun channelOf(deviceUuid: String): String? = synchronized(lock) { devices[deviceUuid] }

    fun trackedPoints(): List<Point> = synchronized(lock) { points.toList() }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            method == "POST" && path == "$PUSH/register" -> {
                val req = JSONObject(ex.requestBody.readBytes().decodeToString())
                val uuid = req.getString("device_uuid")
                val channel = assignChannel ?: req.optString("channel", "ixdetec")
                synchronized(lock) { devices[uuid] = channel }
                reply(ex, 200, JSONObject().put("channel", channel))
            }
            method == "GET" && path == "$PUSH/poll" -> {
                val q = query(ex)
                val after = q["after_id"]?.toLongOrNull() ?: 0L
                val channel = q["channel"] ?: "ixdetec"
                val deadline = System.currentTimeMillis() + 1000L * (q["wait"]?.toLongOrNull() ?: 0L)
                val found = synchronized(lock) {
                    var list = pending(after, channel)
                    while (list.isEmpty() && !stopped && System.currentTimeMillis() < deadline) {
                        lock.wait(maxOf(1L, deadline - System.currentTimeMillis()))
                        list = pending(after, channel)
                    }
                    list
                }
                reply(ex, 200, JSONObject().put("enabled", enabled).put("messages", JSONArray(found.map { it.json })))
            }
            method == "POST" && path == "$PUSH/send" -> {
                val req = JSONObject(ex.requestBody.readBytes().decodeToString())
                val msg = send(
                    req.optString("title"),
                    req.optString("body"),
                    req.optString("url"),
                    req.optString("image_url"),
                    req.optString("channel", "ixdetec"),
                )
                println("stub: queued push $msg")
                reply(ex, 200, msg)
            }
            method == "POST" && path == "$TRACKING/track" -> {
                val token = ex.requestHeaders.getFirst("X-Device-Token")
                if (token == null) {
                    reply(ex, 401, JSONObject().put("ok", false))
                    return
                }
                val point = JSONObject(ex.requestBody.readBytes().decodeToString())
                synchronized(lock) { points += Point(token, point) }
                println("stub: tracked $point")
                reply(ex, 200, JSONObject().put("ok", true))
            }
            method == "GET" -> {
                val file = File(path.trimStart('/'))
                if (path.contains("..") || !file.isFile) {
                    reply(ex, 404, JSONObject().put("error", "not_found"))
                } else {
                    val bytes = file.readBytes()
                    ex.sendResponseHeaders(200, bytes.size.toLong())
                    ex.responseBody.use { it.write(bytes) }
                }
            }
            else -> reply(ex, 404, JSONObject().put("error", "not_found"))
        }
    }

    private fun pending(after: Long, channel: String): List<Message> =
        messages.filter { it.id > after && it.channel == channel }

    private fun query(ex: HttpExchange): Map<String, String> =
        ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }

    private fun reply(ex: HttpExchange, status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
