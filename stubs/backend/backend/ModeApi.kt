// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// modes (regionalModeInfo / sceneModeInfo) and running them, recommended modes, and appointments,
// which a timer runs at their time.
package backend

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

private val TIME = Regex("^([01]\\d|2[0-3]):[0-5]\\d$")
private val REPEAT = Regex("^(0|8|[1-7](,[1-7])*)$")

/** the name of where a mode lives: its room, its scene (and the scene's room), or global */
private fun placeName(s: State, regionalId: String): String =
    s.room(regionalId)?.name ?: s.scene(regionalId)?.let { sc -> "${s.room(sc.regionId)?.name ?: ""}·${sc.name}" } ?: "全局"

fun modeRow(s: State, m: Mode): Map<String, Any?> = linkedMapOf("id" to m.id, "name" to m.name, "modeName" to m.name,
    "remarks" to m.remarks, "isUse" to m.isUse, "sceneId" to m.regionalId, "regionalId" to m.regionalId,
    "sceneName" to (s.scene(m.regionalId)?.name ?: s.room(m.regionalId)?.name), "regionalName" to placeName(s, m.regionalId),
    "createTime" to m.createTime)

/** modes the user may see: global ones and those of rooms (and scenes in rooms) granted to them */
private fun visibleModes(s: State, user: User, piid: String): List<Mode> {
    val rooms = s.roomsFor(user, piid).map { it.id }.toSet()
    return s.modes.filter { m ->
        m.piid == piid && (m.regionalId.isEmpty() || m.regionalId in rooms || s.scene(m.regionalId)?.regionId in rooms)
    }
}

fun removeMode(s: State, m: Mode) {
    s.modes.remove(m)
    s.equipment.forEach { e -> e.channels.filter { it.modeId == m.id }.forEach { it.modeId = null; it.bindingId = null } }
    s.appointments.forEach { a -> if (a.appointmentType == 2) a.objList.removeAll { it.objId == m.id } }
}

private fun pushMode(s: State, m: Mode) {
    for (type in listOf("fore", "seven")) s.hub.send(type, m.id, linkedMapOf("type" to type, "id" to m.id, "rows" to m.isUse.toString()))
}

/** run a mode: each command goes to its device; the mode becomes the one in use where it lives */
fun runMode(s: State, m: Mode): Int {
    var offline = 0
    for (c in m.commands) {
        val e = s.eq(c.equipmentId) ?: continue
        if (e.state != 1) { offline++; continue }
        try {
            Devices.control(s, e, if (c.type == 1) Devices.offParam(e) else c.param)
        } catch (x: Bad) {
            offline++
        }
    }
    m.useCount++
    markUse(s, m, 1)
    return offline
}

/** set whether a mode is in use; one in use puts the others where it lives out of use */
private fun markUse(s: State, m: Mode, use: Int) {
    if (use == 1) s.modes.filter { it !== m && it.piid == m.piid && it.regionalId == m.regionalId && it.isUse == 1 }
        .forEach { it.isUse = 0; pushMode(s, it) }
    m.isUse = use
    pushMode(s, m)
}

private fun jsonArray(text: String?, what: String): JsonArray = try {
    JsonParser.parseString(text ?: "").asJsonArray
} catch (e: Exception) {
    throw Bad("${what}参数错误")
}

