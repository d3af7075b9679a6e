/*
 * Holds an equipment list response: a status code, a message, a list of rows and a total count.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * msg is typed Any?, so it must be cast before use.
 */
data class EquipmentBindingBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
){
    data class Row(
        var id: String?,
        var click: Boolean?,
        var modelName: String?,
        var name: String?,
        var regionalName: String?,
        var remarks: String?,
        var typeName: String?
    )
}
