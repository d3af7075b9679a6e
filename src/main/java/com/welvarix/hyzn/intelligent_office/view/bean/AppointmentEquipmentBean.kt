/*
 * Holds a code, message, Detail list and one SbssTimeTask, each nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class AppointmentEquipmentBean(
    var code: Int?,
    var details: List<Detail>?,
    var msg: String?,
    var sbssTimeTask: SbssTimeTask?
)
