// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// equipment — lists by type and room, state, control, detectors, cameras (RTSP addresses), editing,
// deleting, firmware upgrades, and binding delivered devices (by serial number or MAC) into a house.
package backend

/** the devices of a house the user sees: those in granted rooms, less the second curtains of double curtains */
private fun visibleEquipment(s: State, user: User, piid: String): List<Equipment> {
    val order = s.roomsFor(user, piid).map { it.id }
    val subs = s.equipment.flatMap { it.subIds }.toSet()
    return s.equipment.filter { it.piid == piid && it.regionId in order && it.id !in subs }
        .sortedBy { order.indexOf(it.regionId) }
}

private fun controllable(list: List<Equipment>) = list.filter { Catalog.isControllable(it.typeRecognition) }

fun finishUpgrades(s: State) {
    val t = System.currentTimeMillis()
    s.equipment.filter { it.upgradeStatus == 1 && it.upgradeDoneAt <= t }.forEach {
        it.equipmentVersion = s.model(it.modelId)?.version ?: it.equipmentVersion
        it.upgradeStatus = 0
    }
}

fun canUpgrade(s: State, e: Equipment) = s.model(e.modelId)?.let { it.version != e.equipmentVersion } ?: false

fun startUpgrade(s: State, e: Equipment) {
    e.upgradeStatus = 1
    e.upgradeDoneAt = System.currentTimeMillis() + s.upgradeMillis
    finishUpgrades(s)
}

private fun detectorRow(s: State, d: Equipment) = linkedMapOf("id" to d.id, "name" to d.name, "state" to d.state,
    "regionId" to d.regionId, "regionName" to s.room(d.regionId)?.name,
    "equipWorkVal" to Devices.DETECTOR_KEYS.map { (k, name) ->
        linkedMapOf("mqKey" to k, "jobInfo" to d.values[k], "calResults" to d.values[k], "envirName" to name,
            "name" to d.name, "statusInfo" to if (d.state == 1) "正常" else "离线")
    })

private fun deliveryRow(s: State, d: Delivery): Map<String, Any?> {
    val model = s.model(d.modelId)
    val type = model?.let { Catalog.typeOf(it.typeRecognition) }
    val e = s.eq(d.eiid)
    return linkedMapOf("id" to d.sn, "sn" to d.sn, "modelId" to d.modelId, "modelName" to model?.name,
        "typeId" to type?.id, "typeName" to type?.name, "systemId" to type?.id, "systemName" to type?.subsystemName,
        "dataTransmissionMode" to 1, "eiid" to e?.id, "eiName" to e?.name, "eiRemarks" to e?.remarks,
        "piid" to e?.piid, "regionId" to e?.regionId, "regionName" to e?.let { s.room(it.regionId)?.name },
        "phonenumber" to e?.let { s.user(s.house(it.piid)?.ownerId)?.phone })
}

