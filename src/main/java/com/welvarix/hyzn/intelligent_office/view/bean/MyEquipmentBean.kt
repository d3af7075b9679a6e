/*
 * Holds a nested, fully nullable, mutable structure: a top-level result with a list of rows, each
 * row with a list of equipment entries, each entry with an empty params object.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Every property is a nullable var with no default, so callers must pass all four arguments, even
 * if null, and check each one before use.
 */
data class MyEquipmentBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * Because click is a var that takes part in the generated equals and hashCode, changing it on
     * a Row stored in a hash-based set, or used as a map key, makes that entry unfindable.
     */
    data class Row(
        var equipmentInfos: List<EquipmentInfo>?,
        var id: String?,
        var click: Boolean?,
        var name: String?
    ) {
        /**
         * Fields typed Any? accept values of any type, so reading them needs a cast or type check.
         */
        data class EquipmentInfo(
            var brandName: Any?,
            var calculationResults: String?,
            var classification: Any?,
            var command: Any?,
            var createBy: Any?,
            var createTime: Any?,
            var deptId: Any?,
            var enclosureId: Any?,
            var frontEndColor: Int?,
            var id: String?,
            var isSelected: Any?,
            var jobInfo: String?,
            var masterEvicen: Any?,
            var name: String?,
            var params: Params?,
            var piid: String?,
            var productModel: Any?,
            var productModelid: String?,
            var projectName: Any?,
            var projectSubsystemid: String?,
            var regionId: String?,
            var regionalName: Any?,
            var remark: Any?,
            var remarks: String?,
            var rtsp: Any?,
            var searchValue: Any?,
            var sendCommandMode: Any?,
            var state: Int?,
            var statusInfo: String?,
            var subsystemName: Any?,
            var terminalEquipmentName: Any?,
            var terminalMasterEquipmentid: Any?,
            var theme: Any?,
            var typeId: String?,
            var typeName: String?,
            var typeRecognition: Int?,
            var updateBy: Any?,
            var updateTime: Any?,
            var userId: Any?
        ) {
            /**
             * Params is a plain class with no members, so it compares by identity; two
             * EquipmentInfo values holding separate Params instances are never equal under the
             * generated equals.
             */
            class Params 
        }
    }
}
