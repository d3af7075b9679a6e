/*
 * Groups three mutable List2 lists with a name and a click flag, all nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class MyGangedControlBean2(
    var conditionerList: MutableList<List2>?,
    var heatingList: MutableList<List2>?,
    var xinfenList: MutableList<List2>?,
    var click: Boolean?,
    var name: String?
)
