/*
 * Holds one equipment type entry; every property is mutable and may be null.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class RowX(
    var equipmnetId: String?,
    var frontEndColor: Int?,
    var remarks: String?,
    var state: Int?,
    var typeId: String?,
    var typeName: String?,
    var typeRecognition: Int?
)
