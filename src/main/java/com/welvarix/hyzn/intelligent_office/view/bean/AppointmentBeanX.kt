/*
 * Holds a code, message, total and a list of RowXX entries, each nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class AppointmentBeanX(
    var code: Int?,
    var msg: Any?,
    var rows: List<RowXX>?,
    var total: Int?
)