fun modeRoutes(r: Router) {
    r.on("api/regionalModeInfo/list") { q ->
        val p = q.project()
        val regionalId = q.str("regionalId")
        rows(visibleModes(q.s, q.user, p.id).filter {
            when (regionalId) { "" -> true; "-1" -> it.regionalId.isEmpty(); else -> it.regionalId == regionalId }
        }.map { modeRow(q.s, it) })
    }

    r.on("api/sceneModeInfo/queryModes") { q ->
        val sceneId = q.str("sceneId")
        val list = if (sceneId.isEmpty()) q.s.projectsOf(q.user).flatMap { visibleModes(q.s, q.user, it.id) }
        else q.s.modes.filter { it.regionalId == sceneId && q.s.house(it.piid)?.let { p -> q.s.roleIn(q.user, p) } != null }
        rows(list.map { modeRow(q.s, it) + ("click" to false) })
    }

    r.on("api/regionalModeInfo/conmandList") { q ->
        val m = q.s.mode(q.str("regionalModeId")) ?: throw Bad("模式不存在")
        q.project(m.piid)
        val subs = m.commands.mapNotNull { q.s.eq(it.equipmentId) }.filter { it.typeRecognition == 113 }.flatMap { it.subIds }.toSet()
        rows(m.commands.filter { it.equipmentId !in subs }.mapNotNull { c ->
            val e = q.s.eq(c.equipmentId) ?: return@mapNotNull null
            linkedMapOf("id" to c.id, "equipmentId" to e.id, "controlCommand" to c.param, "type" to c.type,
                "typeRecognition" to e.typeRecognition.toString(), "name" to e.name, "remarks" to e.remarks,
                "frontEndColor" to Devices.frontEndColor(e),
                "subState" to m.commands.firstOrNull { it.equipmentId in e.subIds }?.param)
        })
    }

    r.on("api/regionalModeInfo/saveRegionalMode") { q ->
        val p = q.project()
        val regionalId = q.str("regionalId").let { if (it == "-1") "" else it }
        if (regionalId.isNotEmpty() && q.s.room(regionalId)?.piid != p.id && q.s.scene(regionalId)?.piid != p.id) throw Bad("区域不存在")
        val name = q.need("name", "模式名称")
        val commands = jsonArray(q["modes"], "模式设备").map { item ->
            val o = item.asJsonObject
            val e = q.s.eq(o.str("id"))?.takeIf { it.piid == p.id } ?: throw Bad("设备不存在")
            val type = o.int("type") ?: 0
            val param = o.get("param")
            if (type != 1 && (param == null || !param.isJsonObject)) throw Bad("${e.name}的控制参数错误")
            ModeCommand(q.s.newId("cmd"), e.id, type, param?.toString() ?: "")
        }
        if (commands.isEmpty()) throw Bad("请至少选择一个设备")
        val id = q.str("id")
        val old = if (id.isEmpty()) null else q.s.modes.firstOrNull { it.id == id && it.piid == p.id } ?: throw Bad("模式不存在")
        val place = if (old != null && !q.params.containsKey("regionalId")) old.regionalId else regionalId
        if (q.s.modes.any { it !== old && it.piid == p.id && it.regionalId == place && it.name == name }) throw Bad("模式名称已存在")
        val m = old ?: Mode(q.s.newId("mode"), p.id, place, name, "").also { q.s.modes += it }
        m.name = name
        m.remarks = q.str("remarks")
        m.regionalId = place
        m.commands.clear()
        m.commands += commands
        q.str("isUse").toIntOrNull()?.let { markUse(q.s, m, it) }
        ok("保存成功", "id" to m.id)
    }

    r.on("api/sceneModeInfo/deleteMode") { q ->
        val m = q.s.mode(q.str("modeId")) ?: throw Bad("模式不存在")
        q.project(m.piid)
        removeMode(q.s, m)
        ok("删除成功")
    }

    r.on("api/equipmentContral/regionalModeControl") { q ->
        val m = q.s.mode(q.str("regionalModeId")) ?: throw Bad("模式不存在")
        q.project(m.piid)
        val offline = runMode(q.s, m)
        ok(if (offline == 0) "执行成功" else "执行成功，${offline}个设备未响应")
    }

    r.on("login/general/commonRecords/recommendRegionalModelList") { q ->
        val p = q.project()
        val all = visibleModes(q.s, q.user, p.id).sortedByDescending { it.useCount }
        val size = q.str("pageSize").toIntOrNull()?.takeIf { it > 0 } ?: 10
        val page = q.str("pageNum").toIntOrNull()?.takeIf { it > 0 } ?: 1
        rows(all.drop((page - 1) * size).take(size).map { modeRow(q.s, it) }, all.size)
    }

    // ---- appointments

    r.on("api/appoint/selectTimeTaskList") { q ->
        val p = q.project()
        val type = q.str("type").toIntOrNull()
        rows(q.s.appointments.filter { it.piid == p.id && (type == null || it.type == type) }.map { appointmentRow(q.s, it) })
    }

    r.on("api/appoint/add") { q ->
        val p = q.project()
        val a = Appointment(q.s.newId("appt"), p.id, q.user.id, q.str("name").ifEmpty { "预约" },
            time(q.str("homeTime")), repeat(q.str("repeatNumber")), q.str("type").toIntOrNull() ?: 1,
            appointmentType(q.str("appointmentType")))
        a.objList += objects(q, p, a.appointmentType)
        q.s.appointments += a
        ok("添加成功", "id" to a.id)
    }

    r.on("api/appoint/edit") { q ->
        val a = appointment(q)
        q["name"]?.let { a.name = it.trim().ifEmpty { a.name } }
        q["homeTime"]?.let { a.homeTime = time(it.trim()) }
        q["repeatNumber"]?.let { a.repeatNumber = repeat(it.trim()) }
        q["appointmentType"]?.let { a.appointmentType = appointmentType(it.trim()) }
        // the edit screen sends "[]" when its objects were not picked again: they stay
        q["objList"]?.takeIf { jsonArray(it, "预约对象").size() > 0 }
            ?.let { val objs = objects(q, q.s.house(a.piid)!!, a.appointmentType); a.objList.clear(); a.objList += objs }
        a.updateTime = now()
        ok("修改成功")
    }

    r.on("api/appoint/changeStatus") { q ->
        val a = appointment(q)
        a.status = when (q.str("status")) { "1" -> 1; "0" -> 0; else -> throw Bad("状态错误") }
        a.updateTime = now()
        ok(if (a.status == 1) "已开启" else "已关闭")
    }

    r.on("api/appoint/delete") { q ->
        q.s.appointments.remove(appointment(q))
        ok("删除成功")
    }

    // the enabled appointments of the house as bookings: the date and time each runs next, its mode, who made it
    r.on("api/appoint/selectWorkTaskList") { q ->
        val p = q.project()
        val now = LocalDateTime.now()
        rows(q.s.appointments.filter { it.piid == p.id && it.status == 1 }
            .mapNotNull { a -> nextRun(a, now)?.let { a to it } }.sortedBy { it.second }
            .map { (a, at) ->
                val mode = if (a.appointmentType == 2) a.objList.firstNotNullOfOrNull { q.s.mode(it.objId) } else null
                linkedMapOf("id" to a.id, "name" to a.name, "officeDate" to at.toLocalDate().toString(),
                    "officeTime" to a.homeTime, "piid" to a.piid, "sceneModeId" to mode?.id, "sceneModeName" to mode?.name,
                    "userId" to a.userId, "userName" to q.s.user(a.userId)?.name, "isOwn" to if (a.userId == q.user.id) 1 else 0)
            })
    }

    r.on("api/appoint/selectInfo") { q ->
        val a = appointment(q)
        ok("查询成功", "details" to a.objList.map { o ->
            linkedMapOf("id" to o.id, "objId" to o.objId, "command" to o.command, "taskId" to a.id, "piid" to a.piid,
                "objName" to (q.s.eq(o.objId)?.name ?: q.s.mode(o.objId)?.name), "createTime" to a.createTime,
                "updateTime" to a.updateTime, "userId" to a.userId)
        }, "sbssTimeTask" to appointmentRow(q.s, a))
    }
}

