// Stands in for a Consul agent's KV HTTP API, keeping keys in memory and answering only what
// ConsulKV calls: PUT /v1/kv/<key> and GET /v1/kv/<key>?raw=true.
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class ConsulStub(port: Int = 0) {
    private val values = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val address get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/v1/kv/") { exchange ->
            val key = exchange.requestURI.path.removePrefix("/v1/kv/")
            val body = when {
                exchange.requestMethod == "PUT" -> "true".toByteArray().also { values[key] = exchange.requestBody.readBytes() }
                // Unlike Consul, which answers a GET without raw=true with JSON entries, this stub
                // gives 404.
                exchange.requestMethod == "GET" && exchange.requestURI.query == "raw=true" -> values[key]
                else -> null
            }
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}

fun main(args: Array<String>) {
    println("Consul KV stand-in listening on ${ConsulStub(args.firstOrNull()?.toInt() ?: 8500).address}")
}
