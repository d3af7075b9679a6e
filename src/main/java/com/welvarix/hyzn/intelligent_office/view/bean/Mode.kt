package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Holds three nullable strings; rows here is a plain String, not a list.
 */
data class Mode(
    var id: String?,
    var rows: String?,
    var type: String?,
)
