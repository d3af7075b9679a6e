// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// what a device does with a command (its stored state changes as the command says), how its state
// is shown (frontEndColor/jobInfo/...), and the WebSocket hub that pushes state changes to the
// clients that subscribed to them.
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.concurrent.CopyOnWriteArrayList

val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

/** a failed request: answered as {"code": code, "msg": msg} */
class Bad(msg: String, val code: Int = 1) : Exception(msg)

fun parseObject(text: String?): JsonObject = try {
    JsonParser.parseString(text ?: "").asJsonObject
} catch (e: Exception) {
    throw Bad("参数格式错误")
}

fun JsonElement?.str(): String? = if (this == null || isJsonNull) null else if (isJsonPrimitive) asString else toString()
fun JsonObject.str(key: String): String? = get(key).str()
fun JsonObject.int(key: String): Int? = str(key)?.trim()?.toDoubleOrNull()?.toInt()

/** "[a, b]", "[\"a\",\"b\"]", "a,b" or "a" -> [a, b] */
fun idList(text: String?): List<String> =
    (text ?: "").trim().removePrefix("[").removeSuffix("]").split(',')
        .map { it.trim().trim('"', '\'').trim() }.filter { it.isNotEmpty() && it != "null" }

object Devices {
    val AC_KEYS = listOf("acPower", "acMode", "acTemp", "acWindSpeed", "acSwingWind", "acVentilate")
    val DETECTOR_KEYS = listOf("TMP" to "温度", "HMT" to "湿度", "CO2" to "二氧化碳", "LIT" to "光照")
    const val OPENING = "窗帘开合程度"
    const val ANGLE = "窗帘角度"

    fun initValues(e: Equipment) {
        val v = e.values
        when (e.typeRecognition) {
            101 -> v["channel"] = "0"
            103 -> { v["acPower"] = "1"; v["acMode"] = "0"; v["acTemp"] = "26"; v["acWindSpeed"] = "1"; v["acSwingWind"] = "0"; v["acVentilate"] = "0" }
            106, 113 -> { v["position"] = "0"; v["angle"] = "0" }
            111 -> { v["TMP"] = "25"; v["HMT"] = "45"; v["CO2"] = "600"; v["LIT"] = "300" }
            104, 108, 112 -> {}
            else -> v["value"] = "0"
        }
    }

    private fun Equipment.n(key: String) = values[key]?.toIntOrNull() ?: 0

    /** 1 on/open, 2 off/closed */
    fun frontEndColor(e: Equipment): Int = when (e.typeRecognition) {
        101 -> if (e.n("channel") > 0) 1 else 2
        103 -> if (e.values["acPower"] == "0") 1 else 2
        106, 113 -> if (e.n("position") > 0) 1 else 2
        104, 108, 111, 112 -> 1
        else -> if (e.n("value") > 0) 1 else 2
    }

    fun jobInfo(e: Equipment): String = when (e.typeRecognition) {
        101 -> e.values["channel"] ?: "0"
        103 -> e.values["acTemp"] ?: "26"
        106, 113 -> e.values["position"] ?: "0"
        105 -> if (e.n("value") > 0) "100" else "0"
        111 -> e.values["TMP"] ?: ""
        104, 108, 112 -> ""
        else -> e.values["value"] ?: "0"
    }

    fun calculationResults(e: Equipment): String = jobInfo(e)

    fun statusInfo(e: Equipment): String {
        if (e.state != 1) return "离线"
        val on = frontEndColor(e) == 1
        return when (e.typeRecognition) {
            101 -> if (on) "${e.n("channel")}档" else "关"
            103 -> if (on) "${e.n("acTemp")}℃" else "关"
            106, 113 -> "开合${e.n("position")}%"
            107 -> if (on) "亮度${e.n("value")}%" else "关"
            111 -> DETECTOR_KEYS.joinToString(" ") { (k, n) -> "$n${e.values[k] ?: "-"}" }
            104, 108, 112 -> "在线"
            else -> if (on) "开" else "关"
        }
    }

    /** the command that switches the device off (a mode command of type 1) */
    fun offParam(e: Equipment): String = when (e.typeRecognition) {
        101 -> """{"channel":0}"""
        103 -> """{"acPower":1}"""
        106, 113 -> """{"subcmd":4,"value":0}"""
        else -> """{"value":0}"""
    }

