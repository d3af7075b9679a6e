/*
 * Holds a code, a message, a heartbeat time and a URL, each nullable and mutable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class WiidBean(
    var code: Int?,
    var msg: String?,
    var rtspHeartTime: Int?,
    var vUrl: String?
)
