/*
 * Holds a response with a code, message and nested piid payload.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class test(
    var code: Int?,
    var `data`: Data?,
    var msg: String?
){
    data class Data(
        var piid: String?
    )
}
