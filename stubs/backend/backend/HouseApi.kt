// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// houses (projects), rooms (regionals), scenes, and ganged-control conditions, which switch fresh
// air, air conditioning and floor heating when a room's detector reading crosses their thresholds.
package backend

import com.google.gson.JsonParser

fun roomRow(s: State, r: Room): Map<String, Any?> = linkedMapOf("id" to r.id, "name" to r.name, "remarks" to r.remarks,
    "regionalId" to r.id, "projectName" to s.house(r.piid)?.name, "sort" to r.sort)

fun houseRoutes(r: Router) {
    r.on("api/projectInfo/list") { q ->
        val list = q.s.projectsOf(q.user)
        rows(list.mapIndexed { i, p ->
            linkedMapOf("id" to p.id, "name" to p.name, "projectType" to p.projectType,
                "projectRole" to q.s.roleIn(q.user, p), "isJK" to p.isJK, "isFunRoom" to p.isFunRoom,
                "defaultProject" to if (i == 0) 1 else 0, "createTime" to p.createTime)
        })
    }

    r.on("api/projectInfo/save") { q ->
        val piid = q.str("piid")
        when {
            piid.isEmpty() -> {
                val name = q.need("projectName", "房屋名称")
                if (q.s.houses.any { it.ownerId == q.user.id && it.name == name }) throw Bad("房屋名称已存在")
                val p = Project(q.s.newId("house"), name, q.user.id)
                q.s.houses += p
                ok("新增成功", "data" to mapOf("piid" to p.id))
            }
            q.str("id").isNotEmpty() -> {   // rename an authorised user of the house
                val p = q.owned(piid)
                val a = q.s.authorizations.firstOrNull { it.piid == p.id && it.id == q.str("id") } ?: throw Bad("授权用户不存在")
                a.name = q.need("name", "名称")
                ok("修改成功")
            }
            else -> {
                val p = q.owned(piid)
                val name = q.need("projectName", "房屋名称")
                if (q.s.houses.any { it !== p && it.ownerId == q.user.id && it.name == name }) throw Bad("房屋名称已存在")
                p.name = name
                ok("修改成功")
            }
        }
    }

    r.on("api/projectInfo/delete") { q ->
        val p = q.project()
        if (p.ownerId == q.user.id) {
            q.s.removeProject(p)
            ok("删除成功")
        } else {
            q.s.authorizations.removeIf { it.piid == p.id && it.userId == q.user.id }
            ok("已退出该房屋")
        }
    }

    // ---- rooms

    r.on("api/projectRegional/selectProjectRegionalList") { q ->
        val p = q.project()
        rows(q.s.roomsFor(q.user, p.id).map { roomRow(q.s, it) })
    }

    r.on("api/projectRegional/addProjectRegional") { q ->
        val p = q.owned()
        val name = q.need("name", "房间名称")
        val id = q.str("id")
        val room = if (id.isEmpty()) null else q.s.rooms.firstOrNull { it.id == id && it.piid == p.id } ?: throw Bad("房间不存在")
        if (q.s.rooms.any { it.piid == p.id && it.name == name && it !== room }) throw Bad("房间名称已存在")
        if (room != null) {
            room.name = name
            q["remarks"]?.let { room.remarks = it }
            ok("修改成功", "id" to room.id)
        } else {
            val created = Room(q.s.newId("room"), p.id, name, q.str("remarks"))
            q.s.rooms += created
            ok("新增成功", "id" to created.id)
        }
    }

    r.on("api/projectRegional/deleteRegional") { q ->
        val room = q.s.room(q.str("regionalId")) ?: throw Bad("房间不存在")
        q.owned(room.piid)
        if (q.s.equipment.any { it.regionId == room.id }) throw Bad("该房间下还有设备，请先移除设备")
        q.s.rooms.remove(room)
        val sceneIds = q.s.scenes.filter { it.regionId == room.id }.map { it.id }.toSet()
        q.s.scenes.removeAll { it.id in sceneIds }
        q.s.modes.filter { it.regionalId == room.id || it.regionalId in sceneIds }.forEach { removeMode(q.s, it) }
        q.s.authorizations.forEach { it.roomIds.remove(room.id) }
        q.s.conditions.removeAll { it.regionId == room.id }
        ok("删除成功")
    }

    r.on("api/projectRegional/editRegionalSort") { q ->
        val list = try { JsonParser.parseString(q.need("regionals")).asJsonArray } catch (e: Bad) { throw e } catch (e: Exception) { throw Bad("排序参数错误") }
        for (item in list) {
            val o = item.asJsonObject
            val room = q.s.room(o.str("id")) ?: throw Bad("房间不存在")
            q.owned(room.piid)
            room.sort = o.int("sort") ?: 0
        }
        ok("排序成功")
    }

    // ---- scenes

    r.on("api/sceneInfo/addScene") { q ->
        val p = q.project()
        val room = q.s.room(q.str("regionId"))?.takeIf { it.piid == p.id } ?: throw Bad("请选择区域")
        val name = q.need("name", "场景名称")
        val ids = idList(q["ids"]).filter { q.s.eq(it)?.piid == p.id }
        if (ids.isEmpty()) throw Bad("请选择设备")
        val sceneId = q.str("sceneId")
        val scene = if (sceneId.isNotEmpty()) q.s.scenes.firstOrNull { it.id == sceneId && it.piid == p.id } ?: throw Bad("场景不存在")
        else Scene(q.s.newId("scene"), p.id, room.id, name).also { q.s.scenes += it }
        scene.name = name
        scene.regionId = room.id
        scene.equipmentIds.clear()
        scene.equipmentIds += ids
        ok("保存成功", "data" to mapOf("sceneId" to scene.id))
    }

    r.on("api/sceneInfo/list") { q ->
        val p = q.project()
        val visible = q.s.roomsFor(q.user, p.id).map { it.id }.toSet()
        rows(q.s.scenes.filter { it.piid == p.id && it.regionId in visible }.map {
            linkedMapOf("id" to it.id, "name" to it.name, "regionalId" to it.regionId,
                "regionalName" to q.s.room(it.regionId)?.name, "remarks" to "${it.equipmentIds.size}个设备")
        })
    }

    r.on("api/sceneInfo/querySceneEquipment") { q ->
        val scene = q.s.scene(q.str("sceneId")) ?: throw Bad("场景不存在")
        q.project(scene.piid)
        rows(scene.equipmentIds.mapNotNull { q.s.eq(it) }.map {
            linkedMapOf("id" to it.id, "equipmentId" to it.id, "name" to it.name, "sceneId" to scene.id,
                "typeRecognition" to it.typeRecognition.toString(), "remarks" to it.remarks)
        })
    }

    // ---- ganged control

    r.on("api/regionalSwitchCondition/list") { q ->
        val p = q.project()
        val list = q.s.roomsFor(q.user, p.id).flatMap { room ->
            GANGED.filter { (tr, _) -> q.s.equipment.any { it.regionId == room.id && it.typeRecognition == tr } }.map { (tr, unit) ->
                val type = Catalog.typeOf(tr)
                val c = q.s.conditions.firstOrNull { it.regionId == room.id && it.typeRecognition == tr.toString() }
                linkedMapOf("id" to c?.id, "piid" to p.id, "regionId" to room.id, "regionalName" to room.name,
                    "typeId" to type.id, "typeName" to type.name, "typeRecognition" to tr.toString(),
                    "startTem" to c?.startTem, "closeTem" to c?.closeTem, "status" to c?.status, "unit" to (c?.unit ?: unit),
                    "projectName" to p.name)
            }
        }
        ok("查询成功", "list" to list)
    }

    r.on("api/regionalSwitchCondition/save") { q ->
        val p = q.project()
        val list = try { JsonParser.parseString(q.str("regionalTemps").ifEmpty { "[]" }).asJsonArray } catch (e: Exception) { throw Bad("参数格式错误") }
        val saved = mutableSetOf<Condition>()
        for (item in list) {
            val o = item.asJsonObject
            val room = q.s.room(o.str("regionId"))?.takeIf { it.piid == p.id } ?: throw Bad("房间不存在")
            val typeId = o.str("typeId")
            val tr = GANGED.map { it.first }.firstOrNull { t ->
                Catalog.typeOf(t).id == typeId && q.s.equipment.any { it.regionId == room.id && it.typeRecognition == t }
            } ?: throw Bad("该房间没有此类设备")
            val c = condition(q.s, p.id, room.id, tr)
            o.int("startTem")?.let { c.startTem = it }
            o.int("closeTem")?.let { c.closeTem = it }
            o.str("unit")?.let { c.unit = it }
            c.status = o.int("status") ?: 1
            saved += c
        }
        q.s.conditions.filter { it.piid == p.id && it !in saved }.forEach { it.status = 0 }
        saved.forEach { evaluate(q.s, it) }
        ok("保存成功")
    }

    r.on("api/regionalSwitchCondition/equipSaveRSC") { q ->
        val p = q.project()
        val room = q.s.room(q.str("regionId"))?.takeIf { it.piid == p.id } ?: throw Bad("房间不存在")
        val tr = q.str("typeRecognition").toIntOrNull()?.takeIf { t -> GANGED.any { it.first == t } } ?: throw Bad("该设备不支持联动")
        val c = condition(q.s, p.id, room.id, tr)
        q.str("closeTem").toIntOrNull()?.let { c.closeTem = it }
        c.status = if (q.str("status") == "1") 1 else 0
        evaluate(q.s, c)
        ok(if (c.status == 1) "已开启自动调节" else "已关闭自动调节")
    }
}

