// Stand-in for the smart-office backend (the real one commands devices, so it is not rebuilt here):
// accounts (login, SMS codes, registration, passwords, WeChat binding), authorised users of a house
// and their rooms, invitation messages, and the latest app version.
package backend

import kotlin.random.Random

private val PHONE = Regex("^1\\d{10}$")

private fun checkPhone(phone: String) {
    if (!PHONE.matches(phone)) throw Bad("手机号格式不正确")
}

private fun checkCode(s: State, phone: String, code: String) {
    if (code.isEmpty()) throw Bad("验证码不能为空")
    if (s.codes[phone] != code) throw Bad("验证码错误")
}

private fun checkPassword(password: String) {
    if (password.length < 6) throw Bad("密码长度不能少于6位")
}

private fun session(s: State, u: User, msg: String) =
    ok(msg, "token" to s.issueToken(u), "userName" to u.name)

fun accountRoutes(r: Router) {
    r.open("tablet/login") { q ->
        val name = q.need("username", "用户名")
        val password = q.need("password", "密码")
        val u = q.s.users.firstOrNull { it.phone == name } ?: q.s.users.firstOrNull { it.name == name }
            ?: throw Bad("用户不存在")
        if (u.password != password) throw Bad("用户名或密码错误")
        session(q.s, u, "登录成功")
    }

    r.open("api/auth/sendVerifyCode") { q ->
        val phone = q.need("phone", "手机号")
        checkPhone(phone)
        val code = "%06d".format(Random.nextInt(1_000_000))
        q.s.codes[phone] = code
        println("SMS to $phone: $code") // the code goes to the phone, not back in the reply
        ok("验证码已发送")
    }

    r.open("tablet/verifyCodelogin") { q ->
        val phone = q.need("phone", "手机号")
        checkPhone(phone)
        checkCode(q.s, phone, q.str("verifyCode"))
        val u = q.s.userByPhone(phone) ?: throw Bad("该手机号未注册")
        session(q.s, u, "登录成功")
    }

    r.open("api/auth/register") { q ->
        val phone = q.need("phone", "手机号")
        checkPhone(phone)
        val password = q.need("password", "密码")
        checkPassword(password)
        checkCode(q.s, phone, q.str("verifyCode"))
        if (q.s.userByPhone(phone) != null) throw Bad("该手机号已注册")
        q.s.users += User(q.s.nextUserId(), phone, password, phone)
        ok("注册成功")
    }

    r.open("api/auth/forgetPassModify") { q ->
        val phone = q.need("phone", "手机号")
        checkPhone(phone)
        val password = q.need("password", "密码")
        checkPassword(password)
        checkCode(q.s, phone, q.str("verifyCode"))
        val u = q.s.userByPhone(phone) ?: throw Bad("该手机号未注册")
        u.password = password
        ok("密码修改成功")
    }

    r.on("api/user/modifyPassword") { q ->
        val old = q.need("oldPassword", "原密码")
        val new = q.need("newPassword", "新密码")
        if (q.user.password != old) throw Bad("原密码错误")
        checkPassword(new)
        q.user.password = new
        q.s.tokens.entries.removeIf { it.value == q.user.id }
        ok("密码修改成功")
    }

    // the auth code the WeChat app hands over stands for the WeChat account here (the stand-in has
    // no WeChat server to exchange it for an openid): a user bound to it logs in, others bind first
    r.open("tablet/wx/appLogin") { q ->
        val code = q.need("code", "微信授权")
        q.s.wxCodes += code
        val u = q.s.users.firstOrNull { it.weChatId == code }
            ?: return@open linkedMapOf("code" to 1, "msg" to "该微信未绑定手机号")
        ok("登录成功", "phone" to u.phone, "token" to q.s.issueToken(u), "userName" to u.name)
    }

    r.open("tablet/wx/appRegister") { q ->
        val phone = q.need("phone", "手机号")
        checkPhone(phone)
        val weChatId = q.need("weChatId", "微信授权")
        if (weChatId !in q.s.wxCodes) throw Bad("微信授权已失效，请重新授权")
        checkCode(q.s, phone, q.str("verifyCode"))
        val u = q.s.userByPhone(phone)
            ?: User(q.s.nextUserId(), phone, java.util.UUID.randomUUID().toString(), phone).also { q.s.users += it }
        q.s.users.filter { it.weChatId == weChatId && it !== u }.forEach { it.weChatId = null }
        u.weChatId = weChatId
        session(q.s, u, "绑定成功")
    }

    r.on("tablet/wx/wxInfo") { q ->
        ok("查询成功", "headImgUrl" to q.user.headImgUrl.ifEmpty { "http://${q.host}/img/avatar.png" },
            "userName" to q.user.name)
    }

    r.on("api/versionUpgrade/getLatestVersion") { q ->
        val v = q.s.latestVersion
        ok("查询成功", "latestVersion" to linkedMapOf("id" to "ver1", "name" to v.name, "versionNumber" to v.versionNumber,
            "remark" to v.remark, "path" to v.path, "attachmentName" to v.attachmentName, "state" to 1,
            "createTime" to v.createTime, "updateTime" to v.createTime))
    }

    // ---- authorised users ("permissions") and invitations

    r.on("api/user/addAuthorizer") { q ->
        val p = q.owned()
        val phone = q.need("phone", "手机号")
        checkPhone(phone)
        val name = q.need("name", "姓名")
        if (phone == q.user.phone) throw Bad("不能授权给自己")
        val rooms = q["ids"]?.let { idList(it) }?.filter { id -> q.s.room(id)?.piid == p.id }
        val id = q.str("id")
        if (id.isNotEmpty()) {
            val a = q.s.authorizations.firstOrNull { it.id == id && it.piid == p.id } ?: throw Bad("授权记录不存在")
            if (a.phone != phone && q.s.authorizations.any { it !== a && it.piid == p.id && it.phone == phone && it.status != 2 })
                throw Bad("该用户已被授权")
            a.phone = phone
            a.name = name
            rooms?.let { a.roomIds.clear(); a.roomIds += it }
            ok("修改成功")
        } else {
            if (q.s.authorizations.any { it.piid == p.id && it.phone == phone && it.status != 2 }) throw Bad("该用户已被授权")
            val a = Authorization(q.s.newId("auth"), p.id, phone, name, q.user.id)
            rooms?.let { a.roomIds += it }
            q.s.authorizations += a
            ok("授权成功，等待对方同意")
        }
    }

    r.on("api/user/selectAuthorizerLogList") { q ->
        val piid = q.str("piid")
        if (piid.isNotEmpty()) {
            val p = q.project(piid)
            rows(q.s.authorizations.filter { it.piid == p.id && it.status != 2 }.map { permissionRow(q.s, it) })
        } else {
            val status = q.str("status").toIntOrNull() ?: 0
            rows(q.s.authorizations.filter { it.phone == q.user.phone && it.status == status && q.s.house(it.piid) != null }
                .map { messageRow(q.s, it) })
        }
    }

    r.on("api/user/agreeOrRefuse") { q ->
        val a = q.s.authorizations.firstOrNull { it.id == q.str("id") && it.phone == q.user.phone }
            ?: throw Bad("邀请不存在")
        if (a.status != 0) throw Bad("该邀请已处理")
        when (q.str("status")) {
            "1" -> { a.status = 1; a.userId = q.user.id; a.isRead = 1; ok("已同意") }
            "2" -> { a.status = 2; a.userId = q.user.id; a.isRead = 1; ok("已拒绝") }
            else -> throw Bad("状态错误")
        }
    }

    r.on("api/user/deleteAuthorizer") { q ->
        val a = q.s.authorizations.firstOrNull { it.id == q.str("id") } ?: throw Bad("授权记录不存在")
        q.owned(a.piid)
        q.s.authorizations.remove(a)
        ok("删除成功")
    }

    r.on("api/regionalUser/queryUserRegional") { q ->
        val p = q.project()
        val a = authorizationOf(q.s, p, q.str("userId"))
        rows(a.roomIds.mapNotNull { q.s.room(it) }.map { roomRow(q.s, it) })
    }

    r.on("api/regionalUser/save") { q ->
        val p = q.owned()
        val a = authorizationOf(q.s, p, q.str("relUserId"))
        a.roomIds.clear()
        a.roomIds += idList(q["ids"]).filter { q.s.room(it)?.piid == p.id }
        ok("保存成功")
    }

    r.on("api/messageNotice/noticeList") { q ->
        val all = q.s.authorizations.filter { it.phone == q.user.phone && q.s.house(it.piid) != null }.reversed()
        val size = q.str("pageSize").toIntOrNull()?.takeIf { it > 0 } ?: 10
        val page = q.str("pageNum").toIntOrNull()?.takeIf { it > 0 } ?: 1
        val list = all.drop((page - 1) * size).take(size)
        val answer = rows(list.map { messageRow(q.s, it) }, all.size)
        list.forEach { it.isRead = 1 }
        answer
    }
}

