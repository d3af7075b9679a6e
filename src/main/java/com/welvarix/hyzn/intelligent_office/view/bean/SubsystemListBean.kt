/*
 * Holds a list response: two codes, a message, rows and a total, all nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class SubsystemListBean(
    var code: Int?,
    var code2: String?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
)
