/*
 * Holds one appointment record with schedule, owner and audit fields; every property is mutable
 * and may be null.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Properties typed Any? have no fixed type, so callers must check the runtime type before using
 * them.
 */
data class RowXX(
    var appointmentType: Int?,
    var createBy: String?,
    var createTime: String?,
    var cron: String?,
    var deptId: Int?,
    var homeTime: Any?,
    var id: String?,
    var jobId: Int?,
    var name: String?,
    var officeDate: String?,
    var officeTime: String?,
    var params: ParamsXXX?,
    var piid: String?,
    var projectName: Any?,
    var remark: Any?,
    var repeatNumber: String?,
    var searchValue: Any?,
    var status: Int?,
    var taskType: Any?,
    var type: Int?,
    var updateBy: Any?,
    var updateTime: String?,
    var userId: Int?,
    var waitTime: Any?
)
