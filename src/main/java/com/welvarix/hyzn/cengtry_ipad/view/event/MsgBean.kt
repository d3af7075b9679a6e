package com.welvarix.hyzn.cengtry_ipad.view.event

/**
 * The state pushed over the WebSocket for one device or mode; for a mode, jobInfo holds its rows.
 */
data class MsgBean(
    var id: String?,
    var jobInfo: String?,
    var calculationResults: String?,
    var note: String?,
    var mqKey: String?,
    var state: Int?,
    var frontEndColor: Int?,
)
