// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// demo data — two accounts, one house with one room holding one device of each kind the device
// screens show, a detector, a camera, a controller and a panel, two modes, and some delivered
// devices not yet bound (for the add-equipment screens).
package backend

/** what [seed] made, for tests and the start command */
data class Seeded(
    val phone: String, val password: String, val token: String, val userId: Int,
    val guestPhone: String, val guestPassword: String,
    val houseId: String, val roomId: String,
    /** typeRecognition -> equipment id (105 lamp, 106 curtain, 103 air conditioning, 101 fresh air,
     *  114 floor heating, 102 door, 109 viewing screen, 110 audio, 111 detector, 108 camera, 104 controller, 112 panel) */
    val equipment: Map<Int, String>,
    val meetingModeId: String, val leaveModeId: String,
    /** serial numbers of delivered devices not bound to any house */
    val freeSns: List<String>,
)

fun seed(s: State): Seeded {
    val owner = User(s.nextUserId(), "13800000000", "123456", "演示用户").also { s.users += it }
    val guest = User(s.nextUserId(), "13900000000", "123456", "访客").also { s.users += it }
    val house = Project(s.newId("house"), "演示办公室", owner.id).also { s.houses += it }
    val room = Room(s.newId("room"), house.id, "会议室").also { s.rooms += it }
    val made = linkedMapOf<Int, String>()
    fun add(tr: Int, name: String) = s.newEquipment(house.id, room.id, name, tr).also {
        it.remarks = "会议室$name"
        made[tr] = it.id
    }
    val lamp = add(105, "吊灯")
    add(106, "窗帘")
    val air = add(103, "空调")
    add(101, "新风")
    add(114, "地暖")
    add(102, "门禁")
    val screen = add(109, "显示屏")
    val audio = add(110, "音响")
    add(111, "环境探测器")
    add(108, "摄像头")
    val controller = add(104, "控制器")
    val panel = add(112, "智能面板")
    controller.channels.first().equipmentId = lamp.id
    // firmware newer than the controller's: it can be upgraded
    controller.equipmentVersion = "1.0.0"

    val meeting = Mode(s.newId("mode"), house.id, room.id, "会议模式", "开灯、开空调和显示屏").also { m ->
        m.commands += ModeCommand(s.newId("cmd"), lamp.id, 0, """{"value":1}""")
        m.commands += ModeCommand(s.newId("cmd"), air.id, 0, """{"acPower":0,"acMode":0,"acTemp":24,"acWindSpeed":2}""")
        m.commands += ModeCommand(s.newId("cmd"), screen.id, 0, """{"value":1}""")
        s.modes += m
    }
    val leave = Mode(s.newId("mode"), house.id, room.id, "离开模式", "关闭会议室设备").also { m ->
        listOf(lamp, air, screen, audio).forEach { m.commands += ModeCommand(s.newId("cmd"), it.id, 1, "") }
        s.modes += m
    }
    panel.channels[0].modeId = meeting.id
    panel.channels[0].bindingId = s.newId("bind")
    panel.channels[1].modeId = leave.id
    panel.channels[1].bindingId = s.newId("bind")

    val free = listOf("SN-DEMO-LAMP-01" to 105, "SN-DEMO-CURTAIN-01" to 106, "SN-DEMO-AC-01" to 103, "SN-DEMO-PANEL-01" to 112)
    free.forEach { (sn, tr) -> s.deliveries += Delivery(sn, s.modelFor(tr).id) }

    return Seeded(owner.phone, owner.password, s.issueToken(owner), owner.id, guest.phone, guest.password,
        house.id, room.id, made, meeting.id, leave.id, free.map { it.first })
}
