/*
 * Holds a code, a message and a mutable, nullable list of List2 items.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class MyGangedControlBean(
    var code: Int?,
    var list: MutableList<List2>?,
    var msg: String?
)
