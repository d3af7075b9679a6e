/*
 * Holds a result made of a code, a message, a list of Row entries and a total. Every field is a
 * nullable var, so callers must null-check each value before use.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class MessageBean(
    var code: Int?,
    var msg: String?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * Row is its own type, separate from ModeEquipmentBean.Row despite the shared name, and its
     * fields are likewise all nullable.
     */
    data class Row(
        var createBy: String?,
        var createTime: String?,
        var deptId: Int?,
        var id: String?,
        var isRead: Int?,
        var note: String?,
        var objId: String?,
        var params: Params?,
        var piid: String?,
        var projectName: String?,
        var remark: String?,
        var searchValue: String?,
        var type: Int?,
        var updateBy: String?,
        var updateTime: String?,
        var userId: Int?,
        var userName: String?
    )


}
