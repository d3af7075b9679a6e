/*
 * Models a response holding a status code, message, total count and a list of equipment rows, each
 * of which may nest its own sub-equipment list; every field is nullable, so readers must handle
 * missing values.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class CurtainTypeBean(
    var code: Int?,
    var msg: Any?,
    var rows: MutableList<Row>?,
    var total: Int?
) {
    data class Row(
        var calculationResults: String?,
        var equipmentId: String?,
        var typeRecognition: Int?,
        var frontEndColor: Int?,
        var jobInfo: String?,
        var mqKey: String?,
        var note: String?,
        var stateId: String?,
        var statusInfo: String?,
        var subEquipmentList: List<SubEquipment>?
    ) {
        /**
         * Has the row's fields except typeRecognition, statusInfo and the nested list, and adds
         * name.
         */
        data class SubEquipment(
            var calculationResults: String?,
            var equipmentId: String?,
            var frontEndColor: Int?,
            var jobInfo: String?,
            var mqKey: String?,
            var name: String?,
            var note: String?,
            var stateId: String?
        )
    }
}
