// Stand-in for the app's servers, which can't be had here: the API and overlay host
// (maps.example) and the OpenStreetMap tile host (tile.openstreetmap.org), played by one
// MockWebServer that is reached as an HTTPS proxy. It keeps its state in memory.
package com.taldavo.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import javax.net.ServerSocketFactory
import okhttp3.MultipartReader
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * [start] points this JVM's HTTPS proxy at the server and makes it trust the server's certificate,
 * so the app's own clients reach it under the host names the app uses.
 */
class StandInServer private constructor() {
    private val gson = Gson()
    private val server = MockWebServer()

    /** username → password */
    val users = mutableMapOf("ranger" to "park2024")
    /** The sessions the server accepts. */
    val tokens = mutableSetOf<String>()
    val plantTypes = mutableListOf(
        plantType(1, "Берёза повислая"), plantType(2, "Дуб черешчатый"),
        plantType(3, "Клён остролистный"), plantType(4, "Липа мелколистная"),
    )
    val nurseries = mutableListOf(nursery(1, "Зелёный сад"), nursery(2, "Кубанский питомник"), nursery(3, "Питомник Южный"))
    /** url path → bytes of every uploaded photo */
    val photos = mutableMapOf<String, ByteArray>()
    val plants = mutableListOf<JsonObject>()
    /** The overlay config served at api/overlay; null when the server has none. */
    var overlay: JsonObject? = overlayConfig("/overlay/park-1.png")
    val overlayImage: ByteArray = png(64, 64) { x, y -> if ((x / 8 + y / 8) % 2 == 0) 0xCCF59E0B.toInt() else 0x66F59E0B }
    /** When set, every API call answers 500. */
    var failing = false
    /** When set, the paths of either host that it matches answer 503 with an error body. */
    var failingPaths: Regex? = null
    /** How long the overlay config takes to come. */
    var overlayDelayMs = 0L
    val tileRequests = AtomicInteger()
    val overlayImageRequests = AtomicInteger()

    private fun dispatch(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse()
        val host = request.getHeader("Host").orEmpty().substringBefore(':')
        val path = request.requestUrl!!.encodedPath
        if (failingPaths?.matches(path) == true) return MockResponse().setResponseCode(503).setBody("stand-in failure")
        return if (host == "tile.openstreetmap.org") tile(path) else api(request, path)
    }

