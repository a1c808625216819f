// Stand-in for the game's server (achievement and event endpoints): a small HTTP server on this
// machine, for the example and the tests. Achievements come from achievements.json beside it; the
// platinum one unlocks when all the others have. Each player is the id in the Authorization header.
package com.taptap.sdk.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.taptap.sdk.kit.internal.http.TapHttp
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put

object StubServer {
    @Serializable
    private data class Achievement(val id: String, val name: String, val steps: Long, val platinum: Boolean = false)

    private val achievements: List<Achievement> =
        Json.decodeFromString(StubServer::class.java.getResource("achievements.json")!!.readText())

    /** Player -> achievement id -> steps. */
    private val progress = HashMap<String, HashMap<String, Long>>()

    private val events = ArrayList<JsonElement>()

    private const val PAGE = """<html><body><h3>Achievements</h3><pre id="params"></pre><script>
window.onNativeMessage = function (m) { document.getElementById('params').textContent = m.responseData; };
TapSDKApi.send(JSON.stringify({handlerName: 'getCommonParams', callbackId: '1'}));
</script></body></html>"""

    /** Starts the server once on a free port and points the SDK's setting at it; gives its base URL. */
    val baseUrl: String by lazy {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/achievement/v1/") { reply(it, achievementCall(it)) }
        server.createContext("/event/v1/track") { reply(it, eventCall(it)) }
        server.createContext("/achievement/page") { reply(it, 200 to PAGE, "text/html") }
        server.start()
        "http://${server.address.hostString}:${server.address.port}"
            .also { System.setProperty(TapHttp.BASE_URL_PROPERTY, it) }
    }

    @Synchronized
    private fun achievementCall(exchange: HttpExchange): Pair<Int, String> {
        val player = exchange.requestHeaders.getFirst("Authorization")?.substringAfter(' ', "")
        if (player.isNullOrBlank()) return error(401, "access_denied", "no valid authorization")
        val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
        val id = body["achievement_id"]?.jsonPrimitive?.content
        val target = achievements.find { it.id == id } ?: return error(404, "not_found", "no achievement $id")
        val steps = progress.getOrPut(player) { HashMap() }
        val before = steps[target.id] ?: 0
        val after = when (exchange.requestURI.path) {
            "/achievement/v1/unlock" -> target.steps
            "/achievement/v1/increment" -> minOf(target.steps, before + (body["steps"]?.jsonPrimitive?.long ?: 0))
            else -> return error(404, "not_found", "no endpoint ${exchange.requestURI.path}")
        }
        steps[target.id] = after
        val data = buildJsonObject {
            put("achievement", info(target, after, before < target.steps && after >= target.steps))
            val platinum = achievements.firstOrNull { it.platinum }
            val allUnlocked = achievements.all { it.platinum || (steps[it.id] ?: 0) >= it.steps }
            if (platinum != null && allUnlocked && (steps[platinum.id] ?: 0) < platinum.steps) {
                steps[platinum.id] = platinum.steps
                put("platinum_achievement", info(platinum, platinum.steps, true))
            }
        }
        return 200 to success(data)
    }

    /** POST keeps an event; GET gives back all kept events. */
    @Synchronized
    private fun eventCall(exchange: HttpExchange): Pair<Int, String> {
        if (exchange.requestMethod == "POST") {
            events.add(Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()))
            return 200 to success(JsonObject(emptyMap()))
        }
        return 200 to success(buildJsonObject { put("events", JsonArray(events.toList())) })
    }

    private fun info(achievement: Achievement, steps: Long, newlyUnlocked: Boolean) = buildJsonObject {
        put("id", achievement.id)
        put("name", achievement.name)
        put("current_steps", steps)
        put("newly_unlocked", newlyUnlocked)
    }

    private fun success(data: JsonObject) = buildJsonObject {
        put("success", true)
        put("data", data)
    }.toString()

    private fun error(code: Int, error: String, msg: String) = code to buildJsonObject {
        put("success", false)
        put("data", buildJsonObject {
            put("code", code)
            put("error", error)
            put("msg", msg)
        })
    }.toString()

    private fun reply(exchange: HttpExchange, response: Pair<Int, String>, type: String = "application/json") {
        val bytes = response.second.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(response.first, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
