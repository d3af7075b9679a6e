/*
 * Holds a result of equipment rows with a code, message and total. Each row carries region, type
 * and state fields plus lists of sub-equipment. Every property is a nullable var, so readers must
 * null-check each one.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class EquipmentByRegionalBean(
    var code: Int?,
    var msg: Any?,
    var rows: MutableList<Row>?,
    var total: Int?
) {
    /**
     * Row equality and copy cover all nineteen constructor properties, including the click flag.
     */
    data class Row(
        var calculationResults: String?,
        var frontEndColor: Int?,
        var id: String?,
        var click: Boolean?,
        var jobInfo: String?,
        var name: String?,
        var piid: String?,
        var closeTem: Int?,
        var status: Int?,
        var regionId: String?,
        var regionalName: String?,
        var remarks: String?,
        var state: Int?,
        var statusInfo: String?,
        var subEquipmentList: List<SubEquipment>?,
        var envirWorkVal: List<EnvirWorkValX>?,
        var typeId: String?,
        var typeName: String?,
        var typeRecognition: String?
    ) {
        /**
         * Nested in Row, so other code names it Row.SubEquipment.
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
