/*
 * Stand-in for the servers that the app reaches and that can't be had here: the probe hosts, the
 * two speed-test servers, the IP echo server and the update server (and the feature stubs beside
 * this file). It answers on this machine, HTTPS on 127.0.0.1:443 and plain HTTP on 127.0.0.1:80,
 * with the self-signed certificate in stubs/keystore.p12 (password "stubpass"), which the test JVM
 * trusts.
 * The app's host names reach it through the JVM's hosts file (-Djdk.net.hosts.file, see pom.xml),
 * which useHosts() fills from one of the stubs/hosts* files. -Dstubs.address moves it to another
 * loopback address, so that two builds on one machine can each run their own.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

object StubServer {
    /** The folder of this file, where the data files lie. */
    val dir = File(System.getProperty("stubs.dir", "stubs"))

    private val handlers = linkedMapOf(
        // The speed-test servers: download.php?size=N sends N megabytes (the app asks for 50, and
        // 0 to ping), __down?bytes=N sends N bytes.
        "/download.php" to HttpHandler { send(it, query(it)["size"]?.toLongOrNull()?.times(1_000_000)?.toString()) },
        "/__down" to HttpHandler { send(it, query(it)["bytes"]) },
        "/upload.php" to HttpHandler { receive(it) },
        "/__up" to HttpHandler { receive(it) },
        // The update server answers with stubs/update.json as it stands, or with the file that
        // -Dstubs.update names (a variant beside it, or any path); a file that is not there is a 404.
        "/v3/app/gl/check.php" to HttpHandler { dir.resolve(System.getProperty("stubs.update", "update.json")).let { f -> if (f.isFile) reply(it, 200, f.readText()) else reply(it, 404, "") } },
        // The IP echo server answers with the address that the request came from.
        "/plain" to HttpHandler { echoed = it.remoteAddress.address.hostAddress; reply(it, 200, echoed!!, "text/plain") },
        "/v1/threats" to HttpHandler { ThreatsStub.document(it) },
        // The account and billing server of the profile and Pro screens (AccountStub.kt).
        "/auth/" to HttpHandler { AccountStub.handle(it) },
        "/account/" to HttpHandler { AccountStub.handle(it) },
        "/billing/" to HttpHandler { AccountStub.handle(it) },
        // Any other path, as the probe hosts answer a HEAD request.
        "/" to HttpHandler { reply(it, 200, "") },
    )

    private val address = System.getProperty("stubs.address", "127.0.0.1")
    private var started = false

    /** The last address that the IP echo server answered with. */
    @Volatile var echoed: String? = null

    /** Starts both listeners once per JVM; a second caller finds them running. */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        val loopback = InetAddress.getByName(address)
        val https: HttpsServer
        val http: HttpServer
        try {
            https = HttpsServer.create(InetSocketAddress(loopback, 443), 0)
            http = HttpServer.create(InetSocketAddress(loopback, 80), 0)
        } catch (e: BindException) {
            log("port 443 or 80 is taken: another stand-in answers there")
            return
        }
        https.httpsConfigurator = HttpsConfigurator(sslContext())
        for (server in listOf(https, http)) {
            handlers.forEach { (path, handler) -> server.createContext(path, logged(handler)) }
            server.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub").apply { isDaemon = true } }
            server.start()
        }
        log("listening on $address:443 (HTTPS) and $address:80 (HTTP)")
    }

    /** Points the app's host names as stubs/[name] says, e.g. "hosts" or "hosts-offline". */
    fun useHosts(name: String) {
        val target = File(System.getProperty("jdk.net.hosts.file") ?: error("jdk.net.hosts.file is not set"))
        target.parentFile.mkdirs()
        target.writeText(File(dir, name).readText().replace("127.0.0.1", address))
        log("host names as in stubs/$name")
    }

    fun log(message: String) = println("[stub] $message")

    fun query(exchange: HttpExchange): Map<String, String> =
        (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    fun reply(exchange: HttpExchange, status: Int, body: String, type: String = "application/json") {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        val head = exchange.requestMethod == "HEAD" || bytes.isEmpty()
        exchange.sendResponseHeaders(status, if (head) -1 else bytes.size.toLong())
        if (!head) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun send(exchange: HttpExchange, count: String?) {
        val total = count?.toLongOrNull() ?: 0L
        exchange.sendResponseHeaders(200, if (total == 0L) -1 else total)
        if (total > 0) exchange.responseBody.use { out ->
            val chunk = ByteArray(64 * 1024)
            var left = total
            while (left > 0) {
                val n = minOf(left, chunk.size.toLong()).toInt()
                out.write(chunk, 0, n)
                left -= n
            }
        }
        exchange.close()
    }

    private fun receive(exchange: HttpExchange) {
        val read = exchange.requestBody.use { it.readBytes().size }
        reply(exchange, 200, """{"received":$read}""")
    }

    private fun logged(handler: HttpHandler) = HttpHandler { exchange ->
        log("${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")}${exchange.requestURI}")
        try {
            handler.handle(exchange)
        } catch (e: Exception) {
            log("failed: $e")
            exchange.close()
        }
    }

    private fun sslContext(): SSLContext {
        val password = "stubpass".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        File(dir, "keystore.p12").inputStream().use { keys.load(it, password) }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, password)
        return SSLContext.getInstance("TLS").apply { init(factory.keyManagers, null, null) }
    }
}
