/*
 * Holds a response as mutable data classes: a status code, a message of any type, a total, and a
 * list of rows, each with nested sub-equipment entries. Every field is nullable, so readers must
 * handle missing values.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class SceneEquipmentBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * Rows compare equal when all fields match, including the nested sub-equipment list.
     */
    data class Row(
        var subState: String?,
        var param: String?,
        var acPower: Int?,
        var acWindSpeed: Int?,
        var keyCode: Int?,
        var acTemp: Int?,
        var acMode: Int?,
        var channel: Int?,
        var subcmd: Int?,
        var value1: Int?,
        var value: Int?,
        var equipmentId: String?,
        var id: String?,
        var name: String?,
        var click: Boolean?,
        var closeClick: Boolean?,
        var remarks: String?,
        var sceneId: String?,
        var typeRecognition: String?,
        var subEquipmentList: List<SubEquipment>?
    ) {
        /**
         * Copies and equality come from the data class.
         */
        data class SubEquipment(
            var calculationResults: String?,
            var equipmentId: String?,
            var statusInfo: String?,
            var frontEndColor: Int?,
            var jobInfo: String?,
            var mqKey: String?,
            var name: String?,
            var note: String?,
            var stateId: String?
        )
    }
}