    /** apply one command to the stored state; returns the keys the device reports back */
    fun apply(e: Equipment, p: JsonObject): List<String> {
        val touched = mutableListOf<String>()
        fun set(key: String, value: Int) { e.values[key] = value.toString(); touched += key }
        when (e.typeRecognition) {
            101 -> (p.int("channel") ?: p.int("value"))?.let { set("channel", it.coerceIn(0, 3)) }
            115 -> (p.int("value") ?: p.int("channel"))?.let { set("value", if (it > 0) 1 else 0) }
            102, 116 -> p.int("value")?.let { set("value", it.coerceIn(0, 2)) }
            103 -> {
                p.str("acStatus")?.let { s -> parseObject(s).int("acPower")?.let { set("acPower", if (it == 0) 0 else 1) } }
                p.int("acPower")?.let { set("acPower", if (it == 0) 0 else 1) }
                p.int("acMode")?.let { set("acMode", it.coerceIn(0, 4)) }
                p.int("acTemp")?.let { set("acTemp", it.coerceIn(16, 30)) }
                p.int("acWindSpeed")?.let { set("acWindSpeed", it.coerceIn(0, 3)) }
                p.int("acSwingWind")?.let { set("acSwingWind", if (it > 0) 1 else 0) }
                p.int("acVentilate")?.let { set("acVentilate", if (it > 0) 1 else 0) }
            }
            106, 113 -> when (p.int("subcmd")) {
                2 -> touched += "position"   // stop: the curtain stays where it is
                3 -> (p.int("value1") ?: p.int("value"))?.let { set("angle", it.coerceIn(0, 180)) }
                else -> p.int("value")?.let { set("position", it.coerceIn(0, 100)) }
            }
            107 -> p.int("value")?.let { set("value", it.coerceIn(0, 100)) }
            105, 109, 110, 114 -> p.int("value")?.let { set("value", if (it > 0) 1 else 0) }
            else -> throw Bad("该设备不支持控制")
        }
        if (touched.isEmpty()) throw Bad("控制参数错误")
        return touched
    }

    /** send a command (JSON text) to a device: its state changes and subscribers hear of it */
    fun control(s: State, e: Equipment, param: String) {
        if (e.state != 1) throw Bad("设备不在线")
        val touched = apply(e, parseObject(param))
        e.useCount++
        s.log(s.commands, "${e.id} $param")
        report(s, e, touched)
    }

    /** push the device's state to the subscribed clients ("two" for home tiles, "six" for device screens) */
    fun report(s: State, e: Equipment, touched: List<String> = emptyList()) {
        val color = frontEndColor(e)
        s.hub.send("two", e.id, mapOf("type" to "two",
            "rows" to mapOf("id" to e.id, "frontEndColor" to color, "state" to e.state.toString())))
        fun six(jobInfo: String, mqKey: String?, note: String?) = s.hub.send("six", e.id, mapOf("type" to "six",
            "rows" to linkedMapOf("id" to e.id, "frontEndColor" to color, "calculationResults" to calculationResults(e),
                "jobInfo" to jobInfo, "state" to e.state.toString(), "note" to note, "mqKey" to mqKey,
                "statusInfo" to statusInfo(e))))
        when (e.typeRecognition) {
            103 -> (touched.filter { it in AC_KEYS }.ifEmpty { listOf("acPower") }).forEach { six(e.values[it] ?: "0", it, it) }
            106, 113 -> {
                if ("angle" in touched) six(e.values["angle"] ?: "0", "angle", ANGLE)
                if ("position" in touched || "angle" !in touched) six(e.values["position"] ?: "0", "position", OPENING)
            }
            else -> six(jobInfo(e), touched.firstOrNull(), null)
        }
    }

    fun condition(s: State, e: Equipment) = s.conditions.firstOrNull {
        it.piid == e.piid && it.regionId == e.regionId && it.typeRecognition == e.typeRecognition.toString()
    }

    /** detector readings of a room (envirWorkVal / equipWorkVal entries) */
    fun readings(s: State, regionId: String): List<Map<String, Any?>> =
        s.equipment.filter { it.regionId == regionId && it.typeRecognition == 111 }.take(1).flatMap { d ->
            DETECTOR_KEYS.map { (k, name) ->
                linkedMapOf("mqKey" to k, "jobInfo" to d.values[k], "calResults" to d.values[k], "envirName" to name,
                    "name" to d.name, "statusInfo" to if (d.state == 1) "正常" else "离线")
            }
        }

    private fun subRow(s: State, id: String): Map<String, Any?>? = s.eq(id)?.let { sub ->
        linkedMapOf("equipmentId" to sub.id, "name" to sub.name, "note" to OPENING, "mqKey" to "position",
            "jobInfo" to (sub.values["position"] ?: jobInfo(sub)), "calculationResults" to calculationResults(sub),
            "frontEndColor" to frontEndColor(sub), "statusInfo" to statusInfo(sub), "stateId" to sub.id + "-position")
    }

