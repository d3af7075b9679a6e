// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// one loopback port (okhttp3 MockWebServer with a Dispatcher) serving the business API under /api/,
// the auth service under /tablet/, /login/general/..., the static pages, the APK download and the
// WebSocket at /websocket/<clientId>. All state lives in memory ([Backend.state]).
package backend

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** one request as the handlers see it: merged form / JSON body / query parameters and the caller */
class Req(val s: State, val path: String, val params: Map<String, String>, val host: String) {
    var caller: User? = null
    val user: User get() = caller ?: throw Bad("登录已过期，请重新登录", 401)

    operator fun get(name: String): String? = params[name]
    fun str(name: String) = params[name]?.trim() ?: ""
    fun need(name: String, label: String = name): String =
        params[name]?.trim()?.takeIf { it.isNotEmpty() } ?: throw Bad("${label}不能为空")

    /** a house the caller may use */
    fun project(piid: String? = params["piid"]): Project {
        val p = s.house(piid?.trim()) ?: throw Bad("房屋不存在")
        if (s.roleIn(user, p) == null) throw Bad("没有该房屋的权限")
        return p
    }

    /** a house the caller owns */
    fun owned(piid: String? = params["piid"]): Project {
        val p = project(piid)
        if (p.ownerId != user.id) throw Bad("只有房屋管理员可以操作")
        return p
    }

    fun equipment(id: String?): Equipment {
        val e = s.eq(id?.trim()) ?: throw Bad("设备不存在")
        project(e.piid)
        return e
    }
}

fun ok(msg: String = "操作成功", vararg extra: Pair<String, Any?>): Map<String, Any?> =
    linkedMapOf<String, Any?>("code" to 0, "msg" to msg).apply { putAll(extra) }

fun rows(list: List<Any?>, total: Int = list.size, vararg extra: Pair<String, Any?>): Map<String, Any?> =
    linkedMapOf<String, Any?>("code" to 0, "msg" to "查询成功", "rows" to list, "total" to total).apply { putAll(extra) }

class Router {
    class Route(val auth: Boolean, val handler: (Req) -> Any?)

    val routes = linkedMapOf<String, Route>()

    /** a route that needs a valid token header (code 401 otherwise) */
    fun on(path: String, handler: (Req) -> Any?) { routes[path] = Route(true, handler) }

    /** a route reachable without a token (login, registration, verification codes) */
    fun open(path: String, handler: (Req) -> Any?) { routes[path] = Route(false, handler) }
}

class Backend {
    val state = State().also { it.hub = Hub(it) }
    private val server = MockWebServer()
    private val router = Router().also {
        accountRoutes(it)
        houseRoutes(it)
        modeRoutes(it)
        equipmentRoutes(it)
        controllerRoutes(it)
    }
    private var scheduler: ScheduledExecutorService? = null

    var port = 0
        private set

    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** start on 127.0.0.1 (port 0 = any free port) */
    fun start(port: Int = 0): Backend {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        this.port = server.port
        scheduler = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "backend-appointments").apply { isDaemon = true } }
            .also { it.scheduleWithFixedDelay({ synchronized(state) { runDueAppointments(state, java.time.LocalDateTime.now()) } }, 20, 20, TimeUnit.SECONDS) }
        return this
    }

    fun shutdown() {
        scheduler?.shutdownNow()
        state.hub.closeAll()
        server.shutdown()
    }

    /** fill a demo house (see [seed]) */
    fun seed(): Seeded = synchronized(state) { seed(state) }

    private fun handle(request: RecordedRequest): MockResponse {
        // MockWebServer keeps every request it served; the stand-in keeps its own short log instead
        while (server.takeRequest(0, TimeUnit.NANOSECONDS) != null) Unit
        val target = request.path ?: "/"
        val path = target.substringBefore('?')
        synchronized(state) { state.log(state.requests, "${request.method} $target") }
        if (path.startsWith("/websocket/")) {
            return MockResponse().withWebSocketUpgrade(state.hub.listener(path.removePrefix("/websocket/")))
        }
        staticResponse(path)?.let { return it }
        val route = router.routes[path.removePrefix("/")]
            ?: return MockResponse().setResponseCode(404).json(mapOf("code" to 404, "msg" to "接口不存在: $path"))
        val params = parseParams(request, target)
        val host = request.getHeader("Host") ?: "127.0.0.1:$port"
        val answer: Any? = synchronized(state) {
            val req = Req(state, path, params, host)
            req.caller = request.getHeader("token")?.let { state.user(state.tokens[it]) }
            try {
                if (route.auth && req.caller == null) throw Bad("登录已过期，请重新登录", 401)
                finishUpgrades(state)
                route.handler(req)
            } catch (e: Bad) {
                mapOf("code" to e.code, "msg" to e.message)
            } catch (e: Exception) {
                e.printStackTrace()
                mapOf("code" to 500, "msg" to "服务器异常: ${e.message}")
            }
        }
        return MockResponse().json(answer)
    }

    private fun MockResponse.json(body: Any?): MockResponse =
        setHeader("Content-Type", "application/json;charset=utf-8").setBody(gson.toJson(body))

    private fun staticResponse(path: String): MockResponse? {
        fun html(title: String, text: String) = MockResponse().setHeader("Content-Type", "text/html;charset=utf-8")
            .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title></head>" +
                "<body><h1>$title</h1><p>$text</p></body></html>")
        return when (path) {
            "/html/yhfwxy.html" -> html("用户协议", "使用本应用即表示您同意遵守本协议：账号仅限本人使用，请妥善保管密码；设备控制指令由您发出并由您负责。")
            "/html/yszc.html" -> html("隐私政策", "我们仅收集提供服务所需的信息（手机号、设备与房屋信息），不会向第三方出售您的个人信息。")
            "/img/avatar.png" -> MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(AVATAR_PNG))
            else -> synchronized(state) {
                if (path == state.latestVersion.path) MockResponse()
                    .setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(state.apkBytes))
                else null
            }
        }
    }

    private fun parseParams(request: RecordedRequest, target: String): Map<String, String> {
        val params = linkedMapOf<String, String>()
        fun form(text: String) = text.split('&').filter { it.isNotEmpty() }.forEach {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            params[URLDecoder.decode(k, "UTF-8")] = URLDecoder.decode(v, "UTF-8")
        }
        if ('?' in target) form(target.substringAfter('?'))
        val body = request.body.readUtf8()
        val type = request.getHeader("Content-Type") ?: ""
        if (type.contains("json") || body.trimStart().startsWith("{")) {
            runCatching { parseObject(body) }.getOrNull()?.entrySet()?.forEach { (k, v) -> v.str()?.let { params[k] = it } }
        } else if (body.isNotEmpty()) {
            form(body)
        }
        return params
    }

    companion object {
        /** a 1x1 grey PNG, the avatar wx/wxInfo points at */
        val AVATAR_PNG: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCB3UNq9AAAAABJRU5ErkJggg==")
    }
}

/** start the stand-in on the port given as the first argument (8080 if none), seed it and block */
fun main(args: Array<String>) {
    val backend = Backend().start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    val seeded = backend.seed()
    println("backend stand-in on ${backend.baseUrl}  (login ${seeded.phone} / ${seeded.password}, house ${seeded.houseId})")
    val stop = CountDownLatch(1)
    Runtime.getRuntime().addShutdownHook(Thread { backend.shutdown(); stop.countDown() })
    stop.await()
}
