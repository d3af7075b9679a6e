/*
 * Holds a reply of status code, message, device state rows and a total; every field is nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class EquipmentStateBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * Each row ties a device id to its state id.
     */
    data class Row(
        var calculationResults: String?,
        var equipmentId: String?,     //设备 id
        var frontEndColor: Int?,
        var jobInfo: String?,
        var mqKey: String?,
        var note: String?,
        var stateId: String?,    //各个设备状态 id
        var statusInfo: String?,
        var subEquipmentList: List<Any?>?,
        var typeRecognition: Int?

    )
}
