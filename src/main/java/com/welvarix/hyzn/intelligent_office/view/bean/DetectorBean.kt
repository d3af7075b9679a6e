/*
 * Models a detector list response: a code, a message, a total, a mutable list of rows and four
 * string lists. Each row holds readings, its region and nested work values. Every field is a
 * nullable var with no default.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class DetectorBean(
    var code: Int?,
    var msg: Any?,
    var rows: MutableList<Row>?,
    var rows2: List<String>?,
    var rows3: List<String>?,
    var rows4: List<String>?,
    var rows5: List<String>?,
    var total: Int?
) {
    data class Row(
        var equipWorkVal: List<EquipWorkVal>?,
        var id: String?,
        var name: String?,
        var state: Int?,
        var TMP:String?,
        var HMT:String?,
        var CO2:String?,
        var LIT:String?,
        var regionId: String?,
        var regionName: String?
    ) {
        /**
         * Has the same six fields as EnvirWorkValX but is a separate type.
         */
        data class EquipWorkVal(
            var calResults: String?,
            var envirName: String?,
            var jobInfo: String?,
            var mqKey: String?,
            var name: String?,
            var statusInfo: String?
        )
    }
}
