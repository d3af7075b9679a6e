/*
 * Holds a list response: a status code, a message of any type, a mutable row list and a total, all
 * nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class SceneModeBean(
    var code: Int?,
    var msg: Any?,
    var rows: MutableList<Row>?,
    var total: Int?
) {
    /**
     * Each row is a nullable, mutable record, and its equality compares all nine fields.
     */
    data class Row(
        var id: String?,
        var isUse: Int?,
        var click: Boolean?,
        var modeName: String?,
        var name: String?,
        var remarks: String?,
        var sceneId: String?,
        var sceneName: String?,
        var regionalName: String?
    )
}
