// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// the in-memory state it keeps — accounts, houses, rooms, equipment, modes, scenes, appointments,
// permissions, ganged-control conditions — and the catalogue of equipment types and product models.
package backend

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(Date())

class User(val id: Int, var phone: String, var password: String, var name: String) {
    var weChatId: String? = null
    var headImgUrl: String = ""
    val createTime = now()
}

/** A house (project). The owner has projectRole 2; authorised users reach it through an Authorization. */
class Project(val id: String, var name: String, val ownerId: Int) {
    var projectType = "5"
    var isJK = 1
    var isFunRoom = 0
    val createTime = now()
}

/** A room (regional) of a house; lists are ordered by sort, highest first, then by creation. */
class Room(val id: String, val piid: String, var name: String, var remarks: String = "") {
    var sort = 0
    val createTime = now()
}

/**
 * One device. [values] holds its state as the device reports it (keys per type: value, channel,
 * position, angle, acPower, acMode, acTemp, acWindSpeed, acSwingWind, acVentilate, TMP, HMT, CO2, LIT).
 * Controllers (104) and panels (112) carry [channels]; a double curtain (113) names its second curtain in [subIds].
 */
class Equipment(val id: String, var piid: String, var regionId: String, var name: String,
                var typeRecognition: Int, var typeId: String) {
    var remarks = ""
    var sn = ""
    var modelId = ""
    /** 1 online, 2 offline */
    var state = 1
    val values = linkedMapOf<String, String>()
    val subIds = mutableListOf<String>()
    val channels = mutableListOf<Channel>()
    var equipmentVersion = "1.0.0"
    /** 0 none, 1 upgrading, 2 failed (may retry) */
    var upgradeStatus = 0
    var upgradeRemark = ""
    var upgradeDoneAt = 0L
    var useCount = 0
    var lastHeartbeat = 0L
    val createTime = now()
}

/** A channel of a controller or panel: subcmd "1" strong current, "2" weak current, "-1" scene key. */
class Channel(val channel: String, val subcmd: String) {
    var name = ""
    var equipmentId: String? = null
    var modeId: String? = null
    var bindingId: String? = null
}

/** A mode (regionalModeInfo): commands run together; regionalId is a room, a scene, or "" (global). */
class Mode(val id: String, val piid: String, var regionalId: String, var name: String, var remarks: String) {
    val commands = mutableListOf<ModeCommand>()
    var isUse = 0
    var useCount = 0
    val createTime = now()
}

/** type 1 = switch the device off; otherwise param (JSON text) is sent to it. */
class ModeCommand(val id: String, val equipmentId: String, val type: Int, val param: String)

/** A scene (sceneInfo): a named group of equipment in a room; modes can be made for it. */
class Scene(val id: String, val piid: String, var regionId: String, var name: String) {
    val equipmentIds = mutableListOf<String>()
    val createTime = now()
}

/** appointmentType 1 = devices with commands, 2 = one mode; repeatNumber "0" once, "8" workdays, "1,2,..7" weekdays. */
class Appointment(val id: String, val piid: String, val userId: Int, var name: String, var homeTime: String,
                  var repeatNumber: String, var type: Int, var appointmentType: Int) {
    var status = 1
    val objList = mutableListOf<AppointmentObj>()
    var lastRun = ""
    val createTime = now()
    var updateTime = now()
}

class AppointmentObj(val id: String, val objId: String, val command: String?)

/** An invitation of a phone number into a house: status 0 pending, 1 agreed, 2 refused. */
class Authorization(val id: String, val piid: String, var phone: String, var name: String, val inviterId: Int) {
    var status = 0
    var userId: Int? = null
    val roomIds = mutableListOf<String>()
    var isRead = 0
    val createTime = now()
}

/** A ganged-control condition for one room and equipment type (101 CO2 ppm, 103/114 temperature). */
class Condition(val id: String, val piid: String, val regionId: String, val typeId: String, val typeRecognition: String) {
    var startTem: Int? = null
    var closeTem: Int? = null
    var status = 0
    var unit = ""
}

