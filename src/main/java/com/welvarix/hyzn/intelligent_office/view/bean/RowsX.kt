/*
 * Mutable data class for one job row; every property is nullable and must be passed when
 * constructing.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class RowsX(
    var calculationResults: String?,
    var frontEndColor: Int?,
    var id: String?,
    var jobInfo: String?,
    var state: String?,
    var note: String?,
    var mqKey: String?,
    var statusInfo: String?
)