    /** one device as the device lists read it (EquipmentByRegionalBean.Row, SceneEquipmentBean.Row) */
    fun row(s: State, e: Equipment): MutableMap<String, Any?> {
        val c = condition(s, e)
        val m = linkedMapOf<String, Any?>(
            "id" to e.id, "name" to e.name, "piid" to e.piid, "state" to e.state, "frontEndColor" to frontEndColor(e),
            "jobInfo" to jobInfo(e), "calculationResults" to calculationResults(e), "statusInfo" to statusInfo(e),
            "typeRecognition" to e.typeRecognition.toString(), "typeId" to e.typeId,
            "typeName" to Catalog.type(e.typeId)?.name, "regionId" to e.regionId,
            "regionalName" to s.room(e.regionId)?.name, "remarks" to e.remarks,
            "closeTem" to c?.closeTem, "status" to (c?.status ?: 0),
            "subEquipmentList" to e.subIds.mapNotNull { subRow(s, it) },
            "envirWorkVal" to readings(s, e.regionId))
        // the current state as a command, so a mode or appointment editor starts from it
        val v = e.values
        when (e.typeRecognition) {
            101 -> m["channel"] = v["channel"]?.toInt()
            103 -> AC_KEYS.take(4).forEach { m[it] = v[it]?.toInt() }
            106, 113 -> { m["subcmd"] = 4; m["value"] = v["position"]?.toInt(); m["value1"] = v["angle"]?.toInt() }
            else -> v["value"]?.toIntOrNull()?.let { m["value"] = it }
        }
        return m
    }

    /** the state rows of one device (queryEquipmentState) */
    fun stateRows(s: State, e: Equipment): List<Map<String, Any?>> {
        fun r(key: String, value: String?, note: String?) = linkedMapOf<String, Any?>(
            "equipmentId" to e.id, "stateId" to "${e.id}-$key", "mqKey" to key, "jobInfo" to value,
            "calculationResults" to value, "note" to note, "typeRecognition" to e.typeRecognition,
            "frontEndColor" to frontEndColor(e), "statusInfo" to statusInfo(e))
        return when (e.typeRecognition) {
            103 -> AC_KEYS.map { r(it, e.values[it], it) }
            106, 113 -> listOf(
                r("position", e.values["position"], OPENING).also { it["subEquipmentList"] = e.subIds.mapNotNull { id -> subRow(s, id) } },
                r("angle", e.values["angle"], ANGLE))
            else -> e.values.map { (k, v) -> r(k, v, null) }
        }
    }
}

/** set a device on- or offline (what a device does when it drops off the network) and tell subscribers */
fun State.setOnline(equipmentId: String, online: Boolean) {
    val e = eq(equipmentId) ?: return
    e.state = if (online) 1 else 2
    Devices.report(this, e)
}

/**
 * The WebSocket side: clients connect at /websocket/<clientId> and send
 * {"clientId":..,"data":[{"type":"six","ids":[..]}, ..]}; each type in a message replaces that
 * type's ids for the connection; an empty text carries none and leaves them as they are.
 */
class Hub(private val state: State) {
    class Client(val clientId: String, val socket: WebSocket) {
        val subs = linkedMapOf<String, Set<String>>()
    }

    val clients = CopyOnWriteArrayList<Client>()

    fun client(clientId: String) = clients.lastOrNull { it.clientId == clientId }

    fun listener(clientId: String) = object : WebSocketListener() {
        var client: Client? = null
        override fun onOpen(webSocket: WebSocket, response: Response) {
            client = Client(clientId, webSocket).also { clients += it }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val c = client ?: return
            synchronized(state) {
                state.log(state.requests, "WS $clientId $text")
                if (text.isBlank()) return
                val data = try { JsonParser.parseString(text).asJsonObject.getAsJsonArray("data") } catch (e: Exception) { null } ?: return
                for (item in data) {
                    val o = item.asJsonObject
                    val type = o.str("type") ?: continue
                    c.subs[type] = o.getAsJsonArray("ids")?.mapNotNull { it.str() }?.toSet() ?: emptySet()
                }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            clients.remove(client)
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { clients.remove(client) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { clients.remove(client) }
    }

    /** send a frame to every connection subscribed to this type and id */
    fun send(type: String, id: String, frame: Map<String, Any?>) {
        val text = gson.toJson(frame)
        val to = clients.filter { it.subs[type]?.contains(id) == true }
        if (to.isNotEmpty()) state.log(state.pushed, text)
        to.forEach { it.socket.send(text) }
    }

    fun closeAll() {
        clients.forEach { runCatching { it.socket.close(1001, "shutdown") } }
        clients.clear()
    }
}
