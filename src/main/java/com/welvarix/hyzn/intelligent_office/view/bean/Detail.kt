/*
 * Holds one record of command, task, object and audit fields, every one nullable and mutable, with
 * parameters nested in a ParamsX value.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Equality, hashCode, copy and toString are generated from all twenty-one constructor properties.
 */
data class Detail(
    var command: String?,
    var commandName: Any?,
    var createBy: String?,
    var createTime: String?,
    var deptId: Int?,
    var equipmentName: Any?,
    var id: String?,
    var objId: String?,
    var objName: String?,
    var params: ParamsX?,
    var piid: String?,
    var productModelCommandId: Any?,
    var projectName: Any?,
    var regionalName: Any?,
    var remark: Any?,
    var searchValue: Any?,
    var taskId: String?,
    var taskName: Any?,
    var updateBy: Any?,
    var updateTime: String?,
    var userId: Int?
)
