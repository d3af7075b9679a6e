/*
 * Wraps a code, message, total and a read-only list of RowX rows.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class EquipmentCommonBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<RowX>?,
    var total: Int?
)
