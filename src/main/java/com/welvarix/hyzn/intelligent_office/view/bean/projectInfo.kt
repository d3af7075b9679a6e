/*
 * Holds a code, a message and a nullable nested Data that carries only piid.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class projectInfo(
    var code: Int?,
    var data: Data?,
    var msg: String?
) {
    data class Data(
        var piid: String?
    )
}