/** A device that left the factory: its serial number and model; [eiid] once bound into a house. */
class Delivery(val sn: String, val modelId: String) {
    var eiid: String? = null
}

class ProductModel(val id: String, val name: String, val typeRecognition: Int, var version: String, var upgradeRemark: String = "")

/**
 * An equipment type as the app shows it (subsystem grid). [channelKinds]: which device a controller
 * channel of that subcmd becomes when given this type.
 */
class EquipmentType(val id: String, val name: String, val subsystemName: String, val recognitions: List<Int>,
                    val channelKinds: Map<String, Int> = emptyMap())

class AppVersion(var versionNumber: Double, var name: String, var remark: String, var path: String) {
    var attachmentName = "app-release.apk"
    var createTime = now()
}

object Catalog {
    // ids of the device screens are the ones HomeFragment opens them by
    val LAMP = EquipmentType("D06B0C8F502C4CCF8BBB9B6D00FF9A75", "智能灯", "照明", listOf(105, 107), mapOf("1" to 105, "2" to 107))
    val CURTAIN = EquipmentType("AD13ABA850884D38B606BE76BEEA5F29", "窗帘", "窗帘", listOf(106, 113), mapOf("1" to 106))
    val AIR = EquipmentType("23C60B97F5A541BDBA1699E4F4DC4F4B", "空调", "暖通", listOf(103))
    val FRESH_AIR = EquipmentType("08C6B843E60D4DEFA642365C69968692", "新风", "暖通", listOf(101, 115), mapOf("1" to 115))
    val FLOOR_HEATING = EquipmentType("c54ccbf7c87e48b4b79887a334fb5ae5", "地暖", "暖通", listOf(114), mapOf("1" to 114))
    val DOOR = EquipmentType("116B144F6F1749189009022917EE027E", "门禁", "门禁", listOf(102, 116))
    val SCREEN = EquipmentType("D0A073ED07CF4D298AE70DA89B51C2DC", "显示屏", "多媒体", listOf(109), mapOf("1" to 109))
    val AUDIO = EquipmentType("D9E5357650124D28AAF50F0BC6355182", "音响", "多媒体", listOf(110), mapOf("1" to 110))
    val CAMERA = EquipmentType("5C1E0B6A9D2F4E7A8B3C6D1E2F3A4B50", "摄像头", "监控", listOf(108))
    val DETECTOR = EquipmentType("7A2B3C4D5E6F40718293A4B5C6D7E8F9", "环境探测器", "环境", listOf(111))
    val CONTROLLER = EquipmentType("3E4F5A6B7C8D49E0A1B2C3D4E5F60718", "控制器", "控制", listOf(104))
    val PANEL = EquipmentType("9F8E7D6C5B4A43921807F6E5D4C3B2A1", "智能面板", "控制", listOf(112))

    val types = listOf(LAMP, CURTAIN, AIR, FRESH_AIR, FLOOR_HEATING, DOOR, SCREEN, AUDIO, CAMERA, DETECTOR, CONTROLLER, PANEL)
    /** the types a user controls (shown in the home grid, systemEquipment, modes, appointments) */
    val controllable = listOf(LAMP, CURTAIN, AIR, FRESH_AIR, FLOOR_HEATING, DOOR, SCREEN, AUDIO)

    fun type(id: String?): EquipmentType? = types.firstOrNull { it.id == id }
    fun typeOf(typeRecognition: Int): EquipmentType = types.first { typeRecognition in it.recognitions }
    fun isControllable(typeRecognition: Int) = controllable.any { typeRecognition in it.recognitions }

    val names = mapOf(101 to "新风", 102 to "门禁", 103 to "空调", 104 to "控制器", 105 to "灯", 106 to "窗帘",
        107 to "调光灯", 108 to "摄像头", 109 to "显示屏", 110 to "音响", 111 to "环境探测器", 112 to "智能面板",
        113 to "双轨窗帘", 114 to "地暖", 115 to "新风开关", 116 to "电梯")
}

