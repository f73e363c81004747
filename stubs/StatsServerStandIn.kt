/*
 * Stand-in for the config and stats servers that the SDK posts to, which can't be had here. It
 * listens on 127.0.0.1 at the port it is given and answers both requests from what they carry:
 * a config request with command.config and a clid gets ret 0, a cgid for that client and the
 * request intervals it was started with; a stats request whose cgid it issued and that carries an
 * events array gets ret 0 and its events are kept. Anything else gets a non-zero ret.
 * Run by itself: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=stubs.StatsServerStandInKt -Dexec.args="PORT [CONFIG_HOURS STATS_HOURS]"
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class StatsServerStandIn(port: Int, val configHours: Int = 6, val statsHours: Int = 12) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val cgidsByClient = ConcurrentHashMap<String, String>()
    val configRequests = CopyOnWriteArrayList<JSONObject>()
    val statsRequests = CopyOnWriteArrayList<JSONObject>()
    val events = CopyOnWriteArrayList<JSONObject>()

    val configUrl get() = "http://127.0.0.1:${server.address.port}/config"
    val statsUrl get() = "http://127.0.0.1:${server.address.port}/stats"

    init {
        server.createContext("/config") { answer(it, config(read(it, configRequests))) }
        server.createContext("/stats") { answer(it, stats(read(it, statsRequests))) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun read(exchange: HttpExchange, requests: MutableList<JSONObject>): JSONObject {
        val body = JSONObject(String(exchange.requestBody.readBytes(), Charsets.UTF_8))
        println("stand-in server received ${exchange.requestURI.path}: ${body.toString(2)}")
        requests.add(body)
        return body
    }

    private fun config(body: JSONObject): JSONObject {
        val clid = body.optJSONObject("command")?.optJSONObject("config")?.optString("clid", "")
        if (clid.isNullOrEmpty()) return JSONObject().put("command", JSONObject().put("config", JSONObject().put("ret", 1)))
        val cgid = cgidsByClient.getOrPut(clid) { "cg-${cgidsByClient.size + 1}-${clid.hashCode().toUInt()}" }
        val params = JSONObject().put("cgid", cgid)
            .put("config-request-interval", configHours).put("stats-request-interval", statsHours)
        return JSONObject().put("command", JSONObject().put("config", JSONObject().put("ret", 0).put("config-params", params)))
    }

    private fun stats(body: JSONObject): JSONObject {
        val stats = body.optJSONObject("stats")
        val sent = stats?.opt("events") as? JSONArray
        if (sent == null || stats.optString("cgid") !in cgidsByClient.values) return JSONObject().put("ret", 2)
        for (i in 0 until sent.length()) events.add(sent.getJSONObject(i))
        return JSONObject().put("ret", 0)
    }

    private fun answer(exchange: HttpExchange, response: JSONObject) {
        val bytes = response.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val server = StatsServerStandIn(args.getOrNull(0)?.toInt() ?: 8089,
        args.getOrNull(1)?.toInt() ?: 6, args.getOrNull(2)?.toInt() ?: 12)
    println("stand-in config server at ${server.configUrl}, stats server at ${server.statsUrl}")
}