/** the equipment kinds ganged control drives, and the unit of their thresholds */
private val GANGED = listOf(101 to "ppm", 103 to "℃", 114 to "℃")

private fun condition(s: State, piid: String, regionId: String, tr: Int): Condition =
    s.conditions.firstOrNull { it.regionId == regionId && it.typeRecognition == tr.toString() }
        ?: Condition(s.newId("rsc"), piid, regionId, Catalog.typeOf(tr).id, tr.toString())
            .also { it.unit = GANGED.first { g -> g.first == tr }.second; s.conditions += it }

/**
 * Run one condition against the room's detector: fresh air on at CO2 >= startTem, off at <= closeTem;
 * air conditioning on at temperature >= startTem, off at <= closeTem; floor heating on at
 * temperature <= startTem, off at >= closeTem.
 */
fun evaluate(s: State, c: Condition) {
    if (c.status != 1) return
    val detector = s.equipment.firstOrNull { it.regionId == c.regionId && it.typeRecognition == 111 && it.state == 1 } ?: return
    val tr = c.typeRecognition.toInt()
    val reading = detector.values[if (tr == 101) "CO2" else "TMP"]?.toDoubleOrNull() ?: return
    val start = c.startTem?.toDouble()
    val close = c.closeTem?.toDouble()
    val on: Boolean? = when (tr) {
        114 -> if (start != null && reading <= start) true else if (close != null && reading >= close) false else null
        else -> if (start != null && reading >= start) true else if (close != null && reading <= close) false else null
    }
    if (on == null) return
    s.equipment.filter { it.regionId == c.regionId && it.typeRecognition == tr && it.state == 1 }.forEach { e ->
        val param = when (tr) {
            101 -> if (on) """{"channel":1}""" else """{"channel":0}"""
            103 -> if (on) """{"acPower":0}""" else """{"acPower":1}"""
            else -> if (on) """{"value":1}""" else """{"value":0}"""
        }
        if ((Devices.frontEndColor(e) == 1) != on) Devices.control(s, e, param)
    }
}

/** a detector reading changes (TMP, HMT, CO2, LIT of the room's first detector); ganged control follows */
fun State.setReading(roomId: String, key: String, value: String) {
    val d = equipment.first { it.regionId == roomId && it.typeRecognition == 111 }
    d.values[key] = value
    Devices.report(this, d, listOf(key))
    conditions.filter { it.regionId == roomId }.forEach { evaluate(this, it) }
}
