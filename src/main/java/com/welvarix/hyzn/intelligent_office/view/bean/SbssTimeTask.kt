/*
 * Holds one scheduled-task record as a data class, so equality, hashing and copy compare every
 * field.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * All fields are nullable and several are typed Any?, so callers must null-check and type-check
 * them; cron and the time values stay unparsed strings.
 */
data class SbssTimeTask(
    var appointmentType: Int?,
    var createBy: String?,
    var createTime: String?,
    var cron: String?,
    var deptId: Int?,
    var homeTime: String?,
    var id: String?,
    var jobId: Int?,
    var name: String?,
    var officeDate: Any?,
    var officeTime: Any?,
    var params: ParamsXX?,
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