    private fun tile(path: String): MockResponse {
        // Any z, x and y made of digits get a tile here, with no check that the zoom level exists
        // or that x and y fall inside it, and no look at request headers; the public OpenStreetMap
        // tile server answers out-of-range tiles with an error and, under its usage policy, may
        // refuse clients without a proper User-Agent.
        val (z, x, y) = Regex("/(\\d+)/(\\d+)/(\\d+)\\.png").matchEntire(path)?.destructured ?: return MockResponse().setResponseCode(404)
        tileRequests.incrementAndGet()
        // A checkerboard of two greens, so each tile shows where it is drawn.
        val image = tileImages[(x.toInt() + y.toInt() + z.toInt()) % 2]
        // Each tile here is one flat shade with no caching headers, whereas the public tile server
        // returns drawn map images and sends cache headers with them.
        return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(image))
    }

    private fun api(request: RecordedRequest, path: String): MockResponse {
        if (failing) return MockResponse().setResponseCode(500).setBody("stand-in failure")
        when {
            path == "/api/login" && request.method == "POST" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val username = body?.get("username")?.asString.orEmpty()
                if (username.isEmpty() || users[username] != body?.get("password")?.asString) {
                    return MockResponse().setResponseCode(401).setBody("{\"error\":\"invalid credentials\"}")
                }
                val token = UUID.randomUUID().toString()
                tokens += token
                return json("{}").addHeader("Set-Cookie", "auth_token=$token; Path=/")
            }
            path == "/api/overlay" -> return json(gson.toJson(overlay)).setHeadersDelay(overlayDelayMs, TimeUnit.MILLISECONDS)
            path.startsWith("/overlay/") && path == overlay?.get("url")?.asString -> {
                overlayImageRequests.incrementAndGet()
                return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(overlayImage))
            }
        }
        val token = request.getHeader("Cookie").orEmpty().split(';').map { it.trim() }
            .firstOrNull { it.startsWith("auth_token=") }?.removePrefix("auth_token=")
        if (token == null || token !in tokens) return MockResponse().setResponseCode(401)
        return when {
            path == "/api/me" -> json("{\"username\":\"${users.keys.first()}\"}")
            path == "/api/plant-types" && request.method == "GET" -> json(gson.toJson(plantTypes))
            path == "/api/plant-types" && request.method == "POST" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val created = plantType(plantTypes.maxOf { it["id"].asInt } + 1, body["name"].asString)
                plantTypes += created
                json(gson.toJson(created))
            }
            path == "/api/nurseries" -> json(gson.toJson(nurseries))
            path == "/api/photos" && request.method == "POST" -> {
                val boundary = request.getHeader("Content-Type").orEmpty().substringAfter("boundary=")
                val part = MultipartReader(request.body, boundary).nextPart() ?: return MockResponse().setResponseCode(400)
                val url = "/uploads/photo-${photos.size + 1}.jpg"
                photos[url] = part.body.readByteArray()
                json("{\"url\":\"$url\"}")
            }
            path.startsWith("/uploads/") && path in photos -> MockResponse().setBody(Buffer().write(photos.getValue(path)))
            path == "/api/plants" && request.method == "POST" -> {
                val body = gson.fromJson(request.body.readUtf8(), JsonObject::class.java)
                val type = plantTypes.firstOrNull { it["id"].asInt == body["plant_type_id"].asInt }
                    ?: return MockResponse().setResponseCode(400).setBody("{\"error\":\"unknown plant type\"}")
                val plant = body.deepCopy().apply {
                    addProperty("id", plants.size + 1)
                    addProperty("lat", body["lat"].asString)
                    addProperty("lng", body["lng"].asString)
                    addProperty("plant_type_name", type["name"].asString)
                }
                plants += plant
                json(gson.toJson(plant))
            }
            else -> MockResponse().setResponseCode(404)
        }
    }

    fun overlayConfig(url: String) = JsonObject().apply {
        addProperty("url", url)
        addProperty("center_lat", 45.045076)
        addProperty("center_lng", 39.035368)
        addProperty("width_deg", 0.012)
        addProperty("height_deg", 0.008)
        addProperty("rotation", 0)
        addProperty("opacity", 0.6)
    }

    fun shutdown() = server.shutdown()

    companion object {
        private val tileImages = listOf(0xFFD9F2D0.toInt(), 0xFFB8E0A8.toInt()).map { shade -> png(256, 256) { _, _ -> shade } }

        private val stateDir = File("target/stand-in").apply { mkdirs() }

        // One certificate for the JVM's life: the default SSLContext reads the trust store once.
        private val certificate: HeldCertificate by lazy {
            val pem = File(stateDir, "server.pem")
            if (pem.exists()) return@lazy HeldCertificate.decode(pem.readText())
            HeldCertificate.Builder()
                .addSubjectAlternativeName("maps.example")
                .addSubjectAlternativeName("tile.openstreetmap.org")
                .build()
                .also { pem.writeText(it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }

        /** Starts a fresh server and routes this JVM's HTTPS traffic through it. */
        fun start(): StandInServer {
            val trustStore = File(stateDir, "trust.p12")
            KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("stand-in", certificate.certificate)
                trustStore.outputStream().use { store(it, "stand-in".toCharArray()) }
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in")
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            val standIn = StandInServer()
            standIn.server.protocols = listOf(Protocol.HTTP_1_1)
            // Replies go out in several writes; without TCP_NODELAY each waits for a delayed ACK.
            standIn.server.serverSocketFactory = object : ServerSocketFactory() {
                override fun createServerSocket() = object : ServerSocket() {
                    override fun accept(): Socket = super.accept().apply { tcpNoDelay = true }
                }
                override fun createServerSocket(port: Int) = throw UnsupportedOperationException()
                override fun createServerSocket(port: Int, backlog: Int) = throw UnsupportedOperationException()
                override fun createServerSocket(port: Int, backlog: Int, address: InetAddress) = throw UnsupportedOperationException()
            }
            standIn.server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true)
            standIn.server.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = synchronized(standIn) { standIn.dispatch(request) }
                // Every connection opens with a CONNECT, after which TLS begins.
                override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            }
            standIn.server.start()
            System.setProperty("https.proxyHost", "127.0.0.1")
            System.setProperty("https.proxyPort", standIn.server.port.toString())
            return standIn
        }

        private fun plantType(id: Int, name: String) = JsonObject().apply {
            addProperty("id", id)
            addProperty("name", name)
            add("description", null)
            addProperty("archived", false)
        }

        private fun nursery(id: Int, name: String) = JsonObject().apply {
            addProperty("id", id)
            addProperty("name", name)
        }

        private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

        private fun png(width: Int, height: Int, argb: (x: Int, y: Int) -> Int): ByteArray {
            val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
            for (x in 0 until width) for (y in 0 until height) image.setRGB(x, y, argb(x, y))
            return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
        }
    }
}
