/*
 * Holds a reply made of a status code, a message and one nested Data record; every field is
 * nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class EquipmentEspBean(
    var code: Int?,
    var data: Data?,
    var msg: String?
) {
    data class Data(
        var code: Int?,
        var name: String?,
        var id: String?,
        var phonenumber: String?,
        var sn: String?
    )
}