fun equipmentRoutes(r: Router) {
    r.on("api/equipmentInfo/queryEquipmentType") { q ->
        val p = q.project()
        val present = visibleEquipment(q.s, q.user, p.id).map { it.typeId }.toSet()
        val list = (Catalog.controllable + Catalog.CAMERA).filter { it.id in present }.map {
            linkedMapOf("id" to it.id, "name" to it.name, "subsystemName" to it.subsystemName,
                "typeRecognition" to it.recognitions.first().toString())
        }
        rows(list)
    }

    r.on("api/equipmentInfo/queryEnvironmentalDetector") { q ->
        val p = q.project()
        rows(visibleEquipment(q.s, q.user, p.id).filter { it.typeRecognition == 111 }.map { detectorRow(q.s, it) })
    }

    r.on("api/equipmentInfo/queryEquipmentTypeRegional") { q ->
        val p = q.project()
        val typeId = q.need("typeId", "设备类型")
        val withType = controllable(visibleEquipment(q.s, q.user, p.id)).filter { it.typeId == typeId }.map { it.regionId }.toSet()
        rows(q.s.roomsFor(q.user, p.id).filter { it.id in withType }.map {
            linkedMapOf("id" to it.id, "name" to it.name, "regionalId" to it.id, "regionalName" to it.name, "remarks" to it.remarks)
        })
    }

    r.on("api/equipmentInfo/queryEquipmentBy") { q ->
        val p = q.project()
        val regionalId = q.str("regionalId")
        val typeId = q.str("typeId")
        val all = controllable(visibleEquipment(q.s, q.user, p.id))
        val scene = q.s.scene(regionalId)?.takeIf { it.piid == p.id }
        val list = when {
            regionalId.isEmpty() -> all
            scene != null -> all.filter { it.id in scene.equipmentIds }
            else -> all.filter { it.regionId == regionalId }
        }.filter { typeId.isEmpty() || it.typeId == typeId }
        rows(list.map { Devices.row(q.s, it) })
    }

    r.on("api/equipmentInfo/systemEquipment") { q ->
        val p = q.project()
        rows(controllable(visibleEquipment(q.s, q.user, p.id)).map { Devices.row(q.s, it) })
    }

    r.on("api/equipmentInfo/queryEquipmentState") { q ->
        val e = q.equipment(q.str("equipmentId"))
        rows(Devices.stateRows(q.s, e))
    }

    r.on("api/equipmentInfo/queryEquipmentByProjectRegional") { q ->
        val p = q.project()
        val list = q.s.roomsFor(q.user, p.id).map { room ->
            linkedMapOf("id" to room.id, "name" to room.name, "equipmentInfos" to q.s.equipment.filter { it.regionId == room.id }.map { e ->
                linkedMapOf("id" to e.id, "name" to e.name, "piid" to e.piid, "regionId" to e.regionId, "regionalName" to room.name,
                    "remarks" to e.remarks, "typeId" to e.typeId, "typeName" to Catalog.type(e.typeId)?.name,
                    "typeRecognition" to e.typeRecognition, "state" to e.state, "frontEndColor" to Devices.frontEndColor(e),
                    "jobInfo" to Devices.jobInfo(e), "calculationResults" to Devices.calculationResults(e),
                    "statusInfo" to Devices.statusInfo(e), "productModelid" to e.modelId, "projectSubsystemid" to e.typeId,
                    "terminalEquipmentName" to q.s.model(e.modelId)?.name, "createTime" to e.createTime)
            })
        }
        rows(list)
    }

    r.on("api/equipmentInfo/edit") { q ->
        val e = q.equipment(q.str("id"))
        q.owned(e.piid)
        val name = q.need("name", "设备名称")
        val regionId = q.str("regionId")
        if (regionId.isNotEmpty()) {
            if (q.s.room(regionId)?.piid != e.piid) throw Bad("房间不存在")
            e.regionId = regionId
        }
        e.name = name
        q["remarks"]?.let { e.remarks = it.trim() }
        ok("修改成功")
    }

    r.on("api/equipmentInfo/delete") { q ->
        val list = idList(q.need("ids", "设备")).map { q.equipment(it) }
        list.forEach { q.owned(it.piid) }
        list.forEach { q.s.removeEquipment(it) }
        ok("删除成功")
    }

    r.on("api/equipmentInfo/equipmentUpgrade") { q ->
        val e = q.equipment(q.str("equipmentId"))
        q.owned(e.piid)
        if (e.state != 1) throw Bad("设备不在线")
        if (e.upgradeStatus == 1) throw Bad("设备正在升级中")
        if (!canUpgrade(q.s, e)) throw Bad("已是最新版本")
        startUpgrade(q.s, e)
        ok("开始升级")
    }

    r.on("api/equipmentInfo/oneClickUpgrade") { q ->
        val p = q.owned()
        val tr = q.str("typeRecognition").toIntOrNull()
        val list = q.s.equipmentIn(p.id).filter { (tr == null || it.typeRecognition == tr) && it.state == 1 && it.upgradeStatus != 1 && canUpgrade(q.s, it) }
        if (list.isEmpty()) throw Bad("没有需要升级的设备")
        list.forEach { startUpgrade(q.s, it) }
        ok("开始升级${list.size}个设备")
    }

    // ---- cameras

    r.on("api/equipmentInfo/queryJKRegional") { q ->
        val p = q.project()
        val withCamera = visibleEquipment(q.s, q.user, p.id).filter { it.typeRecognition == 108 }.map { it.regionId }.toSet()
        rows(q.s.roomsFor(q.user, p.id).filter { it.id in withCamera }.map {
            linkedMapOf("id" to it.id, "regionalId" to it.id, "name" to it.name, "regionalName" to it.name)
        })
    }

    r.on("api/equipmentInfo/queryJK") { q ->
        val p = q.project()
        val room = q.s.room(q.str("regionalId"))?.takeIf { it.piid == p.id } ?: throw Bad("房间不存在")
        rows(visibleEquipment(q.s, q.user, p.id).filter { it.typeRecognition == 108 && it.regionId == room.id }.map {
            linkedMapOf("id" to it.id, "equipmentId" to it.id, "name" to it.name, "equipmentName" to it.name,
                "remarks" to it.remarks.ifEmpty { it.name }, "regionalId" to room.id, "regionalName" to room.name,
                "rtsp" to rtsp(it))
        })
    }

    r.on("api/rtsp/getByWiid") { q ->
        val e = q.equipment(q.str("wiid"))
        if (e.typeRecognition != 108) throw Bad("该设备不是摄像头")
        if (e.state != 1) throw Bad("摄像头不在线")
        e.lastHeartbeat = System.currentTimeMillis()
        ok("查询成功", "vUrl" to rtsp(e, q.str("videoStreamMode")), "rtspHeartTime" to q.s.rtspHeartMillis)
    }

    r.on("api/rtsp/updateTimeByWiid") { q ->
        val e = q.equipment(q.str("wiid"))
        e.lastHeartbeat = System.currentTimeMillis()
        ok("更新成功")
    }

    // ---- control

    r.on("api/equipmentCommonly/list") { q ->
        val p = q.project()
        val all = controllable(visibleEquipment(q.s, q.user, p.id)).sortedByDescending { it.useCount }
        val size = q.str("pageSize").toIntOrNull()?.takeIf { it > 0 } ?: 10
        val page = q.str("pageNum").toIntOrNull()?.takeIf { it > 0 } ?: 1
        rows(all.drop((page - 1) * size).take(size).map { e ->
            linkedMapOf("equipmnetId" to e.id, "name" to e.name, "remarks" to e.remarks.ifEmpty { e.name },
                "typeRecognition" to e.typeRecognition, "state" to e.state, "frontEndColor" to Devices.frontEndColor(e),
                "typeId" to e.typeId, "typeName" to Catalog.type(e.typeId)?.name)
        }, all.size)
    }

    r.on("api/equipmentContral/contral") { q ->
        val param = q.need("param", "控制参数")
        val list = q.need("eiid", "设备").split(';').filter { it.isNotBlank() }.map { q.equipment(it) }
        list.forEach { Devices.control(q.s, it, param) }
        ok("操作成功")
    }

    // ---- delivered devices

    r.on("api/equipmentDelivery/selectEquipmentDeliveryBySn") { q ->
        val d = q.s.delivery(q.need("sn", "设备序列号"))
        if (d == null) ok("设备未录入", "equipmentDelivery" to null) else ok("查询成功", "equipmentDelivery" to deliveryRow(q.s, d))
    }

    r.on("api/equipmentDelivery/bindProject") { q ->
        val p = q.owned()
        val d = q.s.delivery(q.need("sn", "设备序列号")) ?: throw Bad("设备未录入")
        val room = q.s.room(q.str("regionId"))?.takeIf { it.piid == p.id } ?: throw Bad("请选择房间")
        val name = q.need("name", "设备名称")
        val bound = q.s.eq(d.eiid)
        val e = if (bound != null) {
            if (bound.piid != p.id) throw Bad("该设备已被其他用户绑定")
            bound.also { it.regionId = room.id; it.name = name }
        } else {
            q.s.newEquipment(p.id, room.id, name, q.s.model(d.modelId)!!.typeRecognition, sn = d.sn)
        }
        q["remarks"]?.let { e.remarks = it.trim() }
        ok("绑定成功", "eiid" to e.id)
    }

    r.on("api/equipmentDelivery/bindProjectByEsp") { q ->
        val p = q.owned()
        val sn = q.need("sn", "设备MAC")
        var d = q.s.delivery(sn)
        if (d == null) {
            val model = q.s.productModels.firstOrNull { it.name.equals(q.str("modelName"), ignoreCase = true) }
                ?: return@on ok("未知设备", "data" to mapOf("code" to 2, "sn" to sn))
            d = Delivery(sn, model.id).also { q.s.deliveries += it }
        }
        val bound = q.s.eq(d.eiid)
        if (bound != null) {
            return@on ok("设备已被绑定", "data" to mapOf("code" to 1, "id" to bound.id, "name" to bound.name, "sn" to sn,
                "phonenumber" to q.s.user(q.s.house(bound.piid)?.ownerId)?.phone))
        }
        val tr = q.s.model(d.modelId)!!.typeRecognition
        val room = q.s.rooms.firstOrNull { it.piid == p.id }?.id ?: ""
        val e = q.s.newEquipment(p.id, room, Catalog.names[tr] ?: "设备", tr, sn = d.sn)
        ok("绑定成功", "data" to mapOf("code" to 0, "id" to e.id, "name" to e.name, "sn" to sn,
            "phonenumber" to q.user.phone))
    }

    r.on("api/equipmentDelivery/unBindProject") { q ->
        val e = q.equipment(q.str("eiid"))
        q.owned(e.piid)
        q.s.removeEquipment(e)
        ok("解绑成功")
    }
}

private fun rtsp(e: Equipment, mode: String = "0") = "rtsp://127.0.0.1:8554/live/${e.id}/$mode"