private fun appointment(q: Req): Appointment {
    val a = q.s.appointments.firstOrNull { it.id == q.str("id") } ?: throw Bad("预约不存在")
    q.project(a.piid)
    return a
}

private fun time(t: String) = if (TIME.matches(t)) t else throw Bad("预约时间格式错误")
private fun repeat(t: String) = t.ifEmpty { "0" }.let { if (REPEAT.matches(it)) it else throw Bad("重复设置错误") }
private fun appointmentType(t: String) = when (t) { "1", "" -> 1; "2" -> 2; else -> throw Bad("预约类型错误") }

/** objList: [{"objId":..,"command":{..}}] for devices, [{"objId":..}] for a mode */
private fun objects(q: Req, p: Project, appointmentType: Int): List<AppointmentObj> {
    val list = jsonArray(q["objList"], "预约对象").map { item ->
        val o = item.asJsonObject
        val id = o.str("objId") ?: throw Bad("预约对象参数错误")
        if (appointmentType == 2) {
            q.s.mode(id)?.takeIf { it.piid == p.id } ?: throw Bad("模式不存在")
            AppointmentObj(q.s.newId("obj"), id, null)
        } else {
            val e = q.s.eq(id)?.takeIf { it.piid == p.id } ?: throw Bad("设备不存在")
            val command = o.get("command")?.takeIf { it.isJsonObject } ?: throw Bad("${e.name}的控制参数错误")
            AppointmentObj(q.s.newId("obj"), id, command.toString())
        }
    }
    if (list.isEmpty()) throw Bad(if (appointmentType == 2) "请选择模式" else "请选择设备")
    return list
}