class State {
    private var seq = 0
    private var userSeq = 0
    fun newId(prefix: String) = "%s%04d".format(prefix, ++seq)
    fun nextUserId() = ++userSeq

    val users = mutableListOf<User>()
    /** token -> user id */
    val tokens = linkedMapOf<String, Int>()
    /** the last verification code sent to each phone */
    val codes = linkedMapOf<String, String>()
    /** WeChat auth codes wx/appLogin has seen; wx/appRegister binds one of them as weChatId */
    val wxCodes = mutableSetOf<String>()
    val houses = mutableListOf<Project>()
    val rooms = mutableListOf<Room>()
    val equipment = mutableListOf<Equipment>()
    val modes = mutableListOf<Mode>()
    val scenes = mutableListOf<Scene>()
    val appointments = mutableListOf<Appointment>()
    val authorizations = mutableListOf<Authorization>()
    val conditions = mutableListOf<Condition>()
    val deliveries = mutableListOf<Delivery>()
    val productModels = mutableListOf<ProductModel>()
    var latestVersion = AppVersion(1.0, "智慧办公", "当前版本", "/apk/app-release.apk")
    var apkBytes: ByteArray = ByteArray(4096) { (it * 31 + 7).toByte() }.also {
        "PK\u0003\u0004".toByteArray().copyInto(it)
    }
    /** how long a firmware upgrade takes before the device reports the new version */
    var upgradeMillis = 3000L
    /** how often the app must refresh a camera stream it plays (rtsp/getByWiid answers it) */
    var rtspHeartMillis = 30000
    /** "METHOD /path" of the latest requests, newest last */
    val requests = mutableListOf<String>()
    /** the latest frames pushed over the WebSocket, newest last */
    val pushed = mutableListOf<String>()
    /** the latest commands devices received: "eiid param" */
    val commands = mutableListOf<String>()

    lateinit var hub: Hub

    init {
        productModels += listOf(
            ProductModel("pm01", "YL-XF-01", 101, "1.0.0"), ProductModel("pm02", "YL-MJ-01", 102, "1.0.0"),
            ProductModel("pm03", "YL-KT-01", 103, "1.0.0"), ProductModel("pm04", "YL-KZQ-04", 104, "1.2.0", "修复通道状态上报"),
            ProductModel("pm05", "YL-DD-01", 105, "1.0.0"), ProductModel("pm06", "YL-CL-01", 106, "1.0.0"),
            ProductModel("pm07", "YL-TG-01", 107, "1.0.0"), ProductModel("pm08", "YL-SXT-01", 108, "1.0.0"),
            ProductModel("pm09", "YL-XSP-01", 109, "1.0.0"), ProductModel("pm10", "YL-YX-01", 110, "1.0.0"),
            ProductModel("pm11", "YL-TCQ-01", 111, "1.0.0"), ProductModel("pm12", "YL-MB-04", 112, "1.1.0", "优化按键响应"),
            ProductModel("pm13", "YL-SCL-01", 113, "1.0.0"), ProductModel("pm14", "YL-DN-01", 114, "1.0.0"),
            ProductModel("pm15", "YL-XFK-01", 115, "1.0.0"), ProductModel("pm16", "YL-DT-01", 116, "1.0.0"))
    }

    fun user(id: Int?) = users.firstOrNull { it.id == id }
    fun userByPhone(phone: String) = users.firstOrNull { it.phone == phone }
    fun house(id: String?) = houses.firstOrNull { it.id == id }
    fun room(id: String?) = rooms.firstOrNull { it.id == id }
    fun eq(id: String?) = equipment.firstOrNull { it.id == id }
    fun mode(id: String?) = modes.firstOrNull { it.id == id }
    fun scene(id: String?) = scenes.firstOrNull { it.id == id }
    fun model(id: String?) = productModels.firstOrNull { it.id == id }
    fun modelFor(typeRecognition: Int) = productModels.first { it.typeRecognition == typeRecognition }
    fun delivery(sn: String?) = deliveries.firstOrNull { it.sn.equals(sn, ignoreCase = true) }

