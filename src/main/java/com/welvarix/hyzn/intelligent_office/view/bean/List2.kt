/*
 * Holds one record's values as nullable, mutable properties, with no logic of its own.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Being a data class, its equality, hashing and copy cover all twenty-two constructor values, and
 * fields typed Any? must be checked or cast before use.
 */
data class List2(
    var closeTem: Int?,
    var createBy: Any?,
    var createTime: Any?,
    var deptId: Any?,
    var id: Any?,
    var judgtype: Any?,
    var params: Params?,
    var piid: String?,
    var projectName: Any?,
    var regionId: String?,
    var regionalName: String?,
    var remark: Any?,
    var searchValue: Any?,
    var startTem: Int?,
    var status: Int?,
    var typeId: String?,
    var typeName: String?,
    var typeRecognition: String?,
    var unit: String?,
    var updateBy: Any?,
    var updateTime: Any?,
    var userId: Any?
){
    /**
     * Params is a plain empty class with identity equality, so two List2 values holding different
     * Params instances never compare equal.
     */
    class Params
}
