/*
 * Holds a code, message, total and a mutable list of Row entries, so callers can add or remove
 * rows in place.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class AreaBean(
    var code: Int?,
    var msg: Any?,
    var rows: MutableList<Row>?,
    var total: Int?
) {
    data class Row(
        var id: String?,
        var remarks: String?,
        var regionalId: String?,
        var click: Boolean?,
        var name: String?,
        var projectName: String?
    )
}
