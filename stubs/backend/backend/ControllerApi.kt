// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// controllers (typeRecognition 104) and panels (112) — their channels, the equipment wired to each
// channel and the modes bound to channels and scene keys.
package backend

private fun channelName(s: State, c: Channel): String? =
    s.eq(c.equipmentId)?.name ?: s.mode(c.modeId)?.name ?: c.name.ifEmpty { null }

private fun strongCurrent(s: State, e: Equipment, c: Channel): Map<String, Any?> {
    val d = s.eq(c.equipmentId)
    return linkedMapOf("channel" to c.channel, "subcmd" to c.subcmd, "id" to (d?.id ?: c.modeId), "name" to channelName(s, c),
        "type" to when (c.subcmd) { "1" -> "强电"; "2" -> "弱电"; else -> "场景" },
        "modelId" to d?.modelId, "modelName" to d?.let { s.model(it.modelId)?.name }, "remarks" to d?.remarks,
        "typeId" to d?.typeId, "typeName" to d?.let { Catalog.type(it.typeId)?.name }, "typeRecognition" to d?.typeRecognition,
        "state" to d?.state, "frontEndColor" to d?.let { Devices.frontEndColor(it) }, "statusInfo" to d?.let { Devices.statusInfo(it) },
        "calculationResults" to d?.let { Devices.calculationResults(it) }, "jobInfo" to d?.let { Devices.jobInfo(it) },
        "regionalId" to (d?.regionId ?: e.regionId), "regionalName" to s.room(d?.regionId ?: e.regionId)?.name)
}

/** the header fields of a controller or panel (ControllerBean rows, ControllerPanelBean rows) */
private fun controllerRow(s: State, e: Equipment): MutableMap<String, Any?> {
    val model = s.model(e.modelId)
    val type = Catalog.type(e.typeId)
    val strong = e.channels.filter { it.subcmd == "1" && it.equipmentId != null }
    val weak = e.channels.filter { (it.subcmd == "2" && it.equipmentId != null) || (it.subcmd == "-1" && it.modeId != null) }
    return linkedMapOf("id" to e.id, "name" to e.name, "sn" to e.sn, "state" to e.state, "remarks" to e.remarks,
        "regionalId" to e.regionId, "regionalName" to s.room(e.regionId)?.name,
        "isUpgrade" to if (canUpgrade(s, e)) 1 else 0, "upgradeStatus" to e.upgradeStatus,
        "upgradeRemark" to model?.upgradeRemark, "equipmentVersion" to e.equipmentVersion, "productModelVersion" to model?.version,
        "modelId" to e.modelId, "modelName" to model?.name, "typeId" to e.typeId, "typeName" to type?.name,
        "subsystemId" to type?.id, "subsystemName" to type?.subsystemName,
        "strongCurrent" to strong.mapNotNull { channelName(s, it) }.joinToString("、"),
        "weakCurrent" to weak.mapNotNull { channelName(s, it) }.joinToString("、"),
        "strongCurrentList" to strong.map { strongCurrent(s, e, it) }, "weakCurrentList" to weak.map { strongCurrent(s, e, it) })
}

private fun modeBean(s: State, c: Channel): Map<String, Any?>? = s.mode(c.modeId)?.let { m ->
    linkedMapOf("modeId" to m.id, "modeName" to m.name, "modeRemarks" to m.remarks, "isUse" to m.isUse,
        "regionalId" to m.regionalId, "modeRegionalName" to (s.room(m.regionalId)?.name ?: s.scene(m.regionalId)?.name ?: "全局"),
        "switchRegionModeId" to c.bindingId, "channel" to c.channel.toIntOrNull())
}

/** one channel as the controller screens read it (ControllerPanelBean.Row.listRow) */
private fun channelRow(s: State, c: Channel): Map<String, Any?> {
    val m = s.mode(c.modeId)
    if (c.subcmd == "-1") {
        return linkedMapOf("id" to m?.id, "name" to channelName(s, c), "channel" to c.channel, "subcmd" to c.subcmd,
            "sceneId" to m?.regionalId, "isUse" to m?.isUse, "remarks" to m?.remarks, "regionalMode" to modeBean(s, c))
    }
    val d = s.eq(c.equipmentId)
    return linkedMapOf("id" to d?.id, "name" to channelName(s, c), "channel" to c.channel, "subcmd" to c.subcmd,
        "state" to d?.state, "frontEndColor" to d?.let { Devices.frontEndColor(it) }, "typeRecognition" to d?.typeRecognition,
        "typeId" to d?.typeId, "typeName" to d?.let { Catalog.type(it.typeId)?.name }, "regionalId" to d?.regionId,
        "remarks" to d?.remarks, "jobInfo" to d?.let { Devices.jobInfo(it) },
        "calculationResults" to d?.let { Devices.calculationResults(it) }, "statusInfo" to d?.let { Devices.statusInfo(it) },
        "modelId" to d?.modelId, "modelName" to d?.let { s.model(it.modelId)?.name }, "isUse" to m?.isUse,
        "regionalMode" to modeBean(s, c))
}

private fun controller(q: Req, id: String?): Equipment {
    val e = q.equipment(id)
    if (e.typeRecognition != 104 && e.typeRecognition != 112) throw Bad("该设备不是控制器")
    return e
}