fun appointmentRow(s: State, a: Appointment): Map<String, Any?> {
    val (h, m) = a.homeTime.split(':')
    val days = when (a.repeatNumber) { "0" -> "?"; "8" -> "MON-FRI"; else -> a.repeatNumber }
    return linkedMapOf("id" to a.id, "name" to a.name, "homeTime" to a.homeTime, "repeatNumber" to a.repeatNumber,
        "status" to a.status, "appointmentType" to a.appointmentType, "type" to a.type, "piid" to a.piid,
        "projectName" to s.house(a.piid)?.name, "userId" to a.userId, "createBy" to s.user(a.userId)?.name,
        "createTime" to a.createTime, "updateTime" to a.updateTime, "cron" to "0 ${m.toInt()} ${h.toInt()} ? * $days",
        "taskType" to "1", "remark" to "")
}

/** the next minute (from this one on) an appointment runs at, within a week */
private fun nextRun(a: Appointment, now: LocalDateTime): LocalDateTime? {
    val from = now.withSecond(0).withNano(0)
    val (h, m) = a.homeTime.split(':').map { it.toInt() }
    return (0L..7L).map { now.toLocalDate().plusDays(it).atTime(h, m) }.firstOrNull { at ->
        val day = at.dayOfWeek.value
        !at.isBefore(from) && when (a.repeatNumber) { "0" -> true; "8" -> day <= 5; else -> day.toString() in a.repeatNumber.split(',') }
    }
}

/** run one appointment now: its device commands, or its mode */
fun runAppointment(s: State, a: Appointment) {
    for (o in a.objList) {
        if (a.appointmentType == 2) s.mode(o.objId)?.let { runMode(s, it) }
        else s.eq(o.objId)?.let { e -> try { Devices.control(s, e, o.command ?: "{}") } catch (x: Bad) { } }
    }
}

/** run the enabled appointments whose time is this minute (once each); one-off ones switch themselves off */
fun runDueAppointments(s: State, at: LocalDateTime) {
    val minute = at.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
    val hhmm = at.format(DateTimeFormatter.ofPattern("HH:mm"))
    val day = at.dayOfWeek.value
    for (a in s.appointments.toList()) {
        if (a.status != 1 || a.homeTime != hhmm || a.lastRun == minute) continue
        val today = when (a.repeatNumber) { "0" -> true; "8" -> day <= 5; else -> day.toString() in a.repeatNumber.split(',') }
        if (!today) continue
        a.lastRun = minute
        runAppointment(s, a)
        if (a.repeatNumber == "0") a.status = 0
    }
}
