package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Holds a code, a message, a list of Row entries and a total. Unlike MessageBean, msg is typed
 * Any?, so it must be cast before string use.
 */
data class ModeEquipmentBean(
    var code: Int?,
    var msg: Any?,
    var rows: List<Row>?,
    var total: Int?
) {
    /**
     * Row is a separate type from MessageBean.Row, and any field may be null.
     */
    data class Row(
        var equipmentId: String?,
        var id: String?,
        var frontEndColor: Int?,
        var name: String?,
        var type: Int?,
        var controlCommand: String?,
        var subState: String?,
        var remarks: String?,
        var typeRecognition:String?
    )
}