private fun channel(q: Req, e: Equipment): Channel {
    val number = q.need("channel", "通道")
    val subcmd = q.str("subcmd")
    return e.channels.firstOrNull { it.channel == number && (subcmd.isEmpty() || it.subcmd == subcmd) } ?: throw Bad("通道不存在")
}

private fun bindMode(q: Req, e: Equipment, c: Channel, modeId: String) {
    val m = q.s.mode(modeId)?.takeIf { it.piid == e.piid } ?: throw Bad("模式不存在")
    c.modeId = m.id
    if (c.bindingId == null) c.bindingId = q.s.newId("bind")
}

fun controllerRoutes(r: Router) {
    r.on("api/controllerAccessEquipment/controllerList") { q ->
        val p = q.project()
        val tr = q.str("typeRecognition").toIntOrNull() ?: 104
        val rooms = q.s.roomsFor(q.user, p.id).map { it.id }
        rows(q.s.equipmentIn(p.id).filter { it.typeRecognition == tr && it.regionId in rooms }.map { controllerRow(q.s, it) })
    }

    r.on("api/controllerAccessEquipment/selectControllerByThemeEquipmentId") { q ->
        val e = controller(q, q.str("themeEquipmentId"))
        val row = controllerRow(q.s, e)
        row["current"] = e.channels.size
        row["list"] = e.channels.map { channelRow(q.s, it) }
        rows(listOf(row))
    }

    r.on("api/controllerAccessEquipment/controllerAccessEquipmentTypeList") { q ->
        val subcmd = q.str("subcmd")
        rows(Catalog.types.filter { subcmd in it.channelKinds }.map {
            linkedMapOf("id" to it.id, "name" to it.name, "subsystemName" to it.subsystemName,
                "typeRecognition" to it.channelKinds[subcmd].toString())
        })
    }

    r.on("api/controllerAccessEquipment/addControllerAccessEquipment") { q ->
        val e = controller(q, q.str("themeEquipmentId"))
        q.owned(e.piid)
        val c = channel(q, e)
        if (q.params.containsKey("typeId")) {
            val type = Catalog.type(q.str("typeId")) ?: throw Bad("请选择设备类型")
            val tr = type.channelKinds[c.subcmd] ?: throw Bad("该通道不能接入${type.name}")
            val name = q.need("name", "设备名称")
            val room = q.s.room(q.str("regionId"))?.takeIf { it.piid == e.piid } ?: throw Bad("请选择设备区域")
            val old = q.s.eq(c.equipmentId)
            val d = if (old != null && old.typeRecognition == tr) old
            else {
                old?.let { q.s.removeEquipment(it) }
                q.s.newEquipment(e.piid, room.id, name, tr, type.id).also { c.equipmentId = it.id }
            }
            d.name = name
            d.regionId = room.id
            d.typeId = type.id
            q["remarks"]?.let { d.remarks = it.trim() }
            if (!q.params.containsKey("modeId")) { c.modeId = null; c.bindingId = null }
        }
        if (q.params.containsKey("modeId")) bindMode(q, e, c, q.need("modeId", "模式"))
        ok("保存成功")
    }

    r.on("api/controllerAccessEquipment/choiceControllerAccessEquipment") { q ->
        val e = controller(q, q.str("themeEquipmentId"))
        q.owned(e.piid)
        val c = channel(q, e)
        if (c.subcmd == "-1") throw Bad("场景按键不能接入设备")
        val d = q.equipment(q.need("id", "设备"))
        if (d.piid != e.piid) throw Bad("设备不在该房屋")
        q.s.equipment.forEach { o -> o.channels.filter { it.equipmentId == d.id }.forEach { it.equipmentId = null } }
        c.equipmentId = d.id
        ok("绑定成功")
    }

    r.on("api/controllerAccessEquipment/choiceSceneMode") { q ->
        val e = controller(q, q.str("themeEquipmentId"))
        q.owned(e.piid)
        val c = e.channels.firstOrNull { it.channel == q.need("channel", "通道") && it.subcmd == "-1" }
            ?: e.channels.firstOrNull { it.channel == q.str("channel") } ?: throw Bad("通道不存在")
        bindMode(q, e, c, q.need("sceneModeId", "模式"))
        ok("设置成功")
    }

    r.on("api/controllerAccessEquipment/del") { q ->
        val e = controller(q, q.str("themeEquipmentId"))
        q.owned(e.piid)
        val c = channel(q, e)
        val d = q.s.eq(c.equipmentId)
        c.equipmentId = null
        c.modeId = null
        c.bindingId = null
        if (d != null && q.str("isDelEquipment") == "1") q.s.removeEquipment(d)
        ok("删除成功")
    }

    r.on("api/controllerAccessEquipment/selectControllerNotAccessEquipmentList") { q ->
        val wired = q.s.equipment.flatMap { e -> e.channels.mapNotNull { it.equipmentId } }.toSet()
        val kinds = Catalog.types.flatMap { it.channelKinds.values }.toSet()
        val houses = q.s.houses.filter { it.ownerId == q.user.id }.map { it.id }.toSet()
        rows(q.s.equipment.filter { it.piid in houses && it.id !in wired && it.typeRecognition in kinds }.map {
            linkedMapOf("id" to it.id, "name" to it.name, "modelName" to q.s.model(it.modelId)?.name,
                "regionalName" to q.s.room(it.regionId)?.name, "remarks" to it.remarks, "typeName" to Catalog.type(it.typeId)?.name)
        })
    }
}
