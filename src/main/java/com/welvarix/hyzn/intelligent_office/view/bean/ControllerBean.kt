/*
 * Holds a code, message, total and a list of RowXXX entries, each nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class ControllerBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<RowXXX>?,
    var total: Int?
)
