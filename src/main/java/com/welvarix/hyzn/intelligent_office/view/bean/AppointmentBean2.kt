/*
 * Holds a code, a message of any type, a list of Row entries and a total, all nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class AppointmentBean2(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * Every Row field is nullable, so readers must handle absent values.
     */
    data class Row(
        var id: String?,
        var isOwn: Int?,
        var name: String?,
        var officeDate: String?,
        var officeTime: String?,
        var piid: String?,
        var sceneModeId: String?,
        var sceneModeName: String?,
        var userId: Int?,
        var userName: String?
    )
}