    /** a new session token for the user (what a login returns) */
    fun issueToken(user: User): String {
        val token = java.util.UUID.randomUUID().toString().replace("-", "")
        tokens[token] = user.id
        return token
    }

    /** for tests: a token for the user with this phone */
    fun login(phone: String): String = issueToken(userByPhone(phone) ?: error("no user $phone"))

    /** 2 owner, 1 authorised user, null no access */
    fun roleIn(user: User, p: Project): Int? = when {
        p.ownerId == user.id -> 2
        authorizations.any { it.piid == p.id && it.status == 1 && it.userId == user.id } -> 1
        else -> null
    }

    fun projectsOf(user: User) = houses.filter { roleIn(user, it) != null }

    /** the rooms of a house the user may see: all for the owner, the granted ones for others */
    fun roomsFor(user: User, piid: String): List<Room> {
        val p = house(piid) ?: return emptyList()
        val all = rooms.filter { it.piid == piid }.sortedWith(compareByDescending<Room> { it.sort })
        if (roleIn(user, p) == 2) return all
        val granted = authorizations.filter { it.piid == piid && it.status == 1 && it.userId == user.id }
            .flatMap { it.roomIds }.toSet()
        return all.filter { it.id in granted }
    }

    fun equipmentIn(piid: String) = equipment.filter { it.piid == piid }

    /** a new device in a house; [sn] names its delivery (made up when not given) */
    fun newEquipment(piid: String, regionId: String, name: String, typeRecognition: Int, typeId: String? = null,
                     sn: String? = null): Equipment {
        val type = Catalog.type(typeId)?.takeIf { typeRecognition in it.recognitions } ?: Catalog.typeOf(typeRecognition)
        val e = Equipment(newId("eq"), piid, regionId, name, typeRecognition, type.id)
        e.sn = sn ?: ("SN" + e.id.uppercase())
        val d = delivery(e.sn) ?: Delivery(e.sn, modelFor(typeRecognition).id).also { deliveries += it }
        d.eiid = e.id
        e.modelId = d.modelId
        e.equipmentVersion = model(d.modelId)?.version ?: "1.0.0"
        Devices.initValues(e)
        if (typeRecognition == 104) { (1..4).forEach { e.channels += Channel("$it", "1") }; (5..6).forEach { e.channels += Channel("$it", "2") } }
        if (typeRecognition == 112) { (1..2).forEach { e.channels += Channel("$it", "-1") }; (3..4).forEach { e.channels += Channel("$it", "1") } }
        equipment += e
        return e
    }

    /** remove a device and everything that points at it */
    fun removeEquipment(e: Equipment) {
        equipment.remove(e)
        deliveries.filter { it.eiid == e.id }.forEach { it.eiid = null }
        equipment.forEach { o ->
            o.subIds.remove(e.id)
            o.channels.filter { it.equipmentId == e.id }.forEach { it.equipmentId = null }
        }
        e.channels.mapNotNull { it.equipmentId }.mapNotNull { eq(it) }.forEach { removeEquipment(it) }
        modes.forEach { m -> m.commands.removeAll { it.equipmentId == e.id } }
        scenes.forEach { it.equipmentIds.remove(e.id) }
        appointments.forEach { a -> a.objList.removeAll { it.objId == e.id } }
    }

    fun removeProject(p: Project) {
        equipmentIn(p.id).forEach { removeEquipment(it) }
        houses.remove(p)
        rooms.removeAll { it.piid == p.id }
        modes.removeAll { it.piid == p.id }
        scenes.removeAll { it.piid == p.id }
        appointments.removeAll { it.piid == p.id }
        authorizations.removeAll { it.piid == p.id }
        conditions.removeAll { it.piid == p.id }
    }

    fun log(list: MutableList<String>, s: String) {
        list += s
        if (list.size > 500) list.removeAt(0)
    }
}