/** an authorisation by its id or by the id of the user it was given to */
private fun authorizationOf(s: State, p: Project, id: String): Authorization =
    s.authorizations.firstOrNull { it.piid == p.id && (it.id == id || it.userId?.toString() == id) }
        ?: throw Bad("授权用户不存在")

private fun permissionRow(s: State, a: Authorization): Map<String, Any?> {
    val u = a.userId?.let { s.user(it) } ?: s.userByPhone(a.phone)
    return linkedMapOf("id" to a.id, "name" to a.name, "authName" to a.name, "phonenumber" to a.phone,
        "piid" to a.piid, "projectName" to s.house(a.piid)?.name, "createTime" to a.createTime,
        "nickName" to u?.name, "username" to u?.phone, "userId" to u?.id,
        "regionIds" to a.roomIds.joinToString(","), "isAuth" to if (a.status == 1) 1 else 0,
        "isActive" to if (u != null) 1 else 0, "status" to a.status)
}

private fun messageRow(s: State, a: Authorization): Map<String, Any?> {
    val inviter = s.user(a.inviterId)
    val project = s.house(a.piid)?.name
    return linkedMapOf("id" to a.id, "objId" to a.piid, "piid" to a.piid, "projectName" to project,
        "note" to "${inviter?.name ?: ""}邀请您加入“$project”", "type" to 1, "isRead" to a.isRead,
        "remark" to when (a.status) { 1 -> "已同意"; 2 -> "已拒绝"; else -> "待处理" },
        "createBy" to inviter?.name, "createTime" to a.createTime, "userId" to inviter?.id, "userName" to inviter?.name)
}
