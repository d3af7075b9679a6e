/*
 * Holds a code, an untyped message, a total and a nullable list of Row entries.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class MonitoringAreaBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * All Row fields are nullable, so callers must check each one before use.
     */
    data class Row(
        var id: String?,
        var name: String?,
        var remarks: String?,
        var equipmentId: String?,
        var rtsp: String?,
        var equipmentName: String?,
        var regionalId: String?,
        var click: Boolean?,
        var regionalName: String?,
    )
}
