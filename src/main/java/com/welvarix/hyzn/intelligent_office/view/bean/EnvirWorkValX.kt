/*
 * Holds six nullable, mutable string fields; as a data class, its equality and copy cover all six.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class EnvirWorkValX(
    var calResults: String?,
    var envirName: String?,
    var jobInfo: String?,
    var mqKey: String?,
    var name: String?,
    var statusInfo: String?
)
